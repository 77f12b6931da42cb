package at.letto.math.einheiten;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Einheit während der Berechnung: Produkt von Einheitensymbolen mit ganzzahligen Exponenten
 * (z.B. {kV:1, mA:1} oder {m:1, s:-2}). SI-Wert = Wert * {@link #getFaktor()}, Dimension {@link #getDimension()}.
 * Die Symbole bleiben so erhalten, wie sie geschrieben wurden (kOhm bleibt kOhm). Unveränderlich.
 * Zwei RechenEinheiten sind gleich, wenn Dimension und Faktor übereinstimmen.
 */
public class RechenEinheit {

    /** dimensionslos mit Faktor 1, Text "" */
    public static final RechenEinheit EINS = new RechenEinheit(new LinkedHashMap<>());

    /** Symbol -> Exponent, ohne Exponenten 0 */
    private final Map<String, Integer> teile;
    private final double faktor;
    private final PhysicalDimension dimension;

    protected RechenEinheit(Map<String, Integer> teile) {
        this.teile = Collections.unmodifiableMap(teile);
        double f = 1;
        PhysicalDimension d = PhysicalDimension.EINS;
        for (Map.Entry<String, Integer> t : teile.entrySet()) {
            EinheitenParser.Eintrag e = EinheitenParser.lookup(t.getKey());
            f *= Math.pow(e.faktor(), t.getValue());
            d = d.mul(e.dim().pow(t.getValue()));
        }
        this.faktor = f;
        this.dimension = d;
    }

    /** Kopie einer anderen RechenEinheit (für Unterklassen) */
    protected RechenEinheit(RechenEinheit o) {
        this.teile = o.teile;
        this.faktor = o.faktor;
        this.dimension = o.dimension;
    }

    /** Einheit aus einem einzelnen bekannten Symbol */
    static RechenEinheit symbol(String sym) {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put(sym, 1);
        return new RechenEinheit(m);
    }

    /**
     * Parst einen Einheitenausdruck wie "kV", "m/s^2", "kWh", "Ohm", "1/s"
     * @throws IllegalArgumentException bei unbekannter Einheit
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static RechenEinheit parse(String text) {
        return EinheitenParser.parse(text);
    }

    /** true wenn name ein bekanntes, eventuell mit Präfix versehenes Einheitensymbol ist (z.B. kV, mA, Ohm, km) */
    public static boolean isEinheitName(String name) {
        return name != null && !name.isEmpty() && EinheitenParser.lookup(name) != null;
    }

    /** Einheit mit der Dimension d aus den kohärenten SI-Basiseinheiten (kg, m, s, A, K, mol, cd) */
    public static RechenEinheit ofDimension(PhysicalDimension d) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i < 7; i++) if (d.getExponent(i) != 0) m.put(PhysicalDimension.BASIS[i], d.getExponent(i));
        return new RechenEinheit(m);
    }

    /** Faktor zur Umrechnung in SI: wertSI = wert * faktor */
    public double getFaktor() { return faktor; }

    public PhysicalDimension getDimension() { return dimension; }

    public RechenEinheit mul(RechenEinheit o) {
        Map<String, Integer> m = new LinkedHashMap<>(teile);
        for (Map.Entry<String, Integer> t : o.teile.entrySet()) {
            int e = m.getOrDefault(t.getKey(), 0) + t.getValue();
            if (e == 0) m.remove(t.getKey()); else m.put(t.getKey(), e);
        }
        return new RechenEinheit(m);
    }

    public RechenEinheit div(RechenEinheit o) { return mul(o.pow(-1)); }

    public RechenEinheit pow(int n) {
        Map<String, Integer> m = new LinkedHashMap<>();
        if (n != 0) for (Map.Entry<String, Integer> t : teile.entrySet()) m.put(t.getKey(), t.getValue() * n);
        return new RechenEinheit(m);
    }

    /** dimensionslos und Faktor 1 */
    public boolean isEins() {
        return dimension.isEins() && Math.abs(faktor - 1) < 1e-12;
    }

    public boolean sameDimension(RechenEinheit o) {
        return o != null && dimension.equals(o.dimension);
    }

    /**
     * Kohärente SI-Einheit dieser Dimension: eine SI-Einheit mit eigenem Namen (W, V, Ω, Hz, ...) oder ein Produkt der
     * Basiseinheiten (m/s^2); {@link Einheit#EINS} wenn dimensionslos.
     */
    public Einheit getOptEinheit() {
        if (dimension.isEins()) return Einheit.EINS;
        for (String n : EinheitenParser.SI_NAMEN)
            if (EinheitenParser.lookup(n).dim().equals(dimension)) return new Einheit(symbol(n));
        // mit kg oder A: benannte Einheit mal einer Basiseinheit, z.B. V/m, W/m^2, Ω*m, N*s
        if (dimension.getExponent(1) != 0 || dimension.getExponent(3) != 0)
            for (int i = 7; i < EinheitenParser.SI_NAMEN.length; i++)
                for (String b : new String[]{"m", "m^2", "s", "K", "A"})
                    for (int e : new int[]{-1, 1}) {
                        RechenEinheit r = symbol(EinheitenParser.SI_NAMEN[i]).mul(parse(b).pow(e));
                        if (r.dimension.equals(dimension)) return new Einheit(r);
                    }
        return new Einheit(ofDimension(dimension));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RechenEinheit r)) return false;
        return dimension.equals(r.dimension) && Math.abs(faktor - r.faktor) <= 1e-12 * Math.max(Math.abs(faktor), Math.abs(r.faktor));
    }

    @Override
    public int hashCode() { return dimension.hashCode(); }

    /** Text der Einheit, den {@link #parse(String)} wieder liest: "kV", "m/s^2", "W/(m*K)", "1/s", "" für EINS */
    @JsonValue
    @Override
    public String toString() {
        StringBuilder z = new StringBuilder(), n = new StringBuilder();
        int nn = 0;
        for (Map.Entry<String, Integer> t : teile.entrySet()) {
            int e = t.getValue();
            StringBuilder sb = e > 0 ? z : n;
            if (e < 0) nn++;
            if (sb.length() > 0) sb.append('*');
            sb.append(t.getKey());
            if (Math.abs(e) != 1) sb.append('^').append(Math.abs(e));
        }
        if (n.length() == 0) return z.toString();
        if (z.length() == 0) z.append('1');
        return z + "/" + (nn > 1 ? "(" + n + ")" : n.toString());
    }
}
