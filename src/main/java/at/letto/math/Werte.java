package at.letto.math;

/** Allgemeine Werte und Zahlenformatierung */
public final class Werte {
    private Werte() {}

    /** Standard-Anzahl der signifikanten Stellen bei der Ausgabe von Zahlen */
    public static final int PRINTPREC = 4;

    /** Kompakte Zahl für Punkte: 2.0 -> "2", 1.5 -> "1.5", auf höchstens 4 Nachkommastellen gerundet */
    public static String doubleToString(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return Double.toString(d);
        return java.math.BigDecimal.valueOf(d).setScale(4, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
