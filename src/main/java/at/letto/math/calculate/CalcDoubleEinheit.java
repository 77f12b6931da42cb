package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.ZielEinheit;

/** reeller Wert mit Einheit, z.B. 3.5 mA; gespeichert wird der Wert in der Einheit, getSIWertD() = wert * faktor */
public class CalcDoubleEinheit extends CalcNumerical implements CalcPhysical {
    private final double wert;
    private final RechenEinheit einheit;

    public CalcDoubleEinheit(double wertInEinheit, RechenEinheit einheit) {
        this.wert = wertInEinheit;
        // A null unit is replaced by EINS, so getFaktor and getDimension never see null.
        this.einheit = einheit == null ? RechenEinheit.EINS : einheit;
    }

    /** Wert in der eigenen Einheit */
    public double getWert() { return wert; }
    /** Zahlenwert in SI-Einheiten */
    public double getSIWertD() { return wert * einheit.getFaktor(); }
    @Override public double toDouble() { return getSIWertD(); }
    @Override public RechenEinheit rechenEinheit() { return einheit; }

    @Override public CalcErgebnis toSI() {
        // A dimensionless unit collapses to a plain CalcDouble holding the SI value.
        if (einheit.getDimension().isEins()) return new CalcDouble(getSIWertD());
        RechenEinheit si = einheit.getOptEinheit().getRechenEinheit();
        return new CalcDoubleEinheit(getSIWertD() / si.getFaktor(), si);
    }

    @Override public CalcErgebnis setEinheit(Einheit eh, boolean force) {
        // An incompatible or missing unit leaves the value unchanged.
        if (eh == null || !eh.getRechenEinheit().sameDimension(einheit)) return this;
        // Example: 3.5 with factor 0.001 converted to a unit with factor 1 becomes 0.0035 in that
        // unit.
        return new CalcDoubleEinheit(getSIWertD() / eh.getFaktor(), eh.getRechenEinheit());
    }

    /** in Produkten immer geklammert, damit eine folgende Variable nicht als Einheit gelesen wird */
    @Override public int prec() { return P_ADD; }
    /**
     * The compact number and the unit are separated by a space.
     */
    @Override public String toString() { return Calculate.kompakt(wert) + " " + einheit; }
    @Override protected String text(ZielEinheit ze) {
        CalcDoubleEinheit d = (CalcDoubleEinheit) Calculate.inZiel(this, ze);
        return Calculate.format(d.wert, ze) + " " + d.einheit;
    }
    @Override public String toTex() { return tex(null); }
    @Override protected String tex(ZielEinheit ze) {
        CalcDoubleEinheit d = (CalcDoubleEinheit) Calculate.inZiel(this, ze);
        // TeX puts a thin space between the number and the unit.
        return Calculate.texZahl(Calculate.format(d.wert, ze)) + "\\," + Calculate.texEinheit(d.einheit);
    }
}
