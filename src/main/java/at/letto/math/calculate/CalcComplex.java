/*
 * Wraps an immutable complex number as a numeric result without a unit. The display mode kept on
 * the Complex value decides how text and TeX are printed. Precedence follows the printed form: a
 * sum when both parts are non-zero, a negative when one part is negative, otherwise atomic.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;

/** komplexe Zahl; toComplex() liefert den internen Wert (dessen printmode die Ausgabe steuert) */
public class CalcComplex extends CalcNumerical {
    private final Complex wert;

    public CalcComplex(Complex wert) { this.wert = wert; }
    public CalcComplex(double re, double im) { this(new Complex(re, im)); }

    @Override public Complex toComplex() { return wert; }
    /** Realteil, wenn der Imaginärteil 0 ist, sonst NaN */
    @Override public double toDouble() { return wert.im == 0 ? wert.re : Double.NaN; }
    /**
     * 3-4j prints as a sum, so it gets P_ADD and is bracketed inside products; -4j gets P_NEG; 5
     * or 4j get P_ATOM.
     */
    @Override public int prec() {
        if (wert.re != 0 && wert.im != 0) return P_ADD;
        return (wert.re < 0 || wert.im < 0) ? P_NEG : P_ATOM;
    }
    /**
     * The plain text always uses the Cartesian mode and compact numbers, so the parser can read it
     * back whatever the stored display mode is.
     */
    @Override public String toString() { return wert.format(ZielEinheit.COMPLEXMODE.kart, Calculate::kompakt, "", false); }
    @Override protected String text(ZielEinheit ze) { return wert.format(ze == null ? null : ze.getComplexMode(), d -> Calculate.format(d, ze), "", false); }
    @Override public String toTex() { return tex(null); }
    @Override protected String tex(ZielEinheit ze) {
        return wert.format(ze == null ? null : ze.getComplexMode(), d -> Calculate.texZahl(Calculate.format(d, ze)), "", true);
    }
}
