package at.letto.tools.enums;

/** Strenge der Bewertung */
public enum Schwierigkeit {
    Mild, Normal, Streng, HundertProz
}
