/*
 * Evaluates expression trees. calculate parses a string and hands the tree to evaluate, which
 * builds one Auswertung per call to bind the variables and parameters. Its recursive eval
 * substitutes variables and evaluates arguments first, then dispatches to Funktionen.call, unaer
 * or binop. binop sends vectors and matrices to vektorOp, symbolic operands to symbolOp,
 * comparisons to vergleich and numbers to Arithmetik.rechne. Errors inside travel as RechenFehler
 * and become a CalcError at evaluate. equalsTol and equalsProbe compare with a tolerance, and the
 * remaining static helpers format numbers, units and names as text or TeX.
 */
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcError.Fehler;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.CalcPolynom;
import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.*;

/**
 * Auswertung von Ausdrucksbäumen (siehe Parser): Variablen einsetzen, exakt (ganz, rational), reell, komplex und mit
 * Einheiten rechnen, Funktionen, Vergleiche, Vektoren und Matrizen; unbekannte Namen bleiben Symbole.
 * Fehler werden als CalcError geliefert.
 */
public final class Calculate {
    private Calculate() {}

    /** Konstanten-Sätze */
    public enum CONST { PHYSIC }

    /** Fehler mit Fehlerart während der Auswertung */
    static class RechenFehler extends RuntimeException {
        /**
         * Carries the error category, which evaluate copies into the CalcError together with the
         * message.
         */
        final Fehler fehler;
        RechenFehler(Fehler f, String msg) { super(msg); fehler = f; }
    }

    // ================================================================== öffentliche Einstiegspunkte

    /** neue, veränderbare VarHash mit den Konstanten pi, e, c0, mu0, eps0, e0, me, kB, NA, hP, g0 (mit Einheiten) */
    public static VarHash getConstants(CONST set) {
        // Each call builds a fresh hash, so a caller can add or overwrite entries without
        // affecting other callers.
        VarHash h = new VarHash();
        h.put("pi", new CalcDouble(Math.PI));
        h.put("e", new CalcDouble(Math.E));
        phys(h, "c0", 299792458, "m/s");
        phys(h, "mu0", 1.25663706212e-6, "H/m");
        phys(h, "eps0", 8.8541878128e-12, "F/m");
        phys(h, "e0", 1.602176634e-19, "C");
        phys(h, "me", 9.1093837015e-31, "kg");
        phys(h, "kB", 1.380649e-23, "J/K");
        phys(h, "NA", 6.02214076e23, "1/mol");
        phys(h, "hP", 6.62607015e-34, "J*s");
        phys(h, "g0", 9.80665, "m/s^2");
        return h;
    }

    private static void phys(VarHash h, String name, double v, String eh) {
        // If the unit text cannot be parsed, the constant is stored as a plain number, so the hash
        // still contains the name.
        try { h.put(name, new CalcDoubleEinheit(v, RechenEinheit.parse(eh))); }
        catch (RuntimeException e) { h.put(name, new CalcDouble(v)); }
    }

    /** parst und berechnet ohne Cache; ein Syntaxfehler wirft eine RuntimeException (der Aufrufer zeigt dann die Formel unverändert) */
    public static CalcErgebnis calculate(String expr, VarHash vars, CalcParams cp) {
        // Blank input yields an empty string result rather than a parse error.
        if (expr == null || expr.trim().isEmpty()) return new CalcString("");
        CalcErgebnis baum;
        // Very deep nesting can overflow the parser's recursion, and that overflow is turned into
        // an IllegalArgumentException; other parse exceptions reach the caller unchanged.
        try { baum = Parser.parse(expr); }
        catch (StackOverflowError e) { throw new IllegalArgumentException("Ausdruck zu tief geschachtelt"); }
        return evaluate(baum, vars, cp);
    }

    /** berechnet einen geparsten Ausdruck (ParserCache.getCalcable) */
    public static CalcErgebnis calcableToCalcErgebnis(Vector<CalcCalcable> parsed, VarHash vars, CalcParams cp) {
        if (parsed == null || parsed.isEmpty()) return new CalcString("");
        // Only the last entry of the parsed sequence is evaluated, and it is cast to CalcErgebnis.
        return evaluate((CalcErgebnis) parsed.get(parsed.size() - 1), vars, cp);
    }

    /** wertet einen Ausdrucksbaum aus; wirft nie */
    public static CalcErgebnis evaluate(CalcErgebnis e, VarHash vars, CalcParams cp) {
        // A null tree gives null, not a CalcError.
        if (e == null) return null;
        try {
            // Without parameters the evaluation runs in numeric mode; the substitution depth
            // starts at 0.
            return new Auswertung(vars, cp == null ? new CalcParams(ZielEinheit.OPTMODE.NUMERIC) : cp).eval(e, 0);
        } catch (RechenFehler f) {
            // A RechenFehler keeps its category; any other runtime exception or a stack overflow
            // from deep recursion becomes BERECHNUNGSFEHLER, with the class name when there is no
            // message.
            return new CalcError(f.fehler, f.getMessage());
        } catch (RuntimeException | StackOverflowError f) {
            return new CalcError(Fehler.BERECHNUNGSFEHLER, f.getMessage() == null ? f.toString() : f.getMessage());
        }
    }

    // ================================================================== Auswertung

    private static final class Auswertung {
        /**
         * May be null; variable() checks for that before each lookup.
         */
        final VarHash vars;
        final CalcParams cp;

        Auswertung(VarHash vars, CalcParams cp) { this.vars = vars; this.cp = cp; }

        /**
         * The depth grows only when a variable is replaced by its value, not when descending into
         * subtrees.
         */
        CalcErgebnis eval(CalcErgebnis e, int tiefe) {
            if (e instanceof CalcSymbol s) {
                if (s.isVariable()) return variable(s, tiefe);
                List<CalcErgebnis> a = new ArrayList<>();
                // Arguments are evaluated left to right, and the first argument that evaluates to
                // a CalcError is returned at once.
                for (CalcErgebnis x : s.getArgs()) {
                    CalcErgebnis v = eval(x, tiefe);
                    if (v instanceof CalcError) return v;
                    a.add(v);
                }
                if (s instanceof SymbolFunction) return Funktionen.call(s.getName(), a, cp);
                // A non-function symbol with one argument is a unary operator; otherwise the first
                // two arguments form a binary operation.
                if (a.size() == 1) return unaer(s.getName(), a.get(0));
                return binop(s.getName(), a.get(0), a.get(1), cp);
            }
            if (e instanceof CalcVector v) {
                List<CalcErgebnis> a = new ArrayList<>();
                // Vector elements are evaluated without stopping at errors, and vektor may turn
                // rows of equal length into a matrix.
                for (CalcErgebnis x : v.getElemente()) a.add(eval(x, tiefe));
                return vektor(a);
            }
            if (e instanceof CalcMatrix m) return elementweise(m, x -> eval(x, tiefe));
            if (e instanceof CalcPolynom p) return eval(p.getAusdruck(), tiefe);
            // Complex values are copied, so changing the public printmode of the result leaves the
            // tree untouched.
            if (e instanceof CalcComplex c) return new CalcComplex(c.toComplex().copy());
            if (e instanceof CalcComplexEinheit c) return new CalcComplexEinheit(c.toComplex().copy(), c.rechenEinheit());
            // All other leaves are returned as the same object.
            return e;
        }

        CalcErgebnis variable(CalcSymbol s, int tiefe) {
            String n = s.getName();
            if (vars != null && vars.containsKey(n)) {
                CalcErgebnis v = vars.get(n);
                // A variable bound to null evaluates to its own symbol. A variable bound to
                // itself, or one reached beyond depth 25, gives the stored value unevaluated. With
                // a bound to b and b bound to a, each substitution adds 1 to the depth until depth
                // 26 stops the cycle.
                if (v == null || tiefe > 25 || (v instanceof CalcSymbol x && x.isVariable() && x.getName().equals(n))) return v == null ? s : v;
                return eval(v, tiefe + 1);
            }
            // die Lösung einer Frage darf die Maxima-Ergebnisse der Frage verwenden
            if (cp.getCalcMode() == CALCMODE.LOESUNG && cp.getQuestionInfo() != null && tiefe <= 25) {
                for (VarHash h : new VarHash[]{cp.getQuestionInfo().getMVars(), cp.getQuestionInfo().getVarsMaxima()})
                    if (h != null && h.get(n) != null) return eval(h.get(n), tiefe + 1);
            }
            // Built-in names apply only to unbound names: i, j and %i always give the imaginary
            // unit, while pi, %e and inf become numbers only in numeric mode and otherwise stay
            // symbols.
            switch (n) {
                case "i": case "j": case "%i": return new CalcComplex(0, 1);
                case "pi": case "%pi": return cp.isNumeric() ? new CalcDouble(Math.PI) : s;
                case "%e": return cp.isNumeric() ? new CalcDouble(Math.E) : s;
                case "inf": return cp.isNumeric() ? new CalcDouble(Double.POSITIVE_INFINITY) : s;
                default: return s;
            }
        }
    }

    // ================================================================== Operatoren

    static boolean symbolisch(CalcErgebnis e) { return e instanceof CalcSymbol || e instanceof CalcPolynom; }

    static boolean istZahl(CalcErgebnis e, double w) {
        return (e instanceof CalcLong || e instanceof CalcDouble || e instanceof CalcRational) && e.toDouble() == w;
    }

    /** Vektor oder, wenn alle Elemente gleich lange Vektoren sind, Matrix */
    static CalcErgebnis vektor(List<CalcErgebnis> a) {
        // A matrix is built only when the list is non-empty and every element is a vector of the
        // same non-zero length as the first. For example, [[1,2],[3,4]] becomes a 2x2 matrix,
        // while [[1,2],[3]] stays a vector of vectors.
        if (!a.isEmpty() && a.stream().allMatch(x -> x instanceof CalcVector v && v.size() == ((CalcVector) a.get(0)).size() && v.size() > 0)) {
            List<List<CalcErgebnis>> z = new ArrayList<>();
            for (CalcErgebnis x : a) z.add(((CalcVector) x).getElemente());
            return new CalcMatrix(z);
        }
        return new CalcVector(a);
    }

    /** negiert einen Wert (Zahlen, Einheiten, Vektoren) bzw. bildet -x */
    static CalcErgebnis negate(CalcErgebnis a) {
        if (a instanceof CalcLong l) {
            // Long.MIN_VALUE has no positive long counterpart, so its negation is computed as a
            // double.
            if (l.toLong() == Long.MIN_VALUE) return new CalcDouble(-(double) l.toLong());
            return new CalcLong(-l.toLong());
        }
        if (a instanceof CalcRational r) return CalcRational.of(-r.getZaehler(), r.getNenner());
        if (a instanceof CalcDouble d) return new CalcDouble(-d.toDouble());
        if (a instanceof CalcComplex c) return new CalcComplex(-c.toComplex().re, -c.toComplex().im);
        if (a instanceof CalcDoubleEinheit d) return new CalcDoubleEinheit(-d.getWert(), d.rechenEinheit());
        if (a instanceof CalcComplexEinheit c) return new CalcComplexEinheit(new Complex(-c.toComplex().re, -c.toComplex().im), c.rechenEinheit());
        if (a instanceof CalcVector || a instanceof CalcMatrix) return elementweise(a, x -> negate(x));
        // A symbolic negation of a negation unwraps, so -(-x) gives x instead of a nested node.
        if (a instanceof CalcSymbol s && s.isOperator() && s.getName().equals("neg")) return s.getArgs().get(0);
        if (a instanceof CalcError) return a;
        if (symbolisch(a)) return CalcSymbol.op("neg", a);
        // Values that are neither numbers nor symbolic, such as booleans or strings, cannot be
        // negated.
        throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "-" + a + " ist nicht definiert");
    }

    static CalcErgebnis unaer(String op, CalcErgebnis a) {
        // Every operator name other than neg is treated as logical not.
        if (op.equals("neg")) return negate(a);
        if (a instanceof CalcBoolean b) return new CalcBoolean(!b.toBoolean());
        if (symbolisch(a)) return CalcSymbol.op("not", a);
        throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "not " + a + " ist nicht definiert");
    }

    /** wendet f auf jedes Element eines Vektors oder einer Matrix an; andere Werte bleiben unverändert */
    public static CalcErgebnis elementweise(CalcErgebnis a, java.util.function.UnaryOperator<CalcErgebnis> f) {
        // New containers are always built; values that are not containers are returned without
        // calling f.
        if (a instanceof CalcVector v) {
            List<CalcErgebnis> r = new ArrayList<>();
            for (CalcErgebnis x : v.getElemente()) r.add(f.apply(x));
            return new CalcVector(r);
        }
        if (!(a instanceof CalcMatrix m)) return a;
        List<List<CalcErgebnis>> z = new ArrayList<>();
        for (List<CalcErgebnis> row : m.getZeilen()) {
            List<CalcErgebnis> r = new ArrayList<>();
            for (CalcErgebnis x : row) r.add(f.apply(x));
            z.add(r);
        }
        return new CalcMatrix(z);
    }

    /**
     * Comparison operators are recognised by their precedence level rather than by a list of
     * names.
     */
    private static boolean vergleichsOp(String op) { return CalcSymbol.precOf(op) == CalcErgebnis.P_CMP; }

    /** zweistelliger Operator */
    static CalcErgebnis binop(String op, CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        // When both operands are errors, the left one is returned.
        if (a instanceof CalcError) return a;
        if (b instanceof CalcError) return b;
        boolean va = a instanceof CalcVector || a instanceof CalcMatrix, vb = b instanceof CalcVector || b instanceof CalcMatrix;
        // The order of checks matters. Containers come first, so [x,1]+1 is split per element
        // before any symbolic handling, then symbolic operands, logic, comparisons and finally
        // arithmetic.
        if (va || vb) return vektorOp(op, a, b, cp);
        if (symbolisch(a) || symbolisch(b)) return symbolOp(op, a, b, cp);
        if (op.equals("and") || op.equals("or")) {
            if (a instanceof CalcBoolean x && b instanceof CalcBoolean y)
                return new CalcBoolean(op.equals("and") ? x.toBoolean() && y.toBoolean() : x.toBoolean() || y.toBoolean());
            // Symbolic operands have already been handled above, so anything that is not a pair of
            // booleans is an error here.
            throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, a + " " + op + " " + b + ": Wahrheitswerte erwartet");
        }
        if (vergleichsOp(op)) return vergleich(op, a, b, cp);
        if (a instanceof CalcNumerical x && b instanceof CalcNumerical y) return Arithmetik.rechne(op, x, y);
        throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Operation " + op + " ist für " + a + " und " + b + " nicht definiert");
    }

    private static CalcErgebnis symbolOp(String op, CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        // Simplification happens only in symbolic mode; otherwise every operation just builds a
        // node.
        if (cp != null && cp.isSymbolic()) {
            switch (op) {
                case "+":
                    if (istZahl(a, 0)) return b;
                    if (istZahl(b, 0)) return a;
                    // Constants are folded, e.g. (x+2)+3 becomes x+(2+3), which is x+5.
                    if (b instanceof CalcNumerical && a instanceof CalcSymbol s && s.isOperator() && s.getName().equals("+")
                            && s.getArgs().get(1) instanceof CalcNumerical) return binop("+", s.getArgs().get(0), binop("+", s.getArgs().get(1), b, cp), cp);
                    break;
                // 0-b becomes the negation of b, so the result keeps the neg form.
                case "-": if (istZahl(b, 0)) return a; if (istZahl(a, 0)) return negate(b); break;
                case "*": {
                    // A zero factor gives exact 0 even when the other side is symbolic.
                    if (istZahl(a, 0) || istZahl(b, 0)) return new CalcLong(0);
                    if (istZahl(a, 1)) return b;
                    if (istZahl(b, 1)) return a;
                    // After the swap, 3*(2*x) becomes (3*2)*x, which is 6*x; the other operand
                    // must be an operator node whose first argument is a number.
                    if (b instanceof CalcNumerical) { CalcErgebnis t = a; a = b; b = t; }   // Zahl nach vorne: x*3 -> 3*x
                    if (a instanceof CalcNumerical && b instanceof CalcSymbol s && s.isOperator() && s.getName().equals("*")
                            && s.getArgs().get(0) instanceof CalcNumerical) return binop("*", binop("*", a, s.getArgs().get(0), cp), s.getArgs().get(1), cp);
                    break;
                }
                // x/1 gives x and 0/x gives 0.
                case "/": if (istZahl(b, 1)) return a; if (istZahl(a, 0)) return new CalcLong(0); break;
                // x^1 gives x and x^0 gives 1.
                case "^": if (istZahl(b, 1)) return a; if (istZahl(b, 0)) return new CalcLong(1); break;
                default:
            }
        }
        // Without a simplification, or outside symbolic mode, the operation is kept as an
        // unsimplified node.
        return CalcSymbol.op(op, a, b);
    }

    private static CalcErgebnis vektorOp(String op, CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        // The dot product is left entirely to Arithmetik.punkt for every combination of shapes.
        if (op.equals(".")) return Arithmetik.punkt(a, b, cp);
        if (op.equals("==") || op.equals("=") || op.equals("!=")) {
            // Equality of containers yields a single boolean via the tolerance comparison, while <
            // and similar operators go element by element below and give a vector or matrix of
            // booleans.
            boolean gleich = equalsTol(a, b, toleranz(cp));
            return new CalcBoolean(op.equals("!=") != gleich);
        }
        if (a instanceof CalcVector x && b instanceof CalcVector y) {
            // Vectors must have equal length, and the operation is applied to each pair of
            // elements.
            if (x.size() != y.size()) throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Vektoren verschiedener Länge: " + a + " " + op + " " + b);
            List<CalcErgebnis> r = new ArrayList<>();
            for (int i = 0; i < x.size(); i++) r.add(binop(op, x.get(i), y.get(i), cp));
            return new CalcVector(r);
        }
        if (a instanceof CalcMatrix x && b instanceof CalcMatrix y) {
            // Matrices must agree in both rows and columns.
            if (x.rows() != y.rows() || x.cols() != y.cols()) throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Matrizen verschiedener Größe");
            List<List<CalcErgebnis>> z = new ArrayList<>();
            for (int i = 0; i < x.rows(); i++) {
                List<CalcErgebnis> r = new ArrayList<>();
                for (int k = 0; k < x.cols(); k++) r.add(binop(op, x.get(i, k), y.get(i, k), cp));
                z.add(r);
            }
            return new CalcMatrix(z);
        }
        // A scalar is broadcast while the operand order is kept, e.g. [1,2]*3 gives [3,6] and
        // 3-[1,2] gives [2,1].
        if ((a instanceof CalcVector || a instanceof CalcMatrix) && !(b instanceof CalcVector || b instanceof CalcMatrix))
            return elementweise(a, x -> binop(op, x, b, cp));
        if ((b instanceof CalcVector || b instanceof CalcMatrix) && !(a instanceof CalcVector || a instanceof CalcMatrix))
            return elementweise(b, x -> binop(op, a, x, cp));
        // Reached when a vector meets a matrix.
        throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Operation " + op + " ist für " + a + " und " + b + " nicht definiert");
    }

    static CalcToleranz toleranz(CalcParams cp) {
        // A tolerance from the parameters applies only in EQUALS mode; otherwise a relative
        // tolerance of 1e-12 is used.
        if (cp != null && cp.getCalcMode() == CALCMODE.EQUALS && cp.getToleranz() != null) return cp.getToleranz();
        return new CalcToleranz(1e-12, CalcToleranz.TOLMODE.RELATIV);
    }

    private static CalcErgebnis vergleich(String op, CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        if (op.equals("==") || op.equals("=") || op.equals("!=")) {
            // Numbers are compared with the tolerance, including the unit dimension check;
            // anything else uses equals.
            boolean g = (a instanceof CalcNumerical && b instanceof CalcNumerical) ? equalsTol(a, b, toleranz(cp)) : a.equals(b);
            return new CalcBoolean(op.equals("!=") != g);
        }
        if (!(a instanceof CalcNumerical && b instanceof CalcNumerical))
            throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Vergleich " + a + op + b + " ist nicht definiert");
        // Ordering needs the same dimension, so 1 m < 2 s is an EINHEITENFEHLER.
        if (!a.rechenEinheit().sameDimension(b.rechenEinheit()))
            throw new RechenFehler(Fehler.EINHEITENFEHLER, "Einheiten passen nicht zusammen: " + a + " " + op + " " + b);
        double x = a.toDouble(), y = b.toDouble();
        if (Double.isNaN(x) || Double.isNaN(y)) throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Komplexe Zahlen sind nicht geordnet");
        switch (op) {
            case "<": return new CalcBoolean(x < y);
            case "<=": return new CalcBoolean(x <= y);
            case ">": return new CalcBoolean(x > y);
            // Every other comparison operator, including >=, lands here.
            default: return new CalcBoolean(x >= y);
        }
    }

    // ================================================================== Vergleich mit Toleranz

    static Complex siWert(CalcErgebnis x) {
        if (x instanceof CalcComplexEinheit c) return c.getSIWert();
        if (x instanceof CalcComplex c) return c.toComplex();
        return new Complex(x.toDouble(), 0);
    }

    /** soll und ist innerhalb der Toleranz gleich (Zahlen über den SI-Wert, gleiche Dimension nötig) */
    static boolean equalsTol(CalcErgebnis soll, CalcErgebnis ist, CalcToleranz tol) {
        // A null on either side is never equal.
        if (soll == null || ist == null) return false;
        if (soll instanceof CalcNumerical && ist instanceof CalcNumerical) {
            // Different dimensions are unequal even when the numbers match, e.g. 1 m and 1 s.
            if (!soll.rechenEinheit().sameDimension(ist.rechenEinheit())) return false;
            Complex s = siWert(soll), i = siWert(ist);
            // For real values the tolerance compares the real parts directly.
            if (s.im == 0 && i.im == 0) return tol.equals(s.re, i.re);
            // For complex values the distance is set against the size of soll. For s = 3+4j and i
            // = 3+4.00001j, the tolerance compares 5 with 5.00001.
            return tol.equals(s.abs(), s.abs() + s.sub(i).abs());
        }
        if (soll instanceof CalcVector || soll instanceof CalcMatrix) {
            // The classes must match, so a vector never equals a matrix.
            if (soll.getClass() != ist.getClass()) return false;
            List<CalcErgebnis> a = soll.children(), b = ist.children();
            // The child counts and, for matrices, the column counts must match before elements are
            // compared pairwise.
            if (a.size() != b.size() || (soll instanceof CalcMatrix m && m.cols() != ((CalcMatrix) ist).cols())) return false;
            for (int k = 0; k < a.size(); k++) if (!equalsTol(a.get(k), b.get(k), tol)) return false;
            return true;
        }
        // Expressions that are still symbolic are compared by substituting sample values.
        if (symbolisch(soll) || symbolisch(ist)) return equalsProbe(soll, ist, null, tol);
        return soll.equals(ist);
    }

    /** Vergleich zweier Ausdrücke durch Einsetzen derselben Zufallswerte für die freien Variablen */
    static boolean equalsProbe(CalcErgebnis a, CalcErgebnis b, VarHash vars, CalcToleranz tol) {
        // Free variable names from both sides are collected, and names given in vars are removed
        // so they keep their given values.
        Set<String> namen = new LinkedHashSet<>(a.varsVector());
        namen.addAll(b.varsVector());
        if (vars != null) namen.removeAll(vars.keySet());
        // The fixed seed makes the probe deterministic: every call uses the same sample values.
        Random r = new Random(4711);
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        // Four rounds are run, and each free variable gets a value in [0.5, 2.5) in each round.
        for (int k = 0; k < 4; k++) {
            VarHash h = new VarHash();
            h.addHashtableCalcErgebnis(vars);
            for (String n : namen) h.put(n, new CalcDouble(0.5 + 2 * r.nextDouble()));
            CalcErgebnis x = evaluate(a, h, cp), y = evaluate(b, h, cp);
            // A null or an error on either side counts as unequal.
            if (x == null || y == null || x instanceof CalcError || y instanceof CalcError) return false;
            // If a result is still symbolic after substitution, for example an unknown function,
            // structural equality decides at once.
            if (symbolisch(x) || symbolisch(y)) return x.equals(y);
            if (!equalsTol(x, y, tol)) return false;
        }
        return true;
    }

    // ================================================================== Ausgabe

    /** kompakte exakte Textform: ganze Werte ohne ".0" */
    public static String kompakt(double d) {
        // Whole values below 1e15 are printed without a fraction, e.g. 3.0 gives "3", while 2.5
        // stays "2.5" and 1e15 gives "1.0E15".
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return Double.toString(d);
    }

    /** Textform einer Zahl nach der Genauigkeit und dem Druckmodus der Zieleinheit (ohne: 12 gültige Stellen) */
    public static String format(double d, ZielEinheit ze) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return Double.toString(d);
        // Zero is handled first, which also keeps log10(0) out of the scientific branch.
        if (d == 0) return "0";
        PrintPrecision pp = ze == null ? null : ze.getPrintPrec();
        PrintPrecision.PRECISIONMODE m = pp == null ? PrintPrecision.PRECISIONMODE.NONE : pp.mode;
        // Without a precision mode the number has 12 significant digits; with a mode it uses the
        // given digits, or Werte.PRINTPREC when none is set.
        int stellen = m == PrintPrecision.PRECISIONMODE.NONE ? 12 : (pp.digits > 0 ? pp.digits : at.letto.math.Werte.PRINTPREC);
        ZielEinheit.PRINTMODE pm = ze == null ? null : ze.getPrintmode();
        if (pm == ZielEinheit.PRINTMODE.SCIENTIFIC || pm == ZielEinheit.PRINTMODE.ENGINEERING) {
            int exp = (int) Math.floor(Math.log10(Math.abs(d)));
            // Engineering mode rounds the exponent down to a multiple of 3. 12345 has exponent 4,
            // which becomes 3, giving "12.345E3"; 0.00052 has exponent -4, which becomes -6,
            // giving "520E-6".
            if (pm == ZielEinheit.PRINTMODE.ENGINEERING) exp = Math.floorDiv(exp, 3) * 3;
            String man = plain(new BigDecimal(d / Math.pow(10, exp)).round(new MathContext(stellen)));
            return exp == 0 ? man : man + "E" + exp;
        }
        BigDecimal b = new BigDecimal(d);
        // DECIMALS fixes the digits after the point, e.g. 3.14159 with 2 gives 3.14; the other
        // modes count significant digits.
        b = m == PrintPrecision.PRECISIONMODE.DECIMALS ? b.setScale(stellen, RoundingMode.HALF_UP) : b.round(new MathContext(stellen));
        double a = Math.abs(d);
        // Plain notation is used for magnitudes from 1e-4 up to below 1e12; outside that range the
        // exponent form drops the plus sign, e.g. "1.5E12".
        return a >= 1e-4 && a < 1e12 ? plain(b) : b.stripTrailingZeros().toString().replace("E+", "E");
    }

    private static String plain(BigDecimal b) {
        String s = b.stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }

    /** TeX einer Zahl: 1.5E-7 -> 1.5\cdot 10^{-7} */
    public static String texZahl(String z) {
        int e = z.indexOf('E');
        // Text without an exponent is returned unchanged; a mantissa of 1 is dropped, so "1E6"
        // gives "10^{6}".
        if (e < 0) return z;
        String m = z.substring(0, e), x = z.substring(e + 1).replace("+", "");
        return (m.equals("1") ? "" : m + "\\cdot ") + "10^{" + x + "}";
    }

    /** TeX einer Einheit */
    public static String texEinheit(RechenEinheit e) {
        String s = e == null ? "" : e.toString();
        // Ohm is turned into Ω first, so both spellings end as \Omega. Exponents with an optional
        // sign and parentheses are braced, e.g. m^(-2) gives m^{-2}.
        s = s.replace("Ohm", "Ω").replace("Ω", "\\Omega ").replace("µ", "\\mu ").replace("μ", "\\mu ").replace("°", "{}^{\\circ}")
                .replace("%", "\\%").replace("*", "\\cdot ").replaceAll("\\^\\(?(-?\\d+)\\)?", "^{$1}");
        return "\\mathrm{" + s + "}";
    }

    private static final Set<String> GRIECHISCH = Set.of("alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta",
            "iota", "kappa", "lambda", "mu", "nu", "xi", "pi", "rho", "sigma", "tau", "upsilon", "phi", "chi", "psi", "omega",
            "Gamma", "Delta", "Theta", "Lambda", "Xi", "Pi", "Sigma", "Upsilon", "Phi", "Psi", "Omega", "varphi", "varepsilon");

    /** TeX eines Namens: griechische Buchstaben, Index nach dem ersten _ */
    public static String texName(String n) {
        // A leading % is removed, and %i is shown as j.
        if (n.startsWith("%")) n = n.equals("%i") ? "j" : n.substring(1);
        int u = n.indexOf('_');
        String basis = u > 0 ? n.substring(0, u) : n;
        // Greek names become TeX commands, other multi-letter names \mathrm, and single letters
        // stay plain. The index starts after the first underscore and later underscores are
        // escaped, so alpha_1_2 gives \alpha _{1\_2}. An underscore at position 0 is not treated
        // as an index.
        String t = GRIECHISCH.contains(basis) ? "\\" + basis + " " : basis.length() > 1 ? "\\mathrm{" + basis + "}" : basis;
        return u > 0 ? t + "_{" + n.substring(u + 1).replace("_", "\\_") + "}" : t;
    }

    /** rechnet einen physikalischen Wert in die Einheit der Zieleinheit um (wenn die Dimension passt) */
    static CalcErgebnis inZiel(CalcErgebnis x, ZielEinheit ze) {
        // Without a target, or with a target that has no unit, the value is returned unchanged.
        return ze == null || ze.getEinheit() == null ? x : x.setEinheit(ze.getEinheit(), false);
    }

    /** Einheit als Text, "1" bei Werten ohne Einheit */
    static String ehText(CalcErgebnis x) {
        // Dimensionless values print the unit as "1".
        String t = x.rechenEinheit().toString();
        return t.isEmpty() ? "1" : t;
    }

    /** halbiert die Dimension (für sqrt) oder wirft, wenn ein Exponent ungerade ist */
    static RechenEinheit wurzelEinheit(RechenEinheit e) {
        // Every exponent must be even and is halved, so m^2/s^2 gives m/s while m^3 fails; the
        // result is converted to the optimized unit.
        int[] x = e.getDimension().getExponenten();
        for (int k = 0; k < x.length; k++) {
            if (x[k] % 2 != 0) throw new RechenFehler(Fehler.EINHEITENFEHLER, "Die Wurzel der Einheit " + e + " ist nicht definiert");
            x[k] /= 2;
        }
        return RechenEinheit.ofDimension(new PhysicalDimension(x)).getOptEinheit().getRechenEinheit();
    }
}
