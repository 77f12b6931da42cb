/*
 * Holds one fixed boolean; toString gives "true" or "false", and toTex wraps the same word in
 * \text{}.
 */
package at.letto.math.calculate;

/** Wahrheitswert (true/false) */
public class CalcBoolean extends CalcErgebnis {
    private final boolean wert;
    public CalcBoolean(boolean wert) { this.wert = wert; }
    public boolean toBoolean() { return wert; }
    @Override public String toString() { return Boolean.toString(wert); }
    @Override public String toTex() { return "\\text{" + wert + "}"; }
}
