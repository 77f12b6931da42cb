package at.letto.math.einheiten;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Einheitentabelle und Parser für Einheitenausdrücke.
 * <p>
 * Syntax: Einheitensymbole (optional mit SI-Präfix f p n µ/μ/u m c d k M G T), verbunden mit {@code *}, {@code ·},
 * Leerzeichen (Produkt) und {@code /} (Quotient), ganzzahlige Potenzen mit {@code ^} ({@code m^2}, {@code s^-1},
 * {@code s^(-2)}, auch {@code ²} {@code ³}), Klammern ({@code W/(m*K)}) und die Zahl {@code 1} ({@code 1/s}).
 * Beispiele: {@code kV}, {@code m/s^2}, {@code kWh}, {@code V/m}, {@code kg*m^2}, {@code kOhm}, {@code kΩ}, {@code °}.
 * Unbekannte Einheiten oder falsche Syntax werfen eine {@link IllegalArgumentException}.
 */
public final class EinheitenParser {

    private EinheitenParser() {}

    /** Eintrag der Einheitentabelle: SI-Faktor, Dimension, ob SI-Präfixe erlaubt sind */
    record Eintrag(double faktor, PhysicalDimension dim, boolean praefix) {}

    private static final Map<String, Eintrag> TABELLE = new HashMap<>();
    private static final Map<String, Double> PRAEFIXE = new LinkedHashMap<>();

    /** kohärente SI-Einheiten mit eigenem Namen, in der Reihenfolge der Bevorzugung für {@link RechenEinheit#getOptEinheit()} */
    static final String[] SI_NAMEN = {"m", "kg", "s", "A", "K", "mol", "cd", "W", "V", "Ω", "J", "N", "S", "F", "H",
            "Hz", "C", "Pa", "T", "Wb"};

    private static void def(String namen, double faktor, PhysicalDimension dim, boolean praefix) {
        for (String n : namen.split(" ")) TABELLE.put(n, new Eintrag(faktor, dim, praefix));
    }

    private static PhysicalDimension d(int m, int kg, int s, int a) { return PhysicalDimension.of(m, kg, s, a, 0, 0, 0); }

    static {
        String[] p = {"f", "p", "n", "µ", "μ", "u", "m", "c", "d", "k", "M", "G", "T"};
        double[] f = {1e-15, 1e-12, 1e-9, 1e-6, 1e-6, 1e-6, 1e-3, 1e-2, 1e-1, 1e3, 1e6, 1e9, 1e12};
        for (int i = 0; i < p.length; i++) PRAEFIXE.put(p[i], f[i]);
        PhysicalDimension eins = PhysicalDimension.EINS;
        def("m", 1, d(1, 0, 0, 0), true);
        def("g", 1e-3, d(0, 1, 0, 0), true);
        def("s", 1, d(0, 0, 1, 0), true);
        def("A", 1, d(0, 0, 0, 1), true);
        def("K", 1, PhysicalDimension.of(0, 0, 0, 0, 1, 0, 0), true);
        def("mol", 1, PhysicalDimension.of(0, 0, 0, 0, 0, 1, 0), true);
        def("cd lm", 1, PhysicalDimension.of(0, 0, 0, 0, 0, 0, 1), true);
        def("lx", 1, PhysicalDimension.of(-2, 0, 0, 0, 0, 0, 1), true);
        def("N", 1, d(1, 1, -2, 0), true);
        def("J", 1, d(2, 1, -2, 0), true);
        def("W VA var", 1, d(2, 1, -3, 0), true);
        def("V", 1, d(2, 1, -3, -1), true);
        def("Ω Ohm", 1, d(2, 1, -3, -2), true);
        def("S", 1, d(-2, -1, 3, 2), true);
        def("F", 1, d(-2, -1, 4, 2), true);
        def("H", 1, d(2, 1, -2, -2), true);
        def("Hz", 1, d(0, 0, -1, 0), true);
        def("C As", 1, d(0, 0, 1, 1), true);
        def("Ah", 3600, d(0, 0, 1, 1), true);
        def("Pa", 1, d(-1, 1, -2, 0), true);
        def("bar", 1e5, d(-1, 1, -2, 0), true);
        def("T", 1, d(0, 1, -2, -1), true);
        def("Wb", 1, d(2, 1, -2, -1), true);
        def("eV", 1.602176634e-19, d(2, 1, -2, 0), true);
        def("Wh", 3600, d(2, 1, -2, 0), true);
        def("l L", 1e-3, d(3, 0, 0, 0), true);
        def("min", 60, d(0, 0, 1, 0), false);
        def("h", 3600, d(0, 0, 1, 0), false);
        def("rad", 1, eins, true);
        def("°", Math.PI / 180, eins, false);
        def("%", 0.01, eins, false);
    }

    /** Tabelleneintrag eines (eventuell mit Präfix versehenen) Einheitensymbols oder null wenn unbekannt */
    static Eintrag lookup(String symbol) {
        Eintrag e = TABELLE.get(symbol);
        if (e != null) return e;
        for (Map.Entry<String, Double> p : PRAEFIXE.entrySet()) {
            if (symbol.length() > p.getKey().length() && symbol.startsWith(p.getKey())) {
                Eintrag b = TABELLE.get(symbol.substring(p.getKey().length()));
                if (b != null && b.praefix) return new Eintrag(p.getValue() * b.faktor, b.dim, false);
            }
        }
        return null;
    }

    /** true wenn das Zeichen Teil eines Einheitensymbols sein kann */
    public static boolean isSymbolChar(char c) {
        return Character.isLetter(c) || c == '°' || c == '%';
    }

    /**
     * Parst einen Einheitenausdruck in eine Einheit
     * @param text Einheitenausdruck, z.B. "kV", "m/s^2"
     * @return die Einheit, {@link Einheit#EINS} für einen leeren Text oder "1"
     * @throws IllegalArgumentException bei unbekannter Einheit oder falscher Syntax
     */
    public static Einheit parseSIEinheit(String text) {
        return new Einheit(parse(text));
    }

    /** Parst einen Einheitenausdruck in eine RechenEinheit (siehe Klassenkommentar) */
    static RechenEinheit parse(String text) {
        if (text == null) throw new IllegalArgumentException("Einheit fehlt");
        Leser l = new Leser(text.trim());
        if (l.s.isEmpty()) return RechenEinheit.EINS;
        RechenEinheit r = l.produkt();
        if (l.pos < l.s.length()) throw l.fehler();
        return r;
    }

    /** rekursiver Abstiegsparser */
    private static final class Leser {
        final String s;
        int pos;

        Leser(String s) { this.s = s; }

        IllegalArgumentException fehler() {
            return new IllegalArgumentException("Ungültige Einheit '" + s + "' an Position " + pos);
        }

        char peek() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        RechenEinheit produkt() {
            RechenEinheit r = potenz();
            while (true) {
                char c = peek();
                if (c == '*' || c == '·') { pos++; r = r.mul(potenz()); }
                else if (c == '/') { pos++; r = r.div(potenz()); }
                else if (c == '(' || c == '1' || (c != 0 && isSymbolChar(c))) r = r.mul(potenz());
                else return r;
            }
        }

        RechenEinheit potenz() {
            RechenEinheit r = faktor();
            char c = peek();
            if (c == '²' || c == '³') { pos++; return r.pow(c == '²' ? 2 : 3); }
            if (c != '^') return r;
            pos++;
            boolean klammer = peek() == '(';
            if (klammer) pos++;
            peek();
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            String zahl = s.substring(start, pos);
            if (zahl.isEmpty() || zahl.equals("-") || zahl.equals("+")) throw fehler();
            if (klammer) { if (peek() != ')') throw fehler(); pos++; }
            return r.pow(Integer.parseInt(zahl));
        }

        RechenEinheit faktor() {
            char c = peek();
            if (c == '(') {
                pos++;
                RechenEinheit r = produkt();
                if (peek() != ')') throw fehler();
                pos++;
                return r;
            }
            if (c == '1') {
                pos++;
                if (pos < s.length() && Character.isDigit(s.charAt(pos))) throw fehler();
                return RechenEinheit.EINS;
            }
            int start = pos;
            while (pos < s.length() && isSymbolChar(s.charAt(pos))) pos++;
            if (start == pos) throw fehler();
            String sym = s.substring(start, pos);
            if (lookup(sym) == null) throw new IllegalArgumentException("Unbekannte Einheit '" + sym + "' in '" + s + "'");
            return RechenEinheit.symbol(sym);
        }
    }
}
