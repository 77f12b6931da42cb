/*
 * Holds the ordered elements of a vector in an unmodifiable copy made at construction. The same
 * list serves as the contents and as the children. Numeric status and the text and TeX forms are
 * derived element by element.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;

import java.util.List;
import java.util.stream.Collectors;

/** Vektor [a,b,c]; Elemente dürfen beliebige Ergebnisse oder Ausdrücke sein */
public class CalcVector extends CalcErgebnis {
    private final List<CalcErgebnis> elemente;

    /**
     * List.copyOf throws a NullPointerException for a null list or a null element, and later
     * changes to the caller's list do not reach the vector.
     */
    public CalcVector(List<CalcErgebnis> elemente) { this.elemente = List.copyOf(elemente); }

    public List<CalcErgebnis> getElemente() { return elemente; }
    public int size() { return elemente.size(); }
    public CalcErgebnis get(int i) { return elemente.get(i); }
    @Override public List<CalcErgebnis> children() { return elemente; }
    @Override public boolean isNumeric() { return elemente.stream().allMatch(CalcErgebnis::isNumeric); }
    @Override public String toString() { return elemente.stream().map(CalcErgebnis::toString).collect(Collectors.joining(",", "[", "]")); }
    @Override public String toString(ZielEinheit ze) { return elemente.stream().map(e -> e.toString(ze)).collect(Collectors.joining(",", "[", "]")); }
    @Override public String toTex() { return toTex(null); }
    @Override public String toTex(ZielEinheit ze) {
        // Elements are joined with a TeX line break, so the vector prints as one column, e.g.
        // [1,2] gives \begin{pmatrix}1\\2\end{pmatrix}.
        return elemente.stream().map(e -> e.toTex(ze)).collect(Collectors.joining("\\\\", "\\begin{pmatrix}", "\\end{pmatrix}"));
    }
}
