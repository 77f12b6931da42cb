package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcError.Fehler;
import at.letto.math.calculate.params.CalcParams;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/** prozessweiter Cache der geparsten Ausdrücke (thread-sicher; die Bäume sind unveränderlich) */
public class ParserCache {
    private static final ParserCache CACHE = new ParserCache();
    private static final int MAX = 20000;
    private final Map<String, CalcErgebnis> baeume = new ConcurrentHashMap<>();

    public static ParserCache getCache() { return CACHE; }

    /** geparster Ausdrucksbaum; Syntaxfehler werfen IllegalArgumentException */
    CalcErgebnis baum(String expr) {
        CalcErgebnis b = baeume.get(expr);
        if (b == null) {
            b = Parser.parse(expr);
            if (baeume.size() > MAX) baeume.clear();
            baeume.put(expr, b);
        }
        return b;
    }

    /** geparster Ausdruck (ein Element: der Ausdrucksbaum); wirft IllegalArgumentException bei Syntaxfehlern */
    public Vector<CalcCalcable> getCalcable(String expr) {
        Vector<CalcCalcable> v = new Vector<>();
        v.add(baum(expr == null ? "" : expr));
        return v;
    }

    /** parst (mit Cache) und berechnet; wirft nie: Syntaxfehler ergeben CalcError, ein leerer Text CalcString("") */
    public CalcErgebnis calculate(String expr, VarHash vars, CalcParams cp) {
        if (expr == null || expr.trim().isEmpty()) return new CalcString("");
        CalcErgebnis b;
        try { b = baum(expr); }
        catch (RuntimeException | StackOverflowError e) { return new CalcError(Fehler.SYNTAXFEHLER, e.getMessage() == null ? "Ausdruck zu tief geschachtelt" : e.getMessage()); }
        return Calculate.evaluate(b, vars, cp);
    }
}
