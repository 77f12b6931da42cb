/*
 * Holds a matrix as an immutable list of rows. The constructor copies each row and the outer list,
 * so later changes to the caller's lists do not reach the matrix. children() flattens the cells
 * row by row, which is how variable collection and isNumeric reach every element. Text uses nested
 * brackets, and TeX uses a pmatrix environment.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Matrix [[1,2],[3,4]] aus gleich langen Zeilen */
public class CalcMatrix extends CalcErgebnis {
    private final List<List<CalcErgebnis>> zeilen;

    public CalcMatrix(List<List<CalcErgebnis>> zeilen) {
        List<List<CalcErgebnis>> z = new ArrayList<>();
        // List.copyOf makes each row unmodifiable and rejects null elements.
        for (List<CalcErgebnis> r : zeilen) z.add(List.copyOf(r));
        this.zeilen = List.copyOf(z);
    }

    public List<List<CalcErgebnis>> getZeilen() { return zeilen; }
    public int rows() { return zeilen.size(); }
    /**
     * The column count is taken from the first row; an empty matrix has 0 columns.
     */
    public int cols() { return zeilen.isEmpty() ? 0 : zeilen.get(0).size(); }
    public CalcErgebnis get(int i, int k) { return zeilen.get(i).get(k); }
    /**
     * Cells come row by row: [[1,2],[3,4]] yields 1,2,3,4.
     */
    @Override public List<CalcErgebnis> children() { return zeilen.stream().flatMap(List::stream).collect(Collectors.toList()); }
    /**
     * allMatch over no cells is true, so an empty matrix counts as numeric.
     */
    @Override public boolean isNumeric() { return children().stream().allMatch(CalcErgebnis::isNumeric); }
    @Override public String toString() {
        return zeilen.stream().map(r -> r.stream().map(CalcErgebnis::toString).collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(",", "[", "]"));
    }
    @Override public String toString(ZielEinheit ze) {
        return zeilen.stream().map(r -> r.stream().map(e -> e.toString(ze)).collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(",", "[", "]"));
    }
    @Override public String toTex() { return toTex(null); }
    @Override public String toTex(ZielEinheit ze) {
        // Cells are separated by & and rows by \\ inside the pmatrix environment.
        return zeilen.stream().map(r -> r.stream().map(e -> e.toTex(ze)).collect(Collectors.joining("&")))
                .collect(Collectors.joining("\\\\", "\\begin{pmatrix}", "\\end{pmatrix}"));
    }
}
