/*
 * Holds a table read from JSON, ignoring unknown fields, and converts its number rows into a
 * matrix; getTable is left out of JSON output.
 */
package at.letto.math.csv;

import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcMatrix;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/** Kennlinien-Tabelle aus der JSON-Map einer Frage: Variablenname, Spaltennamen, Zahlenwerte je Zeile */
@Data @NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CsvDto {
    private String varName;
    private List<String> names = new ArrayList<>();
    private List<List<Double>> data = new ArrayList<>();

    /** die Tabelle als Matrix (Zeilen der Tabelle) */
    @JsonIgnore
    public CalcErgebnis getTable() {
        List<List<CalcErgebnis>> z = new ArrayList<>();
        for (List<Double> r : data) {
            List<CalcErgebnis> zeile = new ArrayList<>();
            // A missing cell becomes NaN, so each row keeps its length and column positions.
            for (Double d : r) zeile.add(new CalcDouble(d == null ? Double.NaN : d));
            z.add(zeile);
        }
        // Rows are passed on as they are, even if they have different lengths.
        return new CalcMatrix(z);
    }
}
