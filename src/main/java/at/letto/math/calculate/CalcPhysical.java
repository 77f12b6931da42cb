package at.letto.math.calculate;

/** Zahlenwert mit physikalischer Einheit (CalcDoubleEinheit, CalcComplexEinheit) */
public interface CalcPhysical {
    /** derselbe Wert in kohärenten SI-Einheiten */
    CalcErgebnis toSI();
}
