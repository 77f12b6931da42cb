package at.letto.math;

import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.Calculate;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.RechenEinheit;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hilfsfunktionen für Maxima: Einheiten und physikalische Konstante werden im Maxima-Text durch Platzhalter ersetzt,
 * die in Maxima symbolisch bleiben und nach der Berechnung mit insertVars wieder eingesetzt werden.
 * Eine Einheit wird wie beim Parser nur direkt nach einer Zahl erkannt (10 kV, 2mA, 5 m/s^2):
 * {@code 100 kOhm} wird zu {@code 100*EH_kOhm}, {@code 5 m/s^2} zu {@code 5*(EH_m/EH_s^2)}, die Konstante
 * {@code c0} zu {@code K_c0}. Strings, Kommentare und zugewiesene Variable bleiben unverändert.
 */
public class MaximaTools {

    private static final Pattern ZUWEISUNG = Pattern.compile("(?<![A-Za-z0-9_%])([A-Za-z_%][A-Za-z0-9_]*)\\s*:(?!=)");
    private static final Pattern EH_NAME = Pattern.compile("[\\p{L}°%]+");

    /**
     * Ersetzt Einheiten und Konstante durch Platzhalter
     * @param maximaText   Maxima-Text
     * @param placeholders sammelt Platzhalter -> Wert (Einheit mit Wert 1 bzw. Wert der Konstante)
     * @return der geänderte Maxima-Text
     */
    public static String maximaReplaceEinheitenUndKonstante(String maximaText, VarHash placeholders) {
        if (maximaText == null || maximaText.isEmpty()) return maximaText;
        Set<String> zugewiesen = new HashSet<>();
        Matcher m = ZUWEISUNG.matcher(maximaText);
        while (m.find()) zugewiesen.add(m.group(1));
        VarHash konstante = Calculate.getConstants(Calculate.CONST.PHYSIC);
        String s = maximaText;
        StringBuilder sb = new StringBuilder();
        int n = s.length(), i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            if (c == '"') {
                i++;
                while (i < n && s.charAt(i) != '"') i += s.charAt(i) == '\\' ? 2 : 1;
                i = Math.min(n, i + 1);
                sb.append(s, st, i);
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
                sb.append(s, st, i);
            } else if (Character.isLetter(c) || c == '_' || c == '%') {
                i++;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                String name = s.substring(st, i);
                CalcErgebnis k = konstante.get(name);
                int j = i;
                while (j < n && s.charAt(j) == ' ') j++;
                boolean funktion = j < n && s.charAt(j) == '(';
                if (k instanceof CalcPhysical && !zugewiesen.contains(name) && !funktion) {
                    placeholders.put("K_" + name, k);
                    sb.append("K_").append(name);
                } else sb.append(name);
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                i = zahlEnde(s, i);
                sb.append(s, st, i);
                int[] eh = einheit(s, i);
                if (eh != null) {
                    sb.append("*(").append(platzhalter(s.substring(eh[0], eh[1]), placeholders)).append(')');
                    i = eh[1];
                }
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** Ende einer Zahl ab Position i */
    private static int zahlEnde(String s, int i) {
        int n = s.length();
        while (i < n && Character.isDigit(s.charAt(i))) i++;
        if (i < n && s.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(s.charAt(i))) i++;
        }
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E' || s.charAt(i) == 'b')) {
            int p = i + 1;
            if (p < n && (s.charAt(p) == '+' || s.charAt(p) == '-')) p++;
            if (p < n && Character.isDigit(s.charAt(p))) {
                i = p;
                while (i < n && Character.isDigit(s.charAt(i))) i++;
            }
        }
        return i;
    }

    private static char at(String s, int i) {
        return i < s.length() ? s.charAt(i) : '\0';
    }

    /**
     * Sucht eine Einheit direkt nach einer Zahl (gleiche Regeln wie der Parser): Namen, verbunden mit * und /,
     * Exponenten ^n, Klammern, führendes 1/
     * @return {Anfang, Ende} der Einheit oder null
     */
    private static int[] einheit(String s, int i) {
        while (at(s, i) == ' ') i++;
        int start = i, tiefe = 0, ende = -1;
        boolean name = true;
        while (i < s.length()) {
            char c = at(s, i);
            if (name) {
                if (c == '(') { tiefe++; i++; continue; }
                if (c == '1' && i == start && at(s, i + 1) == '/') { i++; name = false; continue; }
                if (!EinheitenParser.isSymbolChar(c)) break;
                int a = i;
                while (EinheitenParser.isSymbolChar(at(s, i))) i++;
                if (Character.isDigit(at(s, i)) || at(s, i) == '_' || at(s, i) == '('
                        || !RechenEinheit.isEinheitName(s.substring(a, i))) break;
                if (at(s, i) == '^') {
                    int p = i + 1;
                    boolean kl = at(s, p) == '(';
                    if (kl) p++;
                    if (at(s, p) == '-') p++;
                    if (!Character.isDigit(at(s, p))) break;
                    while (Character.isDigit(at(s, p))) p++;
                    if (kl) { if (at(s, p) != ')') break; p++; }
                    i = p;
                }
                while (at(s, i) == ')' && tiefe > 0) { tiefe--; i++; }
                if (tiefe == 0) {
                    try {
                        RechenEinheit.parse(s.substring(start, i));
                        ende = i;
                    } catch (RuntimeException ignored) { }
                }
                name = false;
            } else if ((c == '*' || c == '/') && (EinheitenParser.isSymbolChar(at(s, i + 1)) || at(s, i + 1) == '(')) {
                i++;
                name = true;
            } else break;
        }
        return ende < 0 ? null : new int[]{start, ende};
    }

    /** ersetzt jedes Einheitensymbol durch seinen Platzhalter und merkt sich dessen Wert */
    private static String platzhalter(String einheit, VarHash placeholders) {
        Matcher m = EH_NAME.matcher(einheit);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String sym = m.group();
            String ph = "EH_" + sym.replace("Ω", "Ohm").replace("µ", "u").replace("μ", "u")
                    .replace("°", "deg").replace("%", "Proz");
            if (!placeholders.containsKey(ph)) placeholders.put(ph, new CalcDoubleEinheit(1, RechenEinheit.parse(sym)));
            m.appendReplacement(sb, Matcher.quoteReplacement(ph));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
