/*
 * Holds a complex value measured in a unit, keeping the number in that unit and the unit beside
 * it. SI values come from multiplying by the unit factor. Converting to another unit divides that
 * SI value by the target factor. Text and TeX first convert to the target unit through
 * Calculate.inZiel, then format with the target's complex mode.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.ZielEinheit;

/** komplexer Wert mit Einheit, z.B. 3+4j V (Textform "3 V+4j V"); toComplex() liefert den internen Wert in der Einheit */
public class CalcComplexEinheit extends CalcNumerical implements CalcPhysical {
    private final Complex wert;
    private final RechenEinheit einheit;

    public CalcComplexEinheit(Complex wertInEinheit, RechenEinheit einheit) {
        this.wert = wertInEinheit;
        // A null unit becomes EINS, so later calls to getFaktor and getDimension always have an
        // object to work on.
        this.einheit = einheit == null ? RechenEinheit.EINS : einheit;
    }

    @Override public Complex toComplex() { return wert; }
    /** komplexer Wert in SI-Einheiten */
    public Complex getSIWert() { return wert.mul(new Complex(einheit.getFaktor(), 0)); }
    /**
     * The SI real part is returned only when the imaginary part is exactly 0; any imaginary part
     * gives NaN.
     */
    @Override public double toDouble() { return wert.im == 0 ? wert.re * einheit.getFaktor() : Double.NaN; }
    @Override public RechenEinheit rechenEinheit() { return einheit; }

    @Override public CalcErgebnis toSI() {
        // A dimensionless unit leaves a plain CalcComplex holding the SI value, so no unit text is
        // printed.
        if (einheit.getDimension().isEins()) return new CalcComplex(getSIWert());
        RechenEinheit si = einheit.getOptEinheit().getRechenEinheit();
        // The SI value is divided by the chosen unit's factor, so the stored number stays a value
        // in that unit.
        return new CalcComplexEinheit(getSIWert().div(new Complex(si.getFaktor(), 0)), si);
    }

    @Override public CalcErgebnis setEinheit(Einheit eh, boolean force) {
        // A missing unit or a different dimension returns this unchanged instead of failing.
        if (eh == null || !eh.getRechenEinheit().sameDimension(einheit)) return this;
        // Example: 2+1j in a unit with factor 1000, converted to a unit with factor 1, gives
        // 2000+1000j.
        Complex c = getSIWert().div(new Complex(eh.getFaktor(), 0));
        // The display mode is copied so the converted value prints in the same complex form as
        // before.
        c.printmode = wert.printmode;
        return new CalcComplexEinheit(c, eh.getRechenEinheit());
    }

    /**
     * Always P_ADD, because the text form is a sum of two terms with units.
     */
    @Override public int prec() { return P_ADD; }
    @Override public String toString() { return wert.format(ZielEinheit.COMPLEXMODE.kart, Calculate::kompakt, einheit.toString(), false); }
    @Override protected String text(ZielEinheit ze) {
        CalcComplexEinheit c = (CalcComplexEinheit) Calculate.inZiel(this, ze);
        return c.wert.format(ze == null ? null : ze.getComplexMode(), d -> Calculate.format(d, ze), c.einheit.toString(), false);
    }
    @Override public String toTex() { return tex(null); }
    @Override protected String tex(ZielEinheit ze) {
        CalcComplexEinheit c = (CalcComplexEinheit) Calculate.inZiel(this, ze);
        return c.wert.format(ze == null ? null : ze.getComplexMode(), d -> Calculate.texZahl(Calculate.format(d, ze)), Calculate.texEinheit(c.einheit), true);
    }
}
