package at.letto.math;

import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Einheiten der Variablen eines Maxima-Feldes.
 * <p>
 * Eine Variable erhält ihre Einheit durch einen Kommentar im Maxima-Feld: {@code /* einheit NAME EINHEIT *}{@code /}
 * (oder {@code unit} statt {@code einheit}), z.B. {@code /* einheit P kW *}{@code /}. Die mit {@link #addUnits(VarHash)}
 * übergebenen Variablen (Datensätze, Platzhalter der Einheiten) werden beim Ersetzen in noch nicht ausgewertete
 * Ausdrücke eingesetzt.
 */
public class UnitDefinitions {

    private static final Pattern DEKLARATION =
            Pattern.compile("/\\*\\s*(?:einheit|unit)\\s+([A-Za-z_][A-Za-z0-9_]*)\\s+(.*?)\\s*\\*/");

    /** deklarierte Einheiten: Variablenname -> Einheit */
    private final Map<String, Einheit> einheiten = new LinkedHashMap<>();
    /** Variablen mit bekannten Werten */
    private final VarHash werte = new VarHash();

    /** sucht die Einheiten-Deklarationen im Maxima-Text; ungültige Einheiten werden übergangen */
    public UnitDefinitions(String maximaText) {
        if (maximaText == null) return;
        Matcher m = DEKLARATION.matcher(maximaText);
        while (m.find()) {
            try {
                einheiten.put(m.group(1), EinheitenParser.parseSIEinheit(m.group(2)));
            } catch (RuntimeException ignored) { }
        }
    }

    /** nimmt die Variablen (z.B. Datensätze oder Platzhalter der Einheiten) als bekannte Werte auf */
    public void addUnits(VarHash vars) {
        if (vars != null) werte.addHashtableCalcErgebnis(vars);
    }

    /**
     * Ersetzt jeden Eintrag von maximaVars durch einen Wert mit Einheit: nicht numerische Ausdrücke werden mit den
     * bekannten Werten numerisch berechnet, eine deklarierte Einheit wird gesetzt (ein Wert ohne Einheit gilt als Wert
     * in der deklarierten Einheit). Einträge, die nicht bearbeitet werden können, bleiben unverändert.
     */
    public void replaceUnit(VarHash maximaVars, CalcParams cp) {
        for (String name : maximaVars.keySet()) {
            try {
                CalcErgebnis v = maximaVars.getErgebnis(name);
                CalcErgebnis w = v;
                if (!(w instanceof CalcNumerical) && werte.size() > 0) w = w.insertVars(werte, cp);
                Einheit eh = einheiten.get(name);
                if (eh != null && w instanceof CalcNumerical) {
                    if (w instanceof CalcPhysical && w.rechenEinheit().sameDimension(eh.getRechenEinheit()))
                        w = w.setEinheit(eh, false);
                    else if (w instanceof CalcDouble || w instanceof CalcLong)
                        w = new CalcDoubleEinheit(w.toDouble(), eh.getRechenEinheit());
                }
                if (w != v && w instanceof CalcNumerical) maximaVars.put(name, w);
            } catch (RuntimeException ignored) { }
        }
    }
}
