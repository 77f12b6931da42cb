/*
 * Keeps an insertion-ordered table from names to CalcErgebnis values and converts it to and from a
 * text form and a DTO used for JSON. The String constructor splits the text at top-level
 * semicolons with split, finds the name end with indexTop and parses each value with ParserCache;
 * buildString writes the reverse form from each value's toString. put with a null value removes
 * the name, so no stored value is null, which buildString, optimize and toVarHashDto rely on when
 * they call methods on every value. The copying helpers go through put and keep that rule.
 */
package at.letto.math;

import at.letto.math.calculate.*;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.ZielEinheit;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.*;

/**
 * Geordnete Tabelle Name -> Ergebnis.
 * buildString() liefert "name=wert;name=wert" (Werte in Parser-Textform), VarHash(String) liest das ohne Auswertung zurück.
 * JSON über VarHashDto.
 */
public class VarHash {
    /**
     * LinkedHashMap keeps the first insertion position; putting an existing name again replaces
     * the value but does not move it to the end.
     */
    private final LinkedHashMap<String, CalcErgebnis> vars = new LinkedHashMap<>();

    public VarHash() {}

    /** liest die Form von buildString(); Trenner = oder :, Einträge durch ; auf oberster Ebene getrennt */
    public VarHash(String s) {
        if (s == null) return;
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NONE);
        for (String teil : split(s, ';')) {
            if (teil.isBlank()) continue;
            // indexTop takes the first = or :, so "a=b=c" gives name "a" and value "b=c"; a part
            // with no separator, or with a quote or bracket before it, is dropped.
            int i = indexTop(teil);
            if (i < 0) continue;
            String name = teil.substring(0, i).trim(), wert = teil.substring(i + 1).trim();
            // An empty value is stored as an empty CalcString without parsing, so "x=" keeps x
            // with text "".
            put(name, wert.isEmpty() ? new CalcString("") : ParserCache.getCache().calculate(wert, null, cp));
        }
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public VarHash(VarHashDto dto) {
        if (dto == null || dto.getVars() == null) return;
        // Each DTO entry is converted on its own; a null result goes through put and leaves the
        // name out.
        for (Map.Entry<String, CalcErgebnisDto> e : dto.getVars().entrySet()) put(e.getKey(), CalcErgebnis.parse(e.getValue()));
    }

    /** teilt an sep außerhalb von Klammern und Anführungszeichen */
    private static List<String> split(String s, char sep) {
        List<String> r = new ArrayList<>();
        int tiefe = 0, start = 0;
        boolean text = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A quote switches text mode unless a backslash comes right before it; inside text,
            // brackets and separators are ignored. Example: "a=f(1;2);b=\"x;y\"" splits into
            // "a=f(1;2)" and "b=\"x;y\"".
            if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) text = !text;
            else if (!text && "([{".indexOf(c) >= 0) tiefe++;
            else if (!text && ")]}".indexOf(c) >= 0) tiefe--;
            else if (!text && tiefe == 0 && c == sep) { r.add(s.substring(start, i)); start = i + 1; }
        }
        // The rest after the last separator is always added, so empty input or a trailing ';'
        // yields an empty part, which the constructor skips as blank.
        r.add(s.substring(start));
        return r;
    }

    private static int indexTop(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' || c == ':') return i;
            // Stopping at the first quote, '(' or '[' means a separator inside a string or call
            // never ends the name; "f(x)=1" therefore returns -1 and the entry is skipped.
            if (c == '"' || c == '(' || c == '[') return -1;
        }
        return -1;
    }

    public CalcErgebnis getErgebnis(String name) { return vars.get(name); }
    public CalcErgebnis get(String name) { return vars.get(name); }

    /** setzt einen Wert; null entfernt den Namen */
    public void put(String name, CalcErgebnis wert) {
        if (name == null) return;
        if (wert == null) { vars.remove(name); return; }
        vars.put(name, wert);
    }

    /** speichert einen Text als CalcString */
    public void put(String name, String text) { put(name, new CalcString(text)); }

    /** kopiert einen Eintrag aus src */
    public void putGet(VarHash src, String name) {
        // Without the containsKey check a missing name would put null and so remove the name from
        // this table.
        if (src != null && src.containsKey(name)) put(name, src.get(name));
    }

    /** put(name, value.insertVars(vars, cp)) */
    public void putInsertVars(String name, CalcErgebnis value, VarHash vars, CalcParams cp) {
        put(name, value == null ? null : value.insertVars(vars, cp));
    }

    /** übernimmt alle Einträge von src; vorhandene Namen werden überschrieben */
    public void addHashtableCalcErgebnis(VarHash src) {
        if (src == null || src == this) return;
        // Names already here keep their position and only get the new value.
        for (String k : src.keySet()) putGet(src, k);
    }

    /** Zieleinheit der Variablen: keine Variable bekommt eine eigene Zieleinheit, daher immer null */
    public ZielEinheit getZielEinheit(String name) { return null; }

    /** Kopie der Namen in Einfügereihenfolge */
    public Set<String> keySet() { return new LinkedHashSet<>(vars.keySet()); }
    /**
     * keySet returns a copy, so callers may put into this table while iterating it, as
     * UnitDefinitions.replaceUnit does.
     */
    public Iterable<String> keyset() { return keySet(); }
    public boolean containsKey(String name) { return vars.containsKey(name); }
    public int size() { return vars.size(); }
    /**
     * This is the live map; writes through it bypass the null rule of put.
     */
    public Map<String, CalcErgebnis> getVars() { return vars; }

    public String getString(String name) { CalcErgebnis e = vars.get(name); return e == null ? null : e.toString(); }
    public String getTex(String name) { CalcErgebnis e = vars.get(name); return e == null ? null : e.toTex(); }

    /** "name=wert;name=wert" in Einfügereihenfolge */
    public String buildString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, CalcErgebnis> e : vars.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            // A round trip through the String constructor only works where toString yields text
            // the parser reads back.
            sb.append(e.getKey()).append('=').append(e.getValue().toString());
        }
        return sb.toString();
    }

    /** neue VarHash, jeder Wert mit optimize(cp) */
    public VarHash optimize(CalcParams cp) {
        VarHash h = new VarHash();
        // Builds a new table; the values in this table stay as they are.
        for (String k : keySet()) h.put(k, vars.get(k).optimize(cp));
        return h;
    }

    public VarHashDto toVarHashDto(boolean json) {
        VarHashDto d = new VarHashDto();
        vars.forEach((k, v) -> d.getVars().put(k, v.toCalcErgebnisDto(json)));
        return d;
    }

    @JsonValue
    public VarHashDto toVarHashDto() { return toVarHashDto(true); }

    @Override public String toString() { return buildString(); }
    /**
     * LinkedHashMap equality ignores order, so two tables with equal entries in different order
     * are equal even though their buildString differs.
     */
    @Override public boolean equals(Object o) { return o instanceof VarHash h && h.vars.equals(vars); }
    @Override public int hashCode() { return vars.hashCode(); }
}
