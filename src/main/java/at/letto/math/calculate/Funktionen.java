/*
 * Evaluates named functions on already evaluated arguments, in a fixed order of checks. Errors
 * pass through first. Then calls that are non-numeric or symbolic stay unevaluated, matrix builds
 * rows, containers are mapped element by element, and abs of a vector gives its length. After that
 * come the two-argument functions and min/max. Values with units go through physikalisch, which
 * may call back into call, and the remaining single-argument cases use the switch and the table of
 * real functions. Failures are thrown as RechenFehler for Calculate.evaluate to report.
 */
package at.letto.math.calculate;

import at.letto.math.calculate.CalcError.Fehler;
import at.letto.math.calculate.Calculate.RechenFehler;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.einheiten.RechenEinheit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Funktionen des Parsers. log und ln sind der natürliche Logarithmus (wie in Maxima), lg/log10 der dekadische.
 * Bei OPTMODE NONE, bei symbolischen Argumenten und bei unbekannten Namen bleibt der Aufruf als SymbolFunction erhalten.
 */
final class Funktionen {
    private Funktionen() {}

    static CalcErgebnis call(String name, List<CalcErgebnis> a, CalcParams cp) {
        // The first error among the arguments is returned.
        for (CalcErgebnis x : a) if (x instanceof CalcError) return x;
        // In numeric mode noopt just yields its argument.
        if (name.equals("noopt") && a.size() == 1 && cp.isNumeric()) return a.get(0);
        // Outside numeric mode, or with free variables or symbolic arguments, the call is kept as
        // a SymbolFunction. This happens before matrix, so matrix with symbols also stays
        // unevaluated.
        if (!cp.isNumeric() || a.stream().anyMatch(x -> !x.varsVector().isEmpty() || Calculate.symbolisch(x))) return new SymbolFunction(name, a);
        if (name.equals("matrix")) {
            List<List<CalcErgebnis>> z = new ArrayList<>();
            for (CalcErgebnis x : a) {
                // Every argument must be a vector as long as the first, e.g. matrix([1,2],[3,4])
                // gives a 2x2 matrix; no arguments give a matrix without rows.
                if (!(x instanceof CalcVector v) || v.size() != ((CalcVector) a.get(0)).size()) throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "matrix: Zeilen gleicher Länge erwartet");
                z.add(v.getElemente());
            }
            return new CalcMatrix(z);
        }
        // A single container argument is mapped element by element, e.g. sin([0,pi]) gives
        // [sin(0),sin(pi)]; abs is excluded.
        if (a.size() == 1 && (a.get(0) instanceof CalcVector || a.get(0) instanceof CalcMatrix) && !name.equals("abs"))
            return Calculate.elementweise(a.get(0), x -> call(name, List.of(x), cp));
        if (a.size() == 1 && a.get(0) instanceof CalcVector v && name.equals("abs")) {
            // abs of a vector is the square root of its dot product with itself, e.g. abs([3,4])
            // gives sqrt(25). A matrix under abs falls through to the check below and stays
            // symbolic.
            CalcErgebnis s = Calculate.binop(".", v, v, cp);
            return call("sqrt", List.of(s), cp);
        }
        if (!a.stream().allMatch(x -> x instanceof CalcNumerical)) return new SymbolFunction(name, a);
        CalcNumerical x = (CalcNumerical) a.get(0);
        if (a.size() == 2) {
            CalcNumerical y = (CalcNumerical) a.get(1);
            switch (name) {
                // The first argument is the y part: atan2(y, x).
                case "atan2": return new CalcDouble(Math.atan2(x.toDouble(), y.toDouble()));
                case "mod":
                    // Long arguments use floorMod, so the sign follows the divisor and mod(-7,3)
                    // gives 2. The double formula floors the same way, so mod(-7.5,2) gives 0.5.
                    if (x instanceof CalcLong p && y instanceof CalcLong q && q.toLong() != 0) return new CalcLong(Math.floorMod(p.toLong(), q.toLong()));
                    return new CalcDouble(x.toDouble() - y.toDouble() * Math.floor(x.toDouble() / y.toDouble()));
                case "round": {
                    // The second argument is the number of decimals. round(3.14159,2) gives
                    // 314.159, rounded to 314, divided to 3.14; a negative count rounds to tens or
                    // above.
                    double f = Math.pow(10, y.toDouble());
                    return new CalcDouble(Math.round(x.toDouble() * f) / f);
                }
                default:
            }
        }
        if (name.equals("min") || name.equals("max")) {
            // min and max take any number of arguments of the same dimension and return the chosen
            // argument object itself, keeping its type and unit; on ties the earlier argument
            // wins.
            CalcNumerical r = x;
            for (CalcErgebnis e : a) {
                if (!e.rechenEinheit().sameDimension(r.rechenEinheit())) throw new RechenFehler(Fehler.EINHEITENFEHLER, name + ": Einheiten passen nicht zusammen");
                if (name.equals("min") ? e.toDouble() < r.toDouble() : e.toDouble() > r.toDouble()) r = (CalcNumerical) e;
            }
            return r;
        }
        // Other calls with several arguments stay symbolic.
        if (a.size() != 1) return new SymbolFunction(name, a);
        if (x instanceof CalcPhysical) return physikalisch(name, x, cp);
        switch (name) {
            case "sqrt": return sqrt(x);
            case "abs":
                if (x instanceof CalcComplex c) return new CalcDouble(c.toComplex().abs());
                // A negative real is negated, which keeps its type, so -3 gives 3 as a long.
                return x.toDouble() < 0 ? (CalcNumerical) Calculate.negate(x) : x;
            case "re": case "realpart": return new CalcDouble(x.toComplex().re);
            case "im": case "imagpart": return new CalcDouble(x.toComplex().im);
            case "arg": case "carg": return new CalcDouble(x.toComplex().arg());
            case "conjugate": return x instanceof CalcComplex c ? new CalcComplex(c.toComplex().re, -c.toComplex().im) : x;
            case "float": return x instanceof CalcComplex ? x : new CalcDouble(x.toDouble());
            // Single-argument round, floor, ceil and sign give longs and reject complex values
            // through real().
            case "round": return new CalcLong(Math.round(real(x, name)));
            case "floor": return new CalcLong((long) Math.floor(real(x, name)));
            case "ceil": case "ceiling": return new CalcLong((long) Math.ceil(real(x, name)));
            case "sign": case "signum": return new CalcLong((long) Math.signum(real(x, name)));
            // exp goes through Complex.exp for real and complex input alike.
            case "exp": return Arithmetik.reell(x.toComplex().exp());
            case "ln": case "log":
                // Only positive reals use the real logarithm; zero, negative and complex values
                // take the complex principal log, so log(-1) has the imaginary part π.
                if (x.toDouble() > 0) return new CalcDouble(Math.log(x.toDouble()));
                return Arithmetik.reell(x.toComplex().log());
            case "lg": case "log10": return new CalcDouble(Math.log10(real(x, name)));
            case "factorial": {
                if (!(x instanceof CalcLong n) || n.toLong() < 0) throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, x + "! ist nicht definiert");
                // Up to 20! the value fits in a long; larger arguments are multiplied as doubles,
                // which reach Infinity from 171! on.
                if (n.toLong() <= 20) { long f = 1; for (long i = 2; i <= n.toLong(); i++) f *= i; return new CalcLong(f); }
                double f = 1;
                for (long i = 2; i <= n.toLong(); i++) f *= i;
                return new CalcDouble(f);
            }
            case "deg": return new CalcDouble(Math.toDegrees(real(x, name)));
            case "rad": return new CalcDouble(Math.toRadians(real(x, name)));
            default:
        }
        DoubleUnaryOperator f = reelleFunktion(name);
        // Unknown names stay symbolic.
        if (f == null) return new SymbolFunction(name, a);
        double r = f.applyAsDouble(real(x, name));
        // A NaN result outside the domain, e.g. asin(2), becomes an error.
        if (Double.isNaN(r)) throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, name + "(" + x + ") ist nicht definiert");
        return new CalcDouble(r);
    }

    private static DoubleUnaryOperator reelleFunktion(String name) {
        switch (name) {
            case "sin": return Math::sin;
            case "cos": return Math::cos;
            case "tan": return Math::tan;
            case "asin": case "arcsin": return Math::asin;
            case "acos": case "arccos": return Math::acos;
            case "atan": case "arctan": return Math::atan;
            case "sinh": return Math::sinh;
            case "cosh": return Math::cosh;
            case "tanh": return Math::tanh;
            case "cbrt": return Math::cbrt;
            default: return null;
        }
    }

    private static double real(CalcNumerical x, String name) {
        double d = x.toDouble();
        if (Double.isNaN(d)) throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, name + " ist für komplexe Zahlen nicht definiert");
        return d;
    }

    /** exakte Wurzel für Quadratzahlen und Brüche aus Quadratzahlen, sonst reell bzw. komplex */
    private static CalcNumerical sqrt(CalcNumerical x) {
        // For exact values, numerator and denominator must both be perfect squares, e.g. 9/4 gives
        // 3/2; 2 is not a perfect square and falls through to 1.414….
        if (Arithmetik.exakt(x)) {
            long z = Arithmetik.z(x), n = Arithmetik.n(x);
            long sz = (long) Math.rint(Math.sqrt(z)), sn = (long) Math.rint(Math.sqrt(n));
            if (z >= 0 && sz * sz == z && sn * sn == n) return CalcRational.of(sz, sn);
        }
        // Negative reals and complex values use the complex root, e.g. -4 gives 2j.
        if (x instanceof CalcComplex || x.toDouble() < 0) return Arithmetik.reell(x.toComplex().sqrt());
        return new CalcDouble(Math.sqrt(x.toDouble()));
    }

    /** Funktionen von Werten mit Einheit: abs/re/im/conjugate/round behalten die Einheit, sqrt halbiert die Dimension, dimensionslose Werte wie Zahlen */
    private static CalcErgebnis physikalisch(String name, CalcNumerical x, CalcParams cp) {
        RechenEinheit e = x.rechenEinheit();
        Complex v = Arithmetik.wert(x);
        switch (name) {
            case "abs": return Arithmetik.mitEinheit(new Complex(v.abs(), 0), e);
            case "re": case "realpart": return Arithmetik.mitEinheit(new Complex(v.re, 0), e);
            case "im": case "imagpart": return Arithmetik.mitEinheit(new Complex(v.im, 0), e);
            case "conjugate": return Arithmetik.mitEinheit(new Complex(v.re, -v.im), e);
            // The angle loses the unit.
            case "arg": case "carg": return new CalcDouble(v.arg());
            // round keeps the unit and drops any imaginary part.
            case "round": return new CalcDoubleEinheit(Math.round(v.re), e);
            case "sqrt":
                // sqrt with a real dimension is taken as the power 1/2 in Arithmetik; a
                // dimensionless value falls through to default.
                if (!e.getDimension().isEins()) return Arithmetik.rechne("^", x, CalcRational.of(1, 2));
            default:
                // Dimensionless values are converted through their SI value and evaluated again as
                // plain numbers; any other function of a value with a dimension is a unit error.
                if (!e.getDimension().isEins()) throw new RechenFehler(Fehler.EINHEITENFEHLER, "Die Funktion " + name + " ist für die Einheit " + e + " nicht definiert");
                return call(name, List.of(Arithmetik.reell(Calculate.siWert(x))), cp);
        }
    }
}
