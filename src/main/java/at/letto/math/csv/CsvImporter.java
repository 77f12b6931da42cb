/*
 * Holds static helpers for tables; the private constructor prevents creating instances.
 */
package at.letto.math.csv;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcVector;

import java.util.ArrayList;
import java.util.List;

/** Hilfsfunktionen für Kennlinien-Tabellen */
public final class CsvImporter {
    private CsvImporter() {}

    /** Vektor der Spaltennamen als Texte */
    public static CalcErgebnis calcNamesVector(CsvDto csv) {
        List<CalcErgebnis> l = new ArrayList<>();
        // If the table or its name list is null, the result is an empty vector.
        if (csv != null && csv.getNames() != null) for (String n : csv.getNames()) l.add(new CalcString(n));
        return new CalcVector(l);
    }
}
