package at.letto.math.calculate;

import at.letto.math.einheiten.RechenEinheit;

/** Zahlenwert mit physikalischer Einheit (CalcDoubleEinheit, CalcComplexEinheit) */
public interface CalcPhysical {
    /** Einheit, in der der Wert angezeigt wird, z.B. kV */
    RechenEinheit getRechenEinheitPhys();
    /** derselbe Wert in kohärenten SI-Einheiten */
    CalcErgebnis toSI();
}
