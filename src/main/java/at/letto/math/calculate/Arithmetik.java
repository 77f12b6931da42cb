/*
 * Combines two numbers with a binary operator, choosing exact fraction, double, complex or
 * unit-aware arithmetic from the operand types. rechne sends any CalcPhysical operand to
 * physikalisch, otherwise tries exact arithmetic for CalcLong/CalcRational pairs and falls back to
 * double or complex when that path throws, except for division by zero. reell turns a complex
 * result with zero imaginary part into a CalcDouble, and mitEinheit turns a result whose unit
 * isEins into a plain number. punkt builds dot and matrix products element by element through
 * Calculate.binop.
 */
package at.letto.math.calculate;

import at.letto.math.calculate.CalcError.Fehler;
import at.letto.math.calculate.Calculate.RechenFehler;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.RechenEinheit;

import java.util.ArrayList;
import java.util.List;

/** Rechnen mit Zahlen: exakt (ganz, rational), reell, komplex und mit Einheiten */
final class Arithmetik {
    private Arithmetik() {}

    /** + - * / ^ . ∠ für zwei Zahlen */
    static CalcErgebnis rechne(String op, CalcNumerical a, CalcNumerical b) {
        if (op.equals(".")) op = "*";
        if (a instanceof CalcPhysical || b instanceof CalcPhysical) return physikalisch(op, a, b);
        // Without units the angle is read in degrees: 2∠90 becomes polar(2, π/2), a CalcComplex
        // whose real part is only approximately zero.
        if (op.equals("∠")) return reell(Complex.polar(a.toDouble(), Math.toRadians(b.toDouble())));
        if (exakt(a) && exakt(b)) {
            // Only exceptions whose message starts with "Division" are rethrown; overflow from the
            // Math.*Exact calls and the messageless exceptions for non-integer or large exponents
            // fall through, so 2^(1/2) is computed with Math.pow(2, 0.5).
            try { return exakt(op, a, b); } catch (ArithmeticException e) { if (e.getMessage() != null && e.getMessage().startsWith("Division")) throw e; }
        }
        if (a instanceof CalcComplex || b instanceof CalcComplex) return reell(komplex(op, a.toComplex(), b.toComplex()));
        double x = a.toDouble(), y = b.toDouble();
        switch (op) {
            case "+": return new CalcDouble(x + y);
            case "-": return new CalcDouble(x - y);
            case "*": return new CalcDouble(x * y);
            case "/":
                if (y == 0) throw new ArithmeticException("Division durch 0");
                return new CalcDouble(x / y);
            case "^": {
                double r = Math.pow(x, y);
                // Math.pow gives NaN for a negative base with a non-integer exponent, so that case
                // is redone as a complex power.
                if (Double.isNaN(r) && x < 0) return reell(new Complex(x, 0).pow(new Complex(y, 0)));
                return new CalcDouble(r);
            }
            default: throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Unbekannter Operator " + op);
        }
    }

    static boolean exakt(CalcErgebnis x) { return x instanceof CalcLong || x instanceof CalcRational; }
    /** Zähler bzw. Nenner einer exakten Zahl (CalcLong oder CalcRational) */
    static long z(CalcNumerical x) { return x instanceof CalcRational r ? r.getZaehler() : ((CalcLong) x).toLong(); }
    static long n(CalcNumerical x) { return x instanceof CalcRational r ? r.getNenner() : 1; }

    /** exakte Bruchrechnung; Überlauf wirft ArithmeticException */
    private static CalcErgebnis exakt(String op, CalcNumerical a, CalcNumerical b) {
        long za = z(a), na = n(a), zb = z(b), nb = n(b);
        switch (op) {
            // Sum over the common denominator: 1/2 + 1/3 gives (1*3 + 2*1)/(2*3) = 5/6, handed to
            // CalcRational.of as computed.
            case "+": return CalcRational.of(Math.addExact(Math.multiplyExact(za, nb), Math.multiplyExact(zb, na)), Math.multiplyExact(na, nb));
            case "-": return CalcRational.of(Math.subtractExact(Math.multiplyExact(za, nb), Math.multiplyExact(zb, na)), Math.multiplyExact(na, nb));
            case "*": return CalcRational.of(Math.multiplyExact(za, zb), Math.multiplyExact(na, nb));
            case "/":
                // The message starts with "Division", so rechne rethrows it instead of falling
                // back to double.
                if (zb == 0) throw new ArithmeticException("Division durch 0");
                return CalcRational.of(Math.multiplyExact(za, nb), Math.multiplyExact(na, zb));
            case "^": {
                // A fractional exponent leaves exact arithmetic through the messageless exception.
                if (nb != 1) throw new ArithmeticException();
                long e = Math.abs(zb), rz = 1, rn = 1;
                // Exponents above 200 in magnitude skip the loop; within it, 2^70 overflows at the
                // 63rd multiplication and is then computed as a double.
                if (e > 200) throw new ArithmeticException();
                for (long i = 0; i < e; i++) { rz = Math.multiplyExact(rz, za); rn = Math.multiplyExact(rn, na); }
                // A negative exponent swaps numerator and denominator: (2/3)^-2 gives rz=4, rn=9
                // and the result 9/4; 0^-1 ends in the division error.
                if (zb < 0) {
                    if (rz == 0) throw new ArithmeticException("Division durch 0");
                    return CalcRational.of(rn, rz);
                }
                return CalcRational.of(rz, rn);
            }
            default: throw new ArithmeticException();
        }
    }

    static Complex komplex(String op, Complex a, Complex b) {
        switch (op) {
            case "+": return a.add(b);
            case "-": return a.sub(b);
            case "*": return a.mul(b);
            case "/": return a.div(b);
            case "^": return a.pow(b);
            default: throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Unbekannter Operator " + op);
        }
    }

    /** komplexes Ergebnis ohne Imaginärteil wird eine reelle Zahl */
    static CalcNumerical reell(Complex c) {
        // NaN parts raise an error instead of producing a number.
        if (Double.isNaN(c.re) || Double.isNaN(c.im)) throw new ArithmeticException("Ergebnis ist nicht definiert");
        // Only an imaginary part of exactly 0 gives a real number; rounding residues stay complex.
        return c.im == 0 ? new CalcDouble(c.re) : new CalcComplex(c);
    }

    /** Wert mit Einheit; ohne Einheit (Faktor 1, dimensionslos) eine reine Zahl */
    static CalcNumerical mitEinheit(Complex v, RechenEinheit e) {
        if (e.isEins()) return reell(v);
        return v.im == 0 ? new CalcDoubleEinheit(v.re, e) : new CalcComplexEinheit(v, e);
    }

    /** Ergebnis eines Produkts/Quotienten zweier Einheiten: dimensionslos -> Zahl, sonst kohärente SI-Einheit */
    static CalcNumerical normiert(Complex v, RechenEinheit e) {
        // The value is first converted to SI by the unit factor; a dimensionless result becomes a
        // number, otherwise the SI value is divided by the factor of the unit from getOptEinheit.
        // Example: 2 km * 3 m has factor 1000, so the SI value is 6000.
        Complex si = v.mul(new Complex(e.getFaktor(), 0));
        if (e.getDimension().isEins()) return reell(si);
        RechenEinheit opt = e.getOptEinheit().getRechenEinheit();
        return mitEinheit(si.div(new Complex(opt.getFaktor(), 0)), opt);
    }

    /** Wert in der eigenen Einheit */
    static Complex wert(CalcNumerical x) {
        if (x instanceof CalcDoubleEinheit d) return new Complex(d.getWert(), 0);
        return x.toComplex();
    }

    private static CalcErgebnis physikalisch(String op, CalcNumerical a, CalcNumerical b) {
        boolean pa = a instanceof CalcPhysical, pb = b instanceof CalcPhysical;
        RechenEinheit ea = a.rechenEinheit(), eb = b.rechenEinheit();
        Complex va = wert(a), vb = wert(b);
        switch (op) {
            // Only when both operands carry units is the result normalised; with one unit it is
            // kept, e.g. 3 * 2 km stays 6 km.
            case "*": return pa && pb ? normiert(va.mul(vb), ea.mul(eb)) : mitEinheit(va.mul(vb), ea.mul(eb));
            // Normalising happens only for a divisor with a unit, so 4 km / 2 stays 2 km.
            case "/": return pb ? normiert(va.div(vb), ea.div(eb)) : mitEinheit(va.div(vb), ea.div(eb));
            case "+": case "-": {
                if (!ea.sameDimension(eb))
                    throw new RechenFehler(Fehler.EINHEITENFEHLER, "Einheiten passen nicht zusammen: " + a + " " + op + " " + b
                            + " (" + Calculate.ehText(a) + " und " + Calculate.ehText(b) + ")");
                // b is converted into a's unit before adding: 1 km + 500 m gives bb = 500 *
                // (1/1000) = 0.5 and the result 1.5 km.
                Complex bb = vb.mul(new Complex(eb.getFaktor() / ea.getFaktor(), 0));
                return mitEinheit(op.equals("+") ? va.add(bb) : va.sub(bb), ea);
            }
            case "^": {
                if (pb && !eb.getDimension().isEins()) throw new RechenFehler(Fehler.EINHEITENFEHLER, "Der Exponent " + b + " muss dimensionslos sein");
                Complex e = pb ? Calculate.siWert(b) : vb;
                // A base without unit or with a dimensionless unit is raised as an SI value and
                // returns a plain number.
                if (!pa || ea.getDimension().isEins()) return reell(Calculate.siWert(a).pow(e));
                // Integer exponents below 100 in magnitude power value and unit directly: (2 m)^3
                // gives 8 m^3.
                if (e.im == 0 && e.re == Math.rint(e.re) && Math.abs(e.re) < 100) {
                    int n = (int) e.re;
                    return mitEinheit(va.pow(e), ea.pow(n));
                }
                // Remaining half-integer exponents, and integer ones from 100 up, use the root
                // unit w: the SI value is raised and divided by w's factor to the power 2e, and
                // the unit becomes w^(2e).
                if (e.im == 0 && e.re * 2 == Math.rint(e.re * 2)) {
                    RechenEinheit w = Calculate.wurzelEinheit(ea);
                    Complex si = Calculate.siWert(a).pow(e);
                    return mitEinheit(si.div(new Complex(Math.pow(w.getFaktor(), 2 * e.re), 0)), w.pow((int) (2 * e.re)));
                }
                throw new RechenFehler(Fehler.EINHEITENFEHLER, "Die Potenz " + a + "^" + b + " ist nicht definiert");
            }
            case "∠": {
                if (pb && !eb.getDimension().isEins()) throw new RechenFehler(Fehler.EINHEITENFEHLER, "Der Winkel " + b + " muss dimensionslos sein");
                // A dimensionless angle that carries a unit is used as its double value directly;
                // a plain number is taken as degrees.
                double phi = pb ? b.toDouble() : Math.toRadians(b.toDouble());
                return pa ? mitEinheit(Complex.polar(va.re, phi), ea) : reell(Complex.polar(a.toDouble(), phi));
            }
            default: throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Unbekannter Operator " + op);
        }
    }

    /** Skalarprodukt bzw. Matrizenprodukt (Operator .) */
    static CalcErgebnis punkt(CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        List<List<CalcErgebnis>> x = zeilen(a, true), y = zeilen(b, false);
        // Left vectors count as one row and right vectors as one column, so [1,2].[3,4] is 1x2
        // times 2x1 and gives 11.
        if (x.get(0).size() != y.size()) throw new RechenFehler(Fehler.BERECHNUNGSFEHLER, "Dimensionen passen nicht: " + a + " . " + b);
        List<List<CalcErgebnis>> r = new ArrayList<>();
        for (List<CalcErgebnis> zeile : x) {
            List<CalcErgebnis> rz = new ArrayList<>();
            for (int k = 0; k < y.get(0).size(); k++) {
                CalcErgebnis s = new CalcLong(0);
                // Each sum starts at CalcLong 0 and goes through Calculate.binop, so exact,
                // complex and unit rules apply to the elements.
                for (int i = 0; i < zeile.size(); i++) s = Calculate.binop("+", s, Calculate.binop("*", zeile.get(i), y.get(i).get(k), cp), cp);
                rz.add(s);
            }
            r.add(rz);
        }
        // Vector.vector gives the single scalar; matrix.vector gives the first column as a vector;
        // vector.matrix gives the first row.
        if (a instanceof CalcVector && b instanceof CalcVector) return r.get(0).get(0);
        if (b instanceof CalcVector) { List<CalcErgebnis> v = new ArrayList<>(); for (List<CalcErgebnis> z : r) v.add(z.get(0)); return new CalcVector(v); }
        if (a instanceof CalcVector) return new CalcVector(r.get(0));
        return new CalcMatrix(r);
    }

    /** Vektor links als Zeile, rechts als Spalte */
    private static List<List<CalcErgebnis>> zeilen(CalcErgebnis x, boolean links) {
        if (x instanceof CalcMatrix m) return m.getZeilen();
        if (x instanceof CalcVector v) {
            if (links) return List.of(v.getElemente());
            List<List<CalcErgebnis>> r = new ArrayList<>();
            for (CalcErgebnis e : v.getElemente()) r.add(List.of(e));
            return r;
        }
        return List.of(List.of(x));
    }
}
