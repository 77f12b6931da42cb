package at.letto.math.einheiten;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.params.CalcParams;
import at.letto.tools.enums.Score;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.*;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Ziel-Einheit: erwartete Einheit bzw. erwartetes Format einer Antwort, gelesen aus dem Einheiten-Feld der Antwort.
 * <p>
 * Syntax der Definition (Teile durch Beistriche getrennt, Leerzeichen rund um die Teile werden ignoriert):
 * <ul>
 *   <li>{@code ""} – keine Vorgabe: Mode NORMAL, keine Einheit</li>
 *   <li>führendes {@code =} – Force-Mode FORCE: genau diese Einheit bzw. Text-Vergleich mit Groß/Kleinschreibung
 *       ({@code "="} allein, {@code "=kW"})</li>
 *   <li>eine Einheit ({@code kW}, {@code m/s^2}, {@code kOhm}, {@code 1}; Syntax siehe {@link EinheitenParser}) –
 *       Mode EINHEIT, Force-Mode EINHEIT (Ausgabe in dieser Einheit)</li>
 *   <li>{@code dim} – Force-Mode DIMENSION: jede Einheit derselben Dimension</li>
 *   <li>ein Name von {@link COMPLEXMODE} ({@code standard pol poldeg kart karti kartj}) – komplexe Darstellung</li>
 *   <li>ein Mode in Kleinbuchstaben ({@code long hex bin ip date time datetime color deg float rational boolsch
 *       function laplace omega frequenz normal einheit}) oder {@code symbolic} (= SYMBOL); die symbolischen Modes
 *       dürfen in Klammern die Variablen nennen, die symbolisch bleiben ({@code symbolic(R,I)}); ohne Klammer bleiben
 *       bei laplace {@code s}, bei omega {@code w}, bei frequenz {@code f} und bei function {@code x} symbolisch</li>
 *   <li>{@code eng}, {@code sci} – PRINTMODE ENGINEERING bzw. SCIENTIFIC</li>
 *   <li>{@code polynom}, {@code faktor} – POLYNOMMODE pnPOLYNOM bzw. pnFAKTOR</li>
 *   <li>{@code prec=N} – N gültige Stellen, {@code dec=N} – N Nachkommastellen</li>
 *   <li>{@code calc} – die Eingabe darf ein Rechenausdruck sein</li>
 *   <li>{@code muster:REGEX} – Suchmuster (muss der letzte Teil sein, reicht bis zum Ende und darf Beistriche
 *       enthalten): der Text des Ergebnisses ohne Leerzeichen muss ganz dem regulären Ausdruck entsprechen</li>
 * </ul>
 * Beispiele: {@code kW}, {@code =kW}, {@code V,pol}, {@code symbolic}, {@code laplace}, {@code hex}, {@code mA,prec=3}.
 * Eine unbekannte Einheit oder ein unbekanntes Schlüsselwort wirft eine {@link IllegalArgumentException}.
 * {@link #toString()} liefert die normierte Definition.
 */
@Getter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class ZielEinheit {

    /** Optimierungsmodus einer Berechnung */
    public enum OPTMODE { NONE, NUMERIC, FULL, SYMBOLIC, MAXIMA }

    /** Art des erwarteten Ergebnisses */
    public enum MODE {
        NORMAL, EINHEIT, RATIONAL, SYMBOL, FUNCTION, LAPLACE, OMEGA, FREQUENZ, BOOLSCH, LONG, FLOAT, IP, HEX, BIN,
        COLOR, DEG, DATE, DATETIME, TIME;

        /** true für die symbolischen Modes */
        public boolean symbolic() {
            return this == SYMBOL || this == FUNCTION || this == LAPLACE || this == OMEGA || this == FREQUENZ;
        }
    }

    /** NONE: keine Einheit, EINHEIT: Ausgabe in der Einheit, DIMENSION: jede Einheit gleicher Dimension, FORCE: genau diese Einheit/Text */
    public enum FORCEMODE { NONE, EINHEIT, DIMENSION, FORCE }

    /** Darstellung komplexer Zahlen */
    public enum COMPLEXMODE { standard, pol, poldeg, kart, karti, kartj }

    /** Darstellung von Polynomen */
    public enum POLYNOMMODE { pnNORMAL, pnPOLYNOM, pnFAKTOR }

    /** Zahlendarstellung */
    public enum PRINTMODE { NORMAL, ENGINEERING, SCIENTIFIC }

    /** Beschreibung des Eingabefeldes für das Frontend */
    @Data
    @NoArgsConstructor
    public static class InputMode {
        /** Eingabe als mathematischer Ausdruck */
        private boolean math;
    }

    private Einheit einheit;
    @Setter private String formelzeichen;
    private MODE mode = MODE.NORMAL;
    @Setter private FORCEMODE force = FORCEMODE.NONE;
    @Setter private COMPLEXMODE complexMode = COMPLEXMODE.standard;
    @Setter private PRINTMODE printmode = PRINTMODE.NORMAL;
    @Setter private POLYNOMMODE polynommode = POLYNOMMODE.pnNORMAL;
    @Setter private boolean calc;
    private PrintPrecision printPrec = new PrintPrecision();
    private String suchmuster;
    /** Variablen, die in symbolischen Modes nicht eingesetzt werden */
    private List<String> symbolVars = new ArrayList<>();

    /**
     * Ziel-Einheit aus der Definition (Syntax siehe Klassenkommentar)
     * @throws IllegalArgumentException bei unbekannter Einheit oder unbekanntem Schlüsselwort
     */
    public ZielEinheit(String def) {
        parseDefinition(def == null ? "" : def.trim());
    }

    /** die Datensatz-Definitionen werden nicht benötigt (siehe {@link #addDatasets(List)}) */
    public ZielEinheit(String def, List<LettoDatasetDefinition> datasets) {
        this(def);
    }

    private void parseDefinition(String def) {
        if (def.startsWith("=")) { force = FORCEMODE.FORCE; def = def.substring(1); }
        int m = def.indexOf("muster:");
        if (m >= 0 && def.substring(0, m).trim().matches("|.*,")) {
            suchmuster = def.substring(m + 7);
            def = def.substring(0, m);
        }
        for (String teil : splitTopLevel(def)) {
            String p = teil.trim();
            if (p.isEmpty()) continue;
            if (keyword(p)) continue;
            einheit = EinheitenParser.parseSIEinheit(p);
        }
        setEinheit(einheit);
    }

    /** wertet ein Schlüsselwort aus, false wenn p kein Schlüsselwort ist */
    private boolean keyword(String p) {
        for (COMPLEXMODE c : COMPLEXMODE.values()) if (c.name().equals(p)) { complexMode = c; return true; }
        String name = p, args = null;
        int k = p.indexOf('(');
        if (k > 0 && p.endsWith(")")) { name = p.substring(0, k).trim(); args = p.substring(k + 1, p.length() - 1); }
        MODE md = name.equals("symbolic") ? MODE.SYMBOL : null;
        for (MODE x : MODE.values()) if (x.name().toLowerCase().equals(name)) md = x;
        if (md != null) {
            if (args != null && !md.symbolic()) throw new IllegalArgumentException("Mode " + name + " hat keine Parameter");
            mode = md;
            if (args != null) for (String v : args.split(",")) if (!v.isBlank()) symbolVars.add(v.trim());
            return true;
        }
        if (args != null) return false;
        switch (p) {
            case "dim": if (force != FORCEMODE.FORCE) force = FORCEMODE.DIMENSION; return true;
            case "eng": printmode = PRINTMODE.ENGINEERING; return true;
            case "sci": printmode = PRINTMODE.SCIENTIFIC; return true;
            case "polynom": polynommode = POLYNOMMODE.pnPOLYNOM; return true;
            case "faktor": polynommode = POLYNOMMODE.pnFAKTOR; return true;
            case "calc": calc = true; return true;
            default:
        }
        if (p.matches("(prec|dec)=\\d+")) {
            printPrec = new PrintPrecision(p.startsWith("prec") ? PrintPrecision.PRECISIONMODE.SIGNIFICANT
                    : PrintPrecision.PRECISIONMODE.DECIMALS, Integer.parseInt(p.substring(p.indexOf('=') + 1)));
            return true;
        }
        return false;
    }

    /** trennt an Beistrichen außerhalb von Klammern */
    private static List<String> splitTopLevel(String s) {
        List<String> r = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { r.add(s.substring(start, i)); start = i + 1; }
        }
        r.add(s.substring(start));
        return r;
    }

    /** setzt die Einheit; ein Ziel im Mode NORMAL wird dadurch ein Ziel im Mode EINHEIT */
    public void setEinheit(Einheit einheit) {
        this.einheit = einheit;
        if (einheit != null && mode == MODE.NORMAL) mode = MODE.EINHEIT;
        if (einheit != null && force == FORCEMODE.NONE) force = FORCEMODE.EINHEIT;
    }

    /** Text der Einheit, "" wenn keine Einheit festgelegt ist */
    public String getEinheitString() {
        return einheit == null ? "" : einheit.toString();
    }

    public boolean isForcemodeForce() { return force == FORCEMODE.FORCE; }

    public void setPrintPrec(PrintPrecision printPrec) {
        this.printPrec = printPrec == null ? new PrintPrecision() : printPrec;
    }

    /** Optimierungsmodus für die Berechnung der Lösung */
    public OPTMODE calcOptmodeLoesung() {
        if (mode.symbolic() || isSuchMuster()) return OPTMODE.SYMBOLIC;
        if (mode == MODE.RATIONAL) return OPTMODE.FULL;
        return OPTMODE.NUMERIC;
    }

    /** Variablen, die bei der Berechnung symbolisch bleiben */
    private Set<String> symbolischeVariablen() {
        Set<String> s = new HashSet<>(symbolVars);
        if (symbolVars.isEmpty()) switch (mode) {
            case LAPLACE: s.add("s"); break;
            case OMEGA: s.add("w"); break;
            case FREQUENZ: s.add("f"); break;
            case FUNCTION: s.add("x"); break;
            default:
        }
        return s;
    }

    /**
     * Variablen des Datensatzes, die zur Berechnung der Lösung eingesetzt werden
     * @param ds Variablen des Datensatzes
     * @return neue, veränderbare VarHash: Kopie von ds ohne die Variablen, die symbolisch bleiben
     */
    public VarHash getVars(VarHash ds) {
        VarHash vars = new VarHash();
        if (ds == null) return vars;
        Set<String> sym = symbolischeVariablen();
        for (String key : ds.keySet()) if (!sym.contains(key)) vars.putGet(ds, key);
        return vars;
    }

    public boolean isSuchMuster() {
        return suchmuster != null && !suchmuster.isEmpty();
    }

    /** true wenn der Text (ohne Leerzeichen) dem Suchmuster entspricht; ohne Suchmuster immer true */
    public boolean testSchuelereingabeSuchmuster(String text) {
        if (!isSuchMuster()) return true;
        if (text == null) return false;
        String t = text.replaceAll("\\s", "");
        try {
            return Pattern.compile(suchmuster.trim()).matcher(t).matches();
        } catch (PatternSyntaxException e) {
            return t.equals(suchmuster.replaceAll("\\s", ""));
        }
    }

    /** Text des Suchmusters für Fehlermeldungen */
    public String calcSuchmuster() {
        return isSuchMuster() ? suchmuster : "";
    }

    /** Datensatz-Definitionen der Frage: werden nicht gebraucht, Einheit und Ausgabe hängen nur von der Definition ab */
    public void addDatasets(List<LettoDatasetDefinition> datasets) {
    }

    /**
     * Prüft, ob die Einheit eines berechneten Ergebnisses zur Ziel-Einheit passt
     * @return FALSCH mit Meldung, wenn die Dimension nicht passt, sonst OK
     */
    public CalcSymbol.EinheitsCheck checkEinheit(CalcErgebnis erg, CalcParams cp) {
        if (einheit == null || erg == null || erg instanceof CalcError || mode != MODE.EINHEIT)
            return new CalcSymbol.EinheitsCheck(Score.OK, "");
        RechenEinheit re = erg.rechenEinheit();
        if (re == null) re = RechenEinheit.EINS;
        RechenEinheit ziel = einheit.getRechenEinheit();
        if (!re.sameDimension(ziel)) {
            String eh = re.getDimension().isEins() ? "keine Einheit" : "die Einheit " + re;
            return new CalcSymbol.EinheitsCheck(Score.FALSCH, "Das Ergebnis " + erg + " hat " + eh
                    + " mit der Dimension " + re.getDimension() + ", die Ziel-Einheit " + ziel
                    + " hat die Dimension " + ziel.getDimension() + "!");
        }
        return new CalcSymbol.EinheitsCheck(Score.OK, "");
    }

    /** Beschreibung des Eingabefeldes: mathematische Eingabe bei symbolischen Modes */
    public InputMode getInputmode() {
        InputMode im = new InputMode();
        im.setMath(mode.symbolic());
        return im;
    }

    /** normierte Definition (wird von {@link #ZielEinheit(String)} wieder gleich gelesen) */
    @Override
    public String toString() {
        List<String> t = new ArrayList<>();
        if (einheit != null) t.add(einheit.toString().isEmpty() ? "1" : einheit.toString());
        if (mode != MODE.NORMAL && mode != MODE.EINHEIT)
            t.add((mode == MODE.SYMBOL ? "symbolic" : mode.name().toLowerCase())
                    + (symbolVars.isEmpty() ? "" : "(" + String.join(",", symbolVars) + ")"));
        if (force == FORCEMODE.DIMENSION) t.add("dim");
        if (complexMode != COMPLEXMODE.standard) t.add(complexMode.name());
        if (printmode != PRINTMODE.NORMAL) t.add(printmode == PRINTMODE.ENGINEERING ? "eng" : "sci");
        if (polynommode != POLYNOMMODE.pnNORMAL) t.add(polynommode == POLYNOMMODE.pnPOLYNOM ? "polynom" : "faktor");
        if (printPrec.mode == PrintPrecision.PRECISIONMODE.SIGNIFICANT) t.add("prec=" + printPrec.digits);
        if (printPrec.mode == PrintPrecision.PRECISIONMODE.DECIMALS) t.add("dec=" + printPrec.digits);
        if (calc) t.add("calc");
        if (isSuchMuster()) t.add("muster:" + suchmuster);
        return (force == FORCEMODE.FORCE ? "=" : "") + String.join(",", t);
    }
}
