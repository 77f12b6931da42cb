package at.letto.tools.enums;

import at.letto.tools.html.HTMLtool;

/** Bewertungsstatus einer Antwort */
public enum Score {
    NotScored("gray"),
    OK("green"),
    FALSCH("red"),
    TEILWEISE_OK("orange"),
    EINHEITENFEHLER("orange"),
    ANGABEFEHLER_EH("blue"),
    OK_Lehrer("green"),
    FALSCH_Lehrer("red"),
    TEILWEISE_OK_Lehrer("orange"),
    EINHEITENFEHLER_Lehrer("orange"),
    MEHRFACHANTWORT_OK("green"),
    MEHRFACHANTWORT_TW_RICHTIG("orange"),
    MEHRFACHANTWORT_OK_LEHRER("green"),
    MEHRFACHANTWORT_TW_RICHTIG_LEHRER("orange"),
    NichtEntschieden("gray");

    private final String color;

    Score(String color) { this.color = color; }

    /** @return den Text in einem HTML-Span in der Farbe des Status */
    public String htmlColor(String text) {
        return HTMLtool.colorHtml(text, color);
    }
}
