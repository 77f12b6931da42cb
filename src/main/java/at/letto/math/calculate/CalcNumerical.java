package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;

/**
 * Zahlenwert (ganzzahlig, rational, reell, komplex, mit oder ohne Einheit).
 * Eine Zahl ohne Einheit gilt als SI-Wert: setEinheit bzw. eine Zieleinheit mit Einheit rechnet sie in diese Einheit um.
 */
public abstract class CalcNumerical extends CalcErgebnis {
    @Override public boolean isNumeric() { return true; }
    /** Wert als komplexe Zahl (SI-Wert bei Einheiten) */
    public Complex toComplex() { return new Complex(toDouble(), 0); }

    @Override public CalcErgebnis setEinheit(Einheit eh, boolean force) {
        if (eh == null || eh.getRechenEinheit().isEins()) return this;
        Complex c = Calculate.siWert(this).div(new Complex(eh.getFaktor(), 0));
        c.printmode = toComplex().printmode;
        return c.im == 0 ? new CalcDoubleEinheit(c.re, eh.getRechenEinheit()) : new CalcComplexEinheit(c, eh.getRechenEinheit());
    }

    /** Zahl ohne Einheit mit einer Zieleinheit mit Einheit: als Wert in dieser Einheit */
    private CalcErgebnis mitZiel(ZielEinheit ze) {
        return this instanceof CalcPhysical || ze == null || ze.getEinheit() == null ? this : setEinheit(ze.getEinheit(), false);
    }

    @Override public final String toString(ZielEinheit ze) { CalcErgebnis p = mitZiel(ze); return p != this ? p.toString(ze) : text(ze); }
    @Override public final String toTex(ZielEinheit ze) { CalcErgebnis p = mitZiel(ze); return p != this ? p.toTex(ze) : tex(ze); }
    /** Text für die Zieleinheit (ohne Umrechnung einer Zahl ohne Einheit) */
    protected String text(ZielEinheit ze) { return toString(); }
    /** TeX für die Zieleinheit (ohne Umrechnung einer Zahl ohne Einheit) */
    protected String tex(ZielEinheit ze) { return toTex(); }
}
