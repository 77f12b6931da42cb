/*
 * Represents a failed calculation as a result. It stores a failure kind and a message. toString
 * and fromString let it round-trip through text.
 */
package at.letto.math.calculate;

/** Fehler als Ergebnis einer Berechnung; toString "FEHLERART: Meldung", toDouble NaN */
public class CalcError extends CalcErgebnis {
    public enum Fehler { BERECHNUNGSFEHLER, MUSTERFEHLER, SYNTAXFEHLER, EINHEITENFEHLER }

    private final Fehler fehler;
    private final String message;

    public CalcError(Fehler fehler, String message) {
        // A null kind falls back to BERECHNUNGSFEHLER, and a null message becomes empty, so
        // toString never prints "null".
        this.fehler = fehler == null ? Fehler.BERECHNUNGSFEHLER : fehler;
        this.message = message == null ? "" : message;
    }

    public String getMessage() { return message; }

    /** liest die Form von toString() */
    static CalcError fromString(String s) {
        // The text splits at the first ": ", so a message that contains ": " itself stays whole.
        int i = s.indexOf(": ");
        // With no separator the index is -1 and substring throws. With an unknown kind valueOf
        // throws. Either way the whole text becomes the message of a BERECHNUNGSFEHLER.
        try { return new CalcError(Fehler.valueOf(s.substring(0, i)), s.substring(i + 2)); }
        catch (Exception e) { return new CalcError(Fehler.BERECHNUNGSFEHLER, s); }
    }

    @Override public String toString() { return fehler + ": " + message; }
    /**
     * TeX goes through CalcString, which escapes LaTeX special characters.
     */
    @Override public String toTex() { return new CalcString(toString()).toTex(); }
}
