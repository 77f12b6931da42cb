package at.letto.tools.enums;

/** Einheit einer Bildbreite */
public enum Breite {
    Prozent, Pixel
}
