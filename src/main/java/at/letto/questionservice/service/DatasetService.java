package at.letto.questionservice.service;

import at.letto.math.VarHash;
import at.letto.math.calculate.*;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.question.dto.DatasetrenderDTO;
import org.springframework.stereotype.Service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.*;
import java.util.function.UnaryOperator;

/**
 * Werte der Datensätze einer Frage: Datensatz Nummer n aus der Definition (Item n modulo Anzahl oder,
 * ohne Items, eine aus minimum/maximum/decimals je Name und n fest gezogene Zahl), Lesen eines
 * gespeicherten Werts und Ändern eines Items. Items sind Texte (Zahlen ohne Einheit gelten als SI-Wert), getrennt durch
 * {@link DatasetrenderDTO#ITEM_SEPARATOR}; Text-Datensätze "G:" behandelt QuestionRenderService selbst.
 */
@Service
public class DatasetService {

    /** Anzahl der Datensatz-Nummern (0..39), die beim Ändern eines gezogenen Datensatzes festgehalten werden */
    private static final int DS_ANZAHL = 40;

    private static boolean isStory(DatasetrenderDTO def) {
        return def.getZahlenbereich().startsWith("G:");
    }

    /** Parst die Werte aus den Datasets: Wert von Datensatz nr unter dem Namen der Definition */
    public void getWerte(DatasetrenderDTO def, Integer nr, VarHash vars) {
        if (isStory(def)) return;
        vars.put(def.getName(), getWert(def, nr == null ? 0 : nr));
    }

    /** Wert aus einem gespeicherten Datensatz-String (Text von getWert) unter dem Namen der Definition */
    public void setDatasetWert(DatasetrenderDTO def, String wert, VarHash vars) {
        if (isStory(def) || wert == null) return;
        vars.put(def.getName(), typisieren(wert.trim(), def));
    }

    /** Ersetzt Item dsNr durch value (Text, eine Zahl ohne Einheit als SI-Wert); fehlende Items davor werden mit den bisherigen Werten aufgefüllt */
    public static void setDatasetItem(DatasetrenderDTO d, int dsNr, String value) {
        if (isStory(d) || dsNr < 0) return;
        Vector<String> alt = d.getDataset_items();
        Vector<String> items = new Vector<>(alt);
        int n = alt.isEmpty() ? Math.max(dsNr + 1, DS_ANZAHL) : dsNr + 1;
        for (int i = items.size(); i < n; i++) items.add(alt.isEmpty() ? getWert(d, i).toString() : alt.get(i % alt.size()));
        items.set(dsNr, value == null ? "" : value.trim());
        d.setItems(String.join(DatasetrenderDTO.ITEM_SEPARATOR, items));
        d.setItemcount(items.size());
    }

    /** Wert des Datensatzes ds für die Datensatz-Nummer idx, Typ und Einheit nach der Definition */
    public static CalcErgebnis getWert(DatasetrenderDTO ds, int idx) {
        if (isStory(ds)) {
            Vector<String> t = ds.getDataset_items();
            return new CalcString(t.isEmpty() ? "" : t.get(Math.floorMod(idx, t.size())));
        }
        Vector<String> items = ds.getDataset_items();
        if (!items.isEmpty()) return typisieren(items.get(Math.floorMod(idx, items.size())).trim(), ds);
        return ziehen(ds, idx);
    }

    /** Bereitet das Maxima-Feld für den Datensatz vor: die Namen bleiben symbolisch, die Werte setzt putInsertVars später ein */
    public String setMaximaFeld(DatasetrenderDTO def, String maximaFeld, Vector<String> varlist) {
        if (!isStory(def) && !varlist.contains(def.getName())) varlist.add(def.getName());
        return maximaFeld;
    }

    private static ZahlenBereich zahlenBereich(DatasetrenderDTO ds) {
        return new ZahlenBereich(ds.getZahlenbereich(), ds.getEinheit());
    }

    /** Text als Wert vom Typ des Datensatzes; eine Zahl ohne Einheit gilt als SI-Wert */
    private static CalcErgebnis typisieren(String text, DatasetrenderDTO ds) {
        ZahlenBereich zb = zahlenBereich(ds);
        CalcErgebnis w = CalcErgebnis.parse(text, new CalcParams(ZielEinheit.OPTMODE.NONE));
        switch (zb.modi) {
            case STRING, SORTEDSTRING, REGEXP:
                return w instanceof CalcString ? w : new CalcString(text);
            case VECTOR, MATRIX, REGULARMATRIX:
                return Calculate.elementweise(w, e -> mitEinheit(e, zb.einheit));
            default:
                return mitEinheit(zahl(w, zb.modi), zb.einheit);
        }
    }

    /** Zahl ohne Einheit in den Typ des Datensatzes (INT, DOUBLE, COMPLEX) */
    private static CalcErgebnis zahl(CalcErgebnis w, DatasetrenderDTO.DATASETTYPE typ) {
        if (!(w instanceof CalcNumerical n) || w instanceof CalcPhysical) return w;
        switch (typ) {
            case INT, SORTEDINT:
                return Double.isNaN(n.toDouble()) ? w : new CalcLong(Math.round(n.toDouble()));
            case COMPLEX, COMPLEXKAR, COMPLEXPOL:
                return w instanceof CalcComplex ? w : new CalcComplex(n.toComplex());
            default:
                return Double.isNaN(n.toDouble()) || w instanceof CalcDouble ? w : new CalcDouble(n.toDouble());
        }
    }

    /** Wert in der Einheit des Datensatzes; ein Wert, der schon in dieser Einheit steht, bleibt unverändert */
    private static CalcErgebnis mitEinheit(CalcErgebnis w, Einheit eh) {
        if (eh == null || eh.getRechenEinheit().isEins() || !(w instanceof CalcNumerical)) return w;
        if (w instanceof CalcPhysical && w.rechenEinheit().toString().equals(eh.toString())) return w;
        CalcErgebnis e = w.setEinheit(eh, false);
        return e instanceof CalcDoubleEinheit d ? new CalcDoubleEinheit(runden(d.getWert(), 12), d.rechenEinheit()) : e;
    }

    /** Wert ohne Items: aus minimum/maximum/decimals, fest je Name und Datensatz-Nummer; die Grenzen gelten in der Einheit */
    private static CalcErgebnis ziehen(DatasetrenderDTO ds, int idx) {
        ZahlenBereich zb = zahlenBereich(ds);
        SplittableRandom rnd = new SplittableRandom(31L * ds.getName().hashCode() + idx);
        CalcErgebnis w = switch (zb.modi) {
            case INT, SORTEDINT -> new CalcLong(ganzzahl(ds, rnd));
            case COMPLEX, COMPLEXKAR, COMPLEXPOL -> new CalcComplex(kommazahl(ds, rnd), kommazahl(ds, rnd));
            case VECTOR -> new CalcVector(zahlen(ds, rnd, Math.max(zb.m1, 1)));
            case MATRIX, REGULARMATRIX -> {
                List<List<CalcErgebnis>> z = new ArrayList<>();
                for (int i = 0; i < Math.max(zb.m1, 1); i++) z.add(zahlen(ds, rnd, zb.m2 > 0 ? zb.m2 : Math.max(zb.m1, 1)));
                yield new CalcMatrix(z);
            }
            case STRING, SORTEDSTRING, REGEXP -> new CalcString("");
            default -> new CalcDouble(kommazahl(ds, rnd));
        };
        if (zb.einheit == null || zb.einheit.getRechenEinheit().isEins()) return w;
        UnaryOperator<CalcErgebnis> eh = e -> e instanceof CalcComplex c && c.toComplex().im != 0 ? new CalcComplexEinheit(c.toComplex(), zb.einheit.getRechenEinheit())
                : e instanceof CalcNumerical n ? new CalcDoubleEinheit(n.toDouble(), zb.einheit.getRechenEinheit()) : e;
        return w instanceof CalcVector || w instanceof CalcMatrix ? Calculate.elementweise(w, eh) : eh.apply(w);
    }

    private static List<CalcErgebnis> zahlen(DatasetrenderDTO ds, SplittableRandom rnd, int n) {
        List<CalcErgebnis> r = new ArrayList<>();
        for (int i = 0; i < n; i++) r.add(new CalcDouble(kommazahl(ds, rnd)));
        return r;
    }

    private static long ganzzahl(DatasetrenderDTO ds, SplittableRandom rnd) {
        long min = Math.round(Math.min(ds.getMinimum(), ds.getMaximum())), max = Math.round(Math.max(ds.getMinimum(), ds.getMaximum()));
        return min + (long) (rnd.nextDouble() * (max - min + 1));
    }

    /** gleichverteilt zwischen minimum und maximum, auf decimals Nachkommastellen (ohne: 3 gültige Stellen) */
    private static double kommazahl(DatasetrenderDTO ds, SplittableRandom rnd) {
        double min = Math.min(ds.getMinimum(), ds.getMaximum()), max = Math.max(ds.getMinimum(), ds.getMaximum());
        double w = min + rnd.nextDouble() * (max - min);
        if (ds.getDecimals() > 0) return new BigDecimal(w).setScale(ds.getDecimals(), RoundingMode.HALF_UP).doubleValue();
        return runden(w, ds.getZiffern() > 0 ? ds.getZiffern() : 3);
    }

    private static double runden(double w, int stellen) {
        if (w == 0 || Double.isNaN(w) || Double.isInfinite(w)) return w;
        return new BigDecimal(w).round(new MathContext(stellen)).doubleValue();
    }
}
