package at.letto.math.enums;

/** Zweck einer Berechnung: NORMAL (Standard), VIEW (Anzeige im Fragetext), LOESUNG (Referenzlösung), EQUALS (Vergleich/Bewertung), MAXIMA (Nachbearbeitung von Maxima-Ergebnissen) */
public enum CALCMODE { NORMAL, VIEW, LOESUNG, EQUALS, MAXIMA }
