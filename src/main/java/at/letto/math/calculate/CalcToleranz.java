/*
 * Holds the tolerance for comparing a given value (ist) with an expected one (soll), as a relative
 * fraction, an absolute difference or a number of significant digits. It is built from text such
 * as "5%", "0.1" or "3g"; toString writes that form back, and Jackson uses both for JSON.
 * Unreadable text keeps the 1% relative default.
 */
package at.letto.math.calculate;

import at.letto.math.dto.ToleranzDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Toleranz beim Vergleich von Zahlen. Textformen:
 * "5%" relativ (0.05), "0.1" absolut, "3g" drei gültige Stellen (relativ 5*10^-3); null, "" oder ungültiger Text: Standard 1% relativ.
 * JSON: als Text (toString) mit dem String-Konstruktor.
 */
public class CalcToleranz {
    public enum TOLMODE { RELATIV, ABSOLUT, STELLEN }

    /**
     * The default together with RELATIV means 1%.
     */
    private double toleranz = 0.01;
    private TOLMODE mode = TOLMODE.RELATIV;
    /** Maxima-Code der Frage, wird vor der Bewertung angehängt */
    public String maxima;

    public CalcToleranz() {}

    /**
     * Negative tolerances are stored as their absolute value.
     */
    public CalcToleranz(double toleranz, TOLMODE mode) { this.toleranz = Math.abs(toleranz); this.mode = mode; }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public CalcToleranz(String text) {
        if (text == null) return;
        // A decimal comma is accepted: "0,5%" reads as 0.5%.
        String t = text.trim().replace(',', '.');
        if (t.isEmpty()) return;
        TOLMODE m = TOLMODE.ABSOLUT;
        double f = 1;
        // "5%" becomes RELATIV 0.05, "3g" becomes STELLEN 3, and a bare number becomes ABSOLUT.
        if (t.endsWith("%")) { m = TOLMODE.RELATIV; f = 0.01; t = t.substring(0, t.length() - 1).trim(); }
        else if (t.endsWith("g")) { m = TOLMODE.STELLEN; t = t.substring(0, t.length() - 1).trim(); }
        try {
            double d = Double.parseDouble(t) * f;
            // NaN or infinite numbers, and, through the catch, unparsable text, leave the default
            // unchanged.
            if (Double.isNaN(d) || Double.isInfinite(d)) return;
            toleranz = Math.abs(d);
            mode = m;
        } catch (NumberFormatException ignored) {}
    }

    /** Zahlenwert: "5%" -> 0.05, "0.25" -> 0.25, "3g" -> 3 */
    public double getToleranz() { return toleranz; }

    public TOLMODE getMode() { return mode; }

    /** Vergleicht ist mit soll innerhalb der Toleranz */
    public boolean equals(double soll, double ist) {
        if (Double.isNaN(soll) || Double.isNaN(ist)) return false;
        // Exact equality, including equal infinities, passes before any arithmetic.
        if (soll == ist) return true;
        double diff = Math.abs(ist - soll);
        switch (mode) {
            // The factor 1+1e-12 and the added 1e-300 absorb rounding, so a difference exactly at
            // the limit still passes.
            case ABSOLUT: return diff <= toleranz * (1 + 1e-12) + 1e-300;
            // For 3 digits the allowed difference is 5e-3 times soll: with soll 200 any ist within
            // 1 passes.
            case STELLEN: return diff <= 5 * Math.pow(10, -toleranz) * Math.abs(soll) * (1 + 1e-12);
            // A relative tolerance can't scale an expected 0, so the limit there is 1e-12.
            // Otherwise, with 1% and soll 200, ist 201.5 passes because 1.5 <= 2.
            default: return soll == 0 ? diff <= 1e-12 : diff <= toleranz * Math.abs(soll) * (1 + 1e-12);
        }
    }

    public ToleranzDto toDto() { return new ToleranzDto(toleranz, mode.name(), maxima); }

    @JsonValue
    @Override
    public String toString() {
        String z;
        if (mode == TOLMODE.RELATIV) {
            // Rounding to 12 significant digits removes binary noise: 0.07*100 is
            // 7.000000000000001 but prints as "7%".
            z = java.math.BigDecimal.valueOf(toleranz * 100).round(new java.math.MathContext(12)).stripTrailingZeros().toPlainString();
            return z + "%";
        }
        z = java.math.BigDecimal.valueOf(toleranz).round(new java.math.MathContext(15)).stripTrailingZeros().toPlainString();
        return mode == TOLMODE.STELLEN ? z + "g" : z;
    }

    @Override public boolean equals(Object o) {
        // Only mode and the exact double value count; the maxima field is ignored.
        return o instanceof CalcToleranz t && t.mode == mode && t.toleranz == toleranz;
    }
    /**
     * The hash uses the same two fields as equals, so equal tolerances always have equal hashes.
     */
    @Override public int hashCode() { return mode.hashCode() * 31 + Double.hashCode(toleranz); }
}
