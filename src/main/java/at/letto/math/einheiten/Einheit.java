package at.letto.math.einheiten;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcPhysical;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** Konkrete, eventuell mit Präfix versehene oder zusammengesetzte Einheit, z.B. kV, m/s^2, kWh. Unveränderlich. */
public class Einheit {

    /** dimensionslos, Faktor 1 */
    public static final Einheit EINS = new Einheit(RechenEinheit.EINS);

    private final RechenEinheit rechenEinheit;

    public Einheit(RechenEinheit rechenEinheit) {
        this.rechenEinheit = rechenEinheit == null ? RechenEinheit.EINS : rechenEinheit;
    }

    /**
     * Parst einen Einheitenausdruck (Syntax siehe {@link EinheitenParser})
     * @throws IllegalArgumentException bei unbekannter Einheit
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static Einheit parseEinheit(String text) {
        return EinheitenParser.parseSIEinheit(text);
    }

    public RechenEinheit getRechenEinheit() { return rechenEinheit; }

    public double getFaktor() { return rechenEinheit.getFaktor(); }

    /** Wert in kohärenten SI-Einheiten */
    public CalcErgebnis wertToSIwert(CalcPhysical wert) {
        return wert.toSI();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Einheit e && rechenEinheit.equals(e.rechenEinheit);
    }

    @Override
    public int hashCode() { return rechenEinheit.hashCode(); }

    @JsonValue
    @Override
    public String toString() { return rechenEinheit.toString(); }
}
