/*
 * Wraps a real floating-point number without a unit. Plain text keeps the full double so it reads
 * back unchanged. Text and TeX for a target unit round through Calculate.format.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;

/** reelle Gleitkommazahl; toString ist exakt (mit Dezimalpunkt), toString(ze) nach der Genauigkeit der Zieleinheit */
public class CalcDouble extends CalcNumerical {
    private final double wert;

    public CalcDouble(double wert) { this.wert = wert; }

    @Override public double toDouble() { return wert; }
    /**
     * A negative value gets P_NEG, so it is bracketed where a sign would clash, such as as the
     * base of a power.
     */
    @Override public int prec() { return wert < 0 ? P_NEG : P_ATOM; }
    @Override public String toString() { return Double.toString(wert); }
    @Override protected String text(ZielEinheit ze) { return Calculate.format(wert, ze); }
    @Override public String toTex() { return Calculate.texZahl(Calculate.format(wert, null)); }
    @Override protected String tex(ZielEinheit ze) { return Calculate.texZahl(Calculate.format(wert, ze)); }
}
