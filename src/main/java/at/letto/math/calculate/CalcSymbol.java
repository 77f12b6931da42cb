/*
 * Forms the symbolic tree nodes: a variable, or an operator with one or two arguments. Text and
 * TeX are built recursively, and each child is bracketed only when its precedence, compared with
 * this operator's, would change the meaning. Variable collection walks the arguments and skips
 * names starting with % as well as pi. EinheitsCheck carries the score and message of a unit
 * check.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.enums.Score;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Symbolischer Ausdruck: eine Variable (ohne Argumente) oder ein Operator mit Argumenten
 * (+ - * / . ∠ ^ neg, Vergleiche == != &lt; &lt;= &gt; &gt;= =, and or not). Funktionsaufrufe sind SymbolFunction.
 */
public class CalcSymbol extends CalcErgebnis {

    /** Ergebnis der Einheitenprüfung einer Zieleinheit (ZielEinheit.checkEinheit) */
    @Getter @AllArgsConstructor
    public static class EinheitsCheck {
        /**
         * Score of the unit check.
         */
        private Score result;
        /**
         * Message explaining the check result.
         */
        private String msg;
    }

    protected final String name;
    protected final List<CalcErgebnis> args;
    private final boolean operator;

    protected CalcSymbol(String name, List<CalcErgebnis> args, boolean operator) {
        this.name = name;
        // The argument list is copied into an unmodifiable list, so the node cannot change after
        // it is built.
        this.args = List.copyOf(args);
        this.operator = operator;
    }

    /** Variable */
    public CalcSymbol(String name) { this(name, List.of(), false); }

    /** Operator-Knoten */
    public static CalcSymbol op(String op, CalcErgebnis... args) { return new CalcSymbol(op, List.of(args), true); }

    /** Variablen- bzw. Operatorname */
    public String getName() { return name; }
    public List<CalcErgebnis> getArgs() { return args; }
    /**
     * A node counts as a variable only when it is neither an operator nor a SymbolFunction call.
     */
    public boolean isVariable() { return !operator && !(this instanceof at.letto.math.calculate.symbolic.SymbolFunction); }
    public boolean isOperator() { return operator; }
    @Override public List<CalcErgebnis> children() { return args; }

    @Override protected void collectVars(Set<String> s) {
        // Names starting with % and the constant pi are not reported as free variables; operators
        // and functions only pass the walk on to their arguments.
        if (isVariable()) { if (!name.startsWith("%") && !name.equals("pi")) s.add(name); }
        else super.collectVars(s);
    }

    /**
     * Any operator not listed, such as ==, <, >= or =, falls to the comparison level.
     */
    static int precOf(String op) {
        switch (op) {
            case "or": return P_OR;
            case "and": return P_AND;
            case "not": return P_NOT;
            case "+": case "-": return P_ADD;
            case "*": case "/": case ".": case "∠": return P_MUL;
            case "neg": return P_NEG;
            case "^": return P_POW;
            // The default case gives the comparison level P_CMP.
            default: return P_CMP;
        }
    }

    @Override public int prec() { return operator ? precOf(name) : P_ATOM; }

    /**
     * Without a target unit the plain toString is used, so the output stays parseable.
     */
    private static String str(CalcErgebnis c, ZielEinheit ze, boolean klammer) {
        String s = ze == null ? c.toString() : c.toString(ze);
        return klammer ? "(" + s + ")" : s;
    }

    @Override public String toString() { return text(null); }
    @Override public String toString(ZielEinheit ze) { return text(ze); }

    protected String text(ZielEinheit ze) {
        // A variable prints as its bare name.
        if (!operator) return name;
        int p = prec();
        // The argument is bracketed when it binds no tighter than negation: -(a*b) and -(-x) keep
        // their brackets.
        if (name.equals("neg")) return "-" + str(args.get(0), ze, args.get(0).prec() <= P_NEG);
        if (name.equals("not")) return "not " + str(args.get(0), ze, args.get(0).prec() < P_NOT);
        // Binary operators read exactly two arguments.
        CalcErgebnis a = args.get(0), b = args.get(1);
        boolean rechts = name.equals("^"), vergleich = p == P_CMP;
        // Left side: equal precedence is bracketed only for ^ and comparisons, so (a-b)-c prints
        // as a-b-c, while (a^b)^c keeps its brackets.
        boolean ka = rechts || vergleich ? a.prec() <= p : a.prec() < p;
        // Right side: equal precedence is bracketed except for ^, so a-(b-c) keeps its brackets
        // and a^(b^c) prints as a^b^c. A negative right operand of + or * is always bracketed, as
        // in a+(-b).
        boolean kb = (rechts ? b.prec() < p : b.prec() <= p) || (b.prec() == P_NEG && p >= P_ADD);
        // Word operators get spaces around them so they don't merge with the names next to them.
        String o = name.equals("and") || name.equals("or") ? " " + name + " " : name;
        return str(a, ze, ka) + o + str(b, ze, kb);
    }

    /**
     * Operators without an entry are written into TeX unchanged, for example + or <.
     */
    private static final Map<String, String> TEXOP = Map.of("==", "=", "!=", "\\neq ", "<=", "\\leq ", ">=", "\\geq ",
            "and", "\\wedge ", "or", "\\vee ", "∠", "\\angle ", ".", "\\cdot ", "*", "\\cdot ");

    static String tex(CalcErgebnis c, ZielEinheit ze, boolean klammer) {
        String s = c.toTex(ze);
        return klammer ? "\\left(" + s + "\\right)" : s;
    }

    @Override public String toTex() { return texForm(null); }
    @Override public String toTex(ZielEinheit ze) { return texForm(ze); }

    protected String texForm(ZielEinheit ze) {
        if (!operator) return Calculate.texName(name);
        int p = prec();
        CalcErgebnis a = args.get(0);
        // TeX brackets a negated argument only for sums and looser operators, so -a\cdot b needs
        // none.
        if (name.equals("neg")) return "-" + tex(a, ze, a.prec() <= P_ADD);
        if (name.equals("not")) return "\\neg " + tex(a, ze, a.prec() < P_NOT);
        CalcErgebnis b = args.get(1);
        switch (name) {
            // \frac already groups its parts, so neither side is bracketed.
            case "/": return "\\frac{" + tex(a, ze, false) + "}{" + tex(b, ze, false) + "}";
            // The base of a power is bracketed when it binds no tighter than ^, or when it is a
            // fraction, so \frac never appears bare under an exponent.
            case "^": return "{" + tex(a, ze, a.prec() <= P_POW || a instanceof CalcRational) + "}^{" + tex(b, ze, false) + "}";
            default:
                // The same right-side rule as in the text form: equal precedence and negative
                // operands of + or * get brackets.
                boolean kb = b.prec() <= p || (b.prec() == P_NEG && p >= P_ADD);
                return tex(a, ze, a.prec() < p) + TEXOP.getOrDefault(name, name) + tex(b, ze, kb);
        }
    }

    /** Hilfsfunktion für Unterklassen: Argumente als Text */
    protected String argText(ZielEinheit ze) { return args.stream().map(x -> str(x, ze, false)).collect(Collectors.joining(",")); }
}
