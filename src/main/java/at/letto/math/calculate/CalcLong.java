/*
 * Holds an exact long integer. It prints as a decimal by default and in the number mode of a
 * target unit when one is given. The static format method does the mode-dependent text, and tex
 * wraps any non-decimal text in \text so TeX shows it literally.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** exakte ganze Zahl; bei den Modes HEX, BIN, IP, DATE, TIME, DATETIME (Sekunden seit 1970 UTC) formatiert */
public class CalcLong extends CalcNumerical {
    private final long wert;

    public CalcLong(long wert) { this.wert = wert; }

    public long toLong() { return wert; }
    @Override public double toDouble() { return wert; }
    /**
     * Negative values get P_NEG, so they are bracketed as the base of a power or after another
     * operator.
     */
    @Override public int prec() { return wert < 0 ? P_NEG : P_ATOM; }
    @Override public String toString() { return Long.toString(wert); }
    @Override public String toTex() { return toString(); }

    /**
     * Without a target the decimal form is used; otherwise the target's mode chooses the format.
     */
    @Override protected String text(ZielEinheit ze) { return ze == null ? toString() : format(wert, ze.getMode()); }
    @Override protected String tex(ZielEinheit ze) {
        String s = toString(ze);
        // Plain decimal integers stay as math; hex, binary, IP and date texts are set inside
        // \text{}.
        return s.matches("-?\\d+") ? s : "\\text{" + s + "}";
    }

    /**
     * All three formatters use UTC, so the same number always prints the same text whatever the
     * server time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC),
            TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC),
            DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Textform einer ganzen Zahl im Zahlenmodus der Zieleinheit */
    public static String format(long w, ZielEinheit.MODE mode) {
        // A null mode, and any mode not listed below, falls back to the decimal form.
        if (mode == null) return Long.toString(w);
        switch (mode) {
            // The sign goes before the prefix and the digits come from the absolute value: -255
            // gives "-0xFF".
            case HEX: return (w < 0 ? "-" : "") + "0x" + Long.toHexString(Math.abs(w)).toUpperCase();
            // Example: 5 gives "0b101".
            case BIN: return (w < 0 ? "-" : "") + "0b" + Long.toBinaryString(Math.abs(w));
            case IP: return ((w >> 24) & 255) + "." + ((w >> 16) & 255) + "." + ((w >> 8) & 255) + "." + (w & 255);
            case DATE: return DATE.format(Instant.ofEpochSecond(w));
            case TIME: return TIME.format(Instant.ofEpochSecond(w));
            case DATETIME: return DATETIME.format(Instant.ofEpochSecond(w));
            default: return Long.toString(w);
        }
    }
}
