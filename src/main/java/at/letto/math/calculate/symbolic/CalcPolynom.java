/*
 * Turns an expression in exactly one variable into a dense list of numeric coefficients and
 * rebuilds an expression tree from it for output. newCalcPolynom walks the tree with
 * koeffizienten, which maps each power to a coefficient and combines coefficients only through
 * rechne, so every coefficient is reduced to a number or rejected. The coefficient list is indexed
 * by power with gaps filled by 0. getAusdruck rebuilds the sum from the highest power down, and
 * the text and TeX methods simplify that tree symbolically before printing.
 */
package at.letto.math.calculate.symbolic;

import at.letto.math.calculate.*;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;

import java.util.*;

/** Polynom in einer Variablen mit Zahlen-Koeffizienten (Index = Potenz), Ausgabe absteigend nach Potenzen */
public class CalcPolynom extends CalcErgebnis {
    private final String variable;
    private final List<CalcErgebnis> koeff;

    /**
     * The list is stored as an unmodifiable copy, so later changes to the caller's list do not
     * affect the polynomial; index i holds the coefficient of the variable to the power i.
     */
    private CalcPolynom(String variable, List<CalcErgebnis> koeff) { this.variable = variable; this.koeff = List.copyOf(koeff); }

    /** wandelt einen Ausdruck in einer Variablen in ein Polynom; wirft IllegalArgumentException, wenn das nicht geht */
    public static CalcErgebnis newCalcPolynom(CalcErgebnis e) {
        Vector<String> v = e.varsVector();
        // A constant expression (no variable) is rejected here as well as one with two or more
        // variables.
        if (v.size() != 1) throw new IllegalArgumentException("Kein Polynom in genau einer Variablen: " + e);
        Map<Integer, CalcErgebnis> k = koeffizienten(e, v.get(0));
        int grad = k.keySet().stream().max(Integer::compare).orElse(0);
        List<CalcErgebnis> l = new ArrayList<>();
        // Example: 3*x^2+1 gives the map {0:1, 2:3}, grad 2, and the list [1, 0, 3].
        for (int i = 0; i <= grad; i++) l.add(k.getOrDefault(i, new CalcLong(0)));
        return new CalcPolynom(v.get(0), l);
    }

    private static final CalcParams CP = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);

    /**
     * Builds the operation node and evaluates it numerically with the shared NUMERIC parameters; a
     * coefficient that still contains a symbol fails here.
     */
    private static CalcErgebnis rechne(String op, CalcErgebnis a, CalcErgebnis b) {
        CalcErgebnis r = CalcSymbol.op(op, a, b).optimize(CP);
        if (!(r instanceof CalcNumerical)) throw new IllegalArgumentException("Kein Zahlen-Koeffizient: " + r);
        return r;
    }

    private static Map<Integer, CalcErgebnis> koeffizienten(CalcErgebnis e, String x) {
        Map<Integer, CalcErgebnis> r = new TreeMap<>();
        if (e instanceof CalcNumerical) { r.put(0, e); return r; }
        // Function calls such as sin(x) cannot be part of a polynomial.
        if (!(e instanceof CalcSymbol s) || s instanceof SymbolFunction) throw new IllegalArgumentException("Kein Polynom: " + e);
        // Any variable counts as power 1 without comparing its name to x; this relies on
        // newCalcPolynom allowing exactly one variable.
        if (s.isVariable()) { r.put(1, new CalcLong(1)); return r; }
        List<CalcErgebnis> a = s.getArgs();
        Map<Integer, CalcErgebnis> p = koeffizienten(a.get(0), x);
        switch (s.getName()) {
            case "neg": p.replaceAll((i, c) -> rechne("*", new CalcLong(-1), c)); return p;
            case "+": case "-": {
                Map<Integer, CalcErgebnis> q = koeffizienten(a.get(1), x);
                r.putAll(p);
                // For '-', powers present on both sides become u - w, but powers only on the right
                // are first copied unnegated.
                q.forEach((i, c) -> r.merge(i, c, (u, w) -> rechne(s.getName(), u, w)));
                // This overwrites those right-only powers with their negated value, e.g. x - 2*x^2
                // gives {1:1, 2:-2}.
                if (s.getName().equals("-")) q.forEach((i, c) -> { if (!p.containsKey(i)) r.put(i, rechne("*", new CalcLong(-1), c)); });
                return r;
            }
            case "*": {
                Map<Integer, CalcErgebnis> q = koeffizienten(a.get(1), x);
                // Multiplies every pair of terms, adds their powers and sums equal powers, e.g.
                // (x+1)*(x+2) gives {0:2, 1:3, 2:1}.
                p.forEach((i, c) -> q.forEach((k, d) -> r.merge(i + k, rechne("*", c, d), (u, w) -> rechne("+", u, w))));
                return r;
            }
            case "/": {
                Map<Integer, CalcErgebnis> q = koeffizienten(a.get(1), x);
                // Only division by a constant is allowed, i.e. a right side whose only power is 0.
                if (q.size() != 1 || !q.containsKey(0)) throw new IllegalArgumentException("Division durch einen Ausdruck mit " + x);
                p.replaceAll((i, c) -> rechne("/", c, q.get(0)));
                return p;
            }
            case "^": {
                // The exponent must be a whole-number literal from 0 to 50; for 0 the loop does
                // not run and the result is the constant 1.
                if (!(a.get(1) instanceof CalcLong n) || n.toLong() < 0 || n.toLong() > 50) throw new IllegalArgumentException("Kein ganzzahliger Exponent: " + e);
                Map<Integer, CalcErgebnis> erg = new TreeMap<>(Map.of(0, new CalcLong(1)));
                for (int k = 0; k < n.toLong(); k++) {
                    Map<Integer, CalcErgebnis> t = new TreeMap<>();
                    // Each pass multiplies the current result by the base polynomial p, so n
                    // passes give p^n.
                    erg.forEach((i, c) -> p.forEach((j, d) -> t.merge(i + j, rechne("*", c, d), (u, w) -> rechne("+", u, w))));
                    erg = t;
                }
                return erg;
            }
            default: throw new IllegalArgumentException("Kein Polynom: " + e);
        }
    }

    /** der Ausdruck als Baum */
    public CalcErgebnis getAusdruck() {
        CalcErgebnis s = null;
        for (int i = koeff.size() - 1; i >= 0; i--) {
            CalcErgebnis c = koeff.get(i);
            // Zero coefficients are left out unless the polynomial has a single coefficient; if
            // all of several coefficients are zero, the result is the constant 0.
            if (c.toDouble() == 0 && koeff.size() > 1) continue;
            // A term is the coefficient alone for power 0, c*x for power 1, or c*x^i otherwise.
            CalcErgebnis t = i == 0 ? c : CalcSymbol.op("*", c, i == 1 ? new CalcSymbol(variable) : CalcSymbol.op("^", new CalcSymbol(variable), new CalcLong(i)));
            s = s == null ? t : CalcSymbol.op("+", s, t);
        }
        return s == null ? new CalcLong(0) : s;
    }

    @Override public List<CalcErgebnis> children() { return List.of(getAusdruck()); }
    @Override public int prec() { return P_ADD; }
    /** der Ausdruck symbolisch vereinfacht, für die Ausgabe */
    private CalcErgebnis ausgabe() { return getAusdruck().optimize(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC)); }
    /**
     * Each call rebuilds and simplifies the tree; nothing is cached.
     */
    @Override public String toString() { return ausgabe().toString(); }
    @Override public String toString(ZielEinheit ze) { return ausgabe().toString(ze); }
    @Override public String toTex() { return ausgabe().toTex(); }
    @Override public String toTex(ZielEinheit ze) { return ausgabe().toTex(ze); }
}
