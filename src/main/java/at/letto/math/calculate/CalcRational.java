/*
 * Holds an exact fraction. Instances come only from of(), which moves the sign to the numerator,
 * reduces by the gcd and returns a CalcLong when the denominator becomes 1. Output stays a
 * fraction unless the target unit asks for a fixed decimal precision.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/** exakter Bruch zaehler/nenner (gekürzt, nenner > 1) */
public class CalcRational extends CalcNumerical {
    private final long zaehler, nenner;

    /**
     * The private constructor does no reduction, so every instance comes through of() in lowest
     * terms.
     */
    private CalcRational(long z, long n) { zaehler = z; nenner = n; }

    /** gekürzter Bruch, CalcLong wenn der Nenner 1 ist; Nenner 0 wirft ArithmeticException */
    public static CalcNumerical of(long z, long n) {
        // A zero denominator throws ArithmeticException.
        if (n == 0) throw new ArithmeticException("Division durch 0");
        // Negating Long.MIN_VALUE throws ArithmeticException through negateExact.
        if (n < 0) { z = Math.negateExact(z); n = Math.negateExact(n); }
        long g = gcd(Math.abs(z), n);
        // Example: of(4,-6) flips to -4/6, the gcd is 2, and the result is -2/3; of(6,3) reduces
        // to CalcLong 2.
        if (g > 1) { z /= g; n /= g; }
        return n == 1 ? new CalcLong(z) : new CalcRational(z, n);
    }

    /**
     * gcd(0,n) returns n, so of(0,5) reduces to CalcLong 0; with both inputs 0 it returns 1.
     */
    static long gcd(long a, long b) { while (b != 0) { long t = a % b; a = b; b = t; } return a == 0 ? 1 : a; }

    public long getZaehler() { return zaehler; }
    public long getNenner() { return nenner; }
    @Override public double toDouble() { return (double) zaehler / nenner; }
    /**
     * A positive fraction gets P_MUL because its text contains "/"; a negative one gets P_NEG.
     */
    @Override public int prec() { return zaehler < 0 ? P_NEG : P_MUL; }
    @Override public String toString() { return zaehler + "/" + nenner; }
    /**
     * The minus goes in front of \frac, with the absolute numerator inside.
     */
    @Override public String toTex() { return (zaehler < 0 ? "-" : "") + "\\frac{" + Math.abs(zaehler) + "}{" + nenner + "}"; }

    /** mit festgelegter Genauigkeit (außer im Mode RATIONAL) als Dezimalzahl */
    private static boolean dezimal(ZielEinheit ze) {
        // The decimal form needs a target, a mode other than RATIONAL and a precision mode other
        // than NONE.
        return ze != null && ze.getMode() != ZielEinheit.MODE.RATIONAL && ze.getPrintPrec().mode != PrintPrecision.PRECISIONMODE.NONE;
    }
    @Override protected String text(ZielEinheit ze) { return dezimal(ze) ? Calculate.format(toDouble(), ze) : toString(); }
    @Override protected String tex(ZielEinheit ze) { return dezimal(ze) ? Calculate.texZahl(Calculate.format(toDouble(), ze)) : toTex(); }
}
