package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.CalcPolynom;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.ZielEinheit;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.*;

/**
 * Basis aller Rechenergebnisse und Ausdrucksknoten. Werte (Zahlen, Texte, Vektoren ...) und symbolische Ausdrücke
 * (CalcSymbol) bilden gemeinsam den Ausdrucksbaum, den Calculate parst und auswertet.
 * toString() liefert immer eine Textform, die der Parser wieder zum gleichen Ergebnis liest.
 * JSON: über CalcErgebnisDto (Typ + Textform).
 */
@JsonSerialize(using = CalcErgebnis.Ser.class)
@JsonDeserialize(using = CalcErgebnis.Deser.class)
public abstract class CalcErgebnis implements CalcCalcable {

    /** Bindungsstärken für die Ausgabe mit minimalen Klammern */
    public static final int P_OR = 1, P_AND = 2, P_NOT = 3, P_CMP = 4, P_ADD = 5, P_MUL = 6, P_NEG = 7, P_POW = 8, P_ATOM = 9;

    /** Bindungsstärke der Textform dieses Ergebnisses */
    public int prec() { return P_ATOM; }

    @Override public abstract String toString();
    /** Textform für die Zieleinheit (Einheit, Genauigkeit, komplexe Darstellung, Zahlenmodus) */
    public String toString(ZielEinheit ze) { return toString(); }
    public String toStringUnquoted() { return toString(); }
    public String toStringUnquoted(ZielEinheit ze) { return toString(ze); }
    /** LaTeX ohne $ */
    public abstract String toTex();
    public String toTex(ZielEinheit ze) { return toTex(); }

    /** Variablen einsetzen und je nach OPTMODE vereinfachen/berechnen */
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) { return Calculate.evaluate(this, vars, cp); }
    public CalcErgebnis optimize(CalcParams cp) { return optimize(null, cp); }
    /** freie Symbole, die in vars vorkommen, ersetzen und dann cp anwenden */
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) { return optimize(vars, cp); }
    /** bindet das Ergebnis an die Zieleinheit (rechnet physikalische Werte in deren Einheit um) */
    public CalcErgebnis setZielEinheit(ZielEinheit ze) {
        return ze == null || ze.getEinheit() == null ? this : setEinheit(ze.getEinheit(), ze.isForcemodeForce());
    }
    /** setzt bzw. rechnet die Einheit um; ohne passende Dimension bleibt das Ergebnis unverändert */
    public CalcErgebnis setEinheit(Einheit eh, boolean force) { return this; }

    /** reiner Zahlenwert ohne freie Symbole */
    public boolean isNumeric() { return false; }
    /** Zahlenwert (SI-Wert bei Einheiten), NaN wenn keiner existiert */
    public double toDouble() { return Double.NaN; }
    /** Recheneinheit, EINS bei Werten ohne Einheit */
    public RechenEinheit rechenEinheit() { return RechenEinheit.EINS; }

    /** Unterknoten (Argumente, Elemente) */
    public List<CalcErgebnis> children() { return List.of(); }

    /** Namen der freien Variablen in der Reihenfolge ihres Auftretens */
    public Vector<String> varsVector() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        collectVars(s);
        return new Vector<>(s);
    }
    protected void collectVars(Set<String> s) { for (CalcErgebnis c : children()) c.collectVars(s); }

    public ValidationInfoDto getValidationInfo() {
        ValidationInfoDto v = new ValidationInfoDto();
        v.setCalcComplex(this instanceof CalcComplex);
        v.setCalcComplexEinheit(this instanceof CalcComplexEinheit);
        v.setCalcDouble(this instanceof CalcDouble);
        v.setCalcDoubleEinheit(this instanceof CalcDoubleEinheit);
        v.setCalcLong(this instanceof CalcLong);
        v.setCalcRational(this instanceof CalcRational);
        v.setCalcNumber(this instanceof CalcNumerical);
        v.setCalcPhysical(this instanceof CalcPhysical);
        v.setCalcPolynom(this instanceof CalcPolynom);
        v.setCalcSymbol(this instanceof CalcSymbol);
        v.setCalcString(this instanceof CalcString);
        v.setNumeric(isNumeric());
        return v;
    }

    /** Serialisierbare Form; allowJson fügt die TeX-Form hinzu */
    public CalcErgebnisDto toCalcErgebnisDto(boolean allowJson) {
        String tex = null;
        if (allowJson) try { tex = toTex(); } catch (Exception ignored) {}
        return new CalcErgebnisDto(getClass().getSimpleName(), toString(), tex);
    }

    /** Parst einen Text ohne Variablen; "" ergibt CalcString(""), Fehler ergeben CalcError. Wirft nie. */
    public static CalcErgebnis parse(String text, CalcParams cp) {
        if (text == null || text.trim().isEmpty()) return new CalcString(text == null ? "" : text);
        return ParserCache.getCache().calculate(text, null, cp);
    }

    /** Umkehrung von toCalcErgebnisDto: der Text wird ohne Auswertung gelesen, der Typ bleibt erhalten */
    public static CalcErgebnis parse(CalcErgebnisDto dto) {
        if (dto == null || dto.getString() == null) return null;
        if ("CalcError".equals(dto.getType())) return CalcError.fromString(dto.getString());
        CalcErgebnis e = ParserCache.getCache().calculate(dto.getString(), null, new CalcParams(ZielEinheit.OPTMODE.NONE));
        if ("CalcString".equals(dto.getType()) && !(e instanceof CalcString)) return new CalcString(dto.getString());
        if ("CalcDouble".equals(dto.getType()) && e instanceof CalcNumerical && !(e instanceof CalcDouble)) e = new CalcDouble(e.toDouble());
        return e;
    }

    /** Vergleich zweier Ergebnisse innerhalb der Toleranz (Zahlen über den SI-Wert, Einheiten müssen dieselbe Dimension haben) */
    public boolean equals(CalcErgebnis o, CalcToleranz tol) { return Calculate.equalsTol(this, o, tol == null ? new CalcToleranz() : tol); }

    /**
     * Symbolischer Vergleich: beide Ausdrücke werden an mehreren Stellen mit denselben Zufallswerten für die freien
     * Variablen berechnet und innerhalb der Toleranz verglichen (vars liefert die bekannten Werte).
     */
    public boolean equalsSymbolic(CalcErgebnis o, VarHash vars, CalcToleranz tol) {
        return Calculate.equalsProbe(this, o, vars, tol == null ? new CalcToleranz() : tol);
    }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o.toString().equals(toString());
    }
    @Override public int hashCode() { return toString().hashCode(); }

    public static class Ser extends JsonSerializer<CalcErgebnis> {
        @Override public void serialize(CalcErgebnis v, JsonGenerator g, SerializerProvider p) throws IOException {
            CalcErgebnisDto d = v.toCalcErgebnisDto(false);
            g.writeStartObject();
            g.writeStringField("type", d.getType());
            g.writeStringField("string", d.getString());
            g.writeEndObject();
        }
    }

    public static class Deser extends JsonDeserializer<CalcErgebnis> {
        @Override public CalcErgebnis deserialize(JsonParser p, DeserializationContext c) throws IOException {
            return parse(p.readValueAs(CalcErgebnisDto.class));
        }
    }
}
