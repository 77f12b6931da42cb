/*
 * Complex numbers with final parts and a mutable print mode. The arithmetic methods always return
 * new instances, and pow picks exact repeated multiplication for small integer exponents and
 * exp/log otherwise. format renders the value in cartesian, radian-polar or degree-polar form, as
 * plain text or TeX, with an optional unit.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit.COMPLEXMODE;

import java.util.function.DoubleFunction;

/** komplexe Zahl re + j*im mit der Darstellungsart printmode (öffentlich veränderbar) */
public class Complex {
    /**
     * The parts never change; only printmode can be set after construction.
     */
    public final double re, im;
    /** Darstellung, wenn die Zieleinheit "standard" verlangt */
    public COMPLEXMODE printmode = COMPLEXMODE.standard;

    public Complex(double re, double im) { this.re = re; this.im = im; }

    /**
     * The angle phi is in radians.
     */
    public static Complex polar(double r, double phi) { return new Complex(r * Math.cos(phi), r * Math.sin(phi)); }

    public Complex add(Complex o) { return new Complex(re + o.re, im + o.im); }
    public Complex sub(Complex o) { return new Complex(re - o.re, im - o.im); }
    public Complex mul(Complex o) { return new Complex(re * o.re - im * o.im, re * o.im + im * o.re); }
    public Complex div(Complex o) {
        double n = o.re * o.re + o.im * o.im;
        // A zero divisor throws instead of producing NaN or infinity.
        if (n == 0) throw new ArithmeticException("Division durch 0");
        return new Complex((re * o.re + im * o.im) / n, (im * o.re - re * o.im) / n);
    }
    /**
     * hypot avoids the overflow of squaring large parts.
     */
    public double abs() { return Math.hypot(re, im); }
    public double arg() { return Math.atan2(im, re); }
    public Complex exp() { return polar(Math.exp(re), im); }
    /**
     * This is the principal logarithm, with the angle from atan2 in the range -π to π.
     */
    public Complex log() { return new Complex(Math.log(abs()), arg()); }
    public Complex pow(Complex o) {
        // 0^0 gives 1, and 0 to any other power gives 0, including negative exponents.
        if (re == 0 && im == 0) return o.re == 0 && o.im == 0 ? new Complex(1, 0) : new Complex(0, 0);
        // Integer exponents up to 64 in magnitude use repeated multiplication, so j^2 gives
        // exactly -1; negative exponents take the reciprocal.
        if (o.im == 0 && o.re == Math.rint(o.re) && Math.abs(o.re) <= 64) {   // ganzzahlige Potenz exakt durch Multiplikation
            Complex r = new Complex(1, 0), b = this;
            for (int i = 0; i < Math.abs(o.re); i++) r = r.mul(b);
            return o.re < 0 ? new Complex(1, 0).div(r) : r;
        }
        // All other exponents use the principal branch, exp(o·log z).
        return log().mul(o).exp();
    }
    public Complex sqrt() {
        // A negative real gives a pure imaginary root, e.g. -4 gives 2j.
        if (im == 0) return re >= 0 ? new Complex(Math.sqrt(re), 0) : new Complex(0, Math.sqrt(-re));
        // A general value takes the root of the magnitude and half the angle.
        return polar(Math.sqrt(abs()), arg() / 2);
    }
    public Complex copy() { Complex c = new Complex(re, im); c.printmode = printmode; return c; }

    /**
     * Textform: kartesisch "a+bj" (karti: i), pol "r*%e^(phi*j)", poldeg "r∠phi°"; unit wird an jeden Zahlenteil
     * angehängt (" V"), damit der Parser die Form wieder liest.
     */
    public String format(COMPLEXMODE mode, DoubleFunction<String> zahl, String unit, boolean tex) {
        // standard defers to the number's own printmode.
        if (mode == null || mode == COMPLEXMODE.standard) mode = printmode;
        // The unit is separated by a thin space in TeX and by a plain space in text.
        String u = unit == null || unit.isEmpty() ? "" : (tex ? "\\," : " ") + unit;
        if (mode == COMPLEXMODE.pol || mode == COMPLEXMODE.poldeg) {
            boolean deg = mode == COMPLEXMODE.poldeg;
            // Magnitude and angle both go through zahl; poldeg converts the angle to degrees.
            String r = zahl.apply(abs()), p = zahl.apply(deg ? Math.toDegrees(arg()) : arg());
            if (tex) return r + u + (deg ? "\\angle " + p + "^{\\circ}" : "\\cdot e^{" + p + "\\cdot j}");
            return r + u + (deg ? "∠" + p + "°" : "*%e^(" + p + "*j)");
        }
        // A real value prints only its real part and the unit.
        if (im == 0) return zahl.apply(re) + u;
        String j = mode == COMPLEXMODE.karti ? "i" : "j", b = zahl.apply(Math.abs(im));
        // A coefficient of 1 is dropped in TeX; in text it is dropped only without a unit, so "1j
        // V" keeps its 1.
        String imag = tex ? (b.equals("1") ? "" : b + "\\,") + j + u : (b.equals("1") && u.isEmpty() ? "" : b) + j + u;
        if (re == 0) return (im < 0 ? "-" : "") + imag;
        // 3-4j with unit V prints as "3 V-4j V", so each part carries the unit.
        return zahl.apply(re) + u + (im < 0 ? "-" : "+") + imag;
    }
}
