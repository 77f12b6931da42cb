/*
 * Tests the calculator end to end through the shared ParserCache. Each case runs expressions
 * through `calculate` and checks the result class, its text, TeX or double value. The cases cover
 * exact and approximate numbers, complex values, vectors and matrices, variables and symbols,
 * error results, physical units, and text that must parse back to the same object. The last case
 * checks that VarHash and CalcToleranz come back equal after JSON, DTO and text serialization.
 */
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.CalcPolynom;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.einheiten.ZielEinheit.OPTMODE;
import at.letto.tools.JSON;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

class CalculateTest {
    /**
     * Numeric simplification is shared by every `calc` call, so results are reduced where
     * possible.
     */
    private static final CalcParams NUM = new CalcParams(OPTMODE.NUMERIC);

    private static CalcErgebnis calc(String s, VarHash v) { return ParserCache.getCache().calculate(s, v, NUM); }
    /**
     * Without a VarHash, names stay symbols; `a/b` stays a fraction of symbols, as the second TeX
     * check in variablenUndSymbole shows.
     */
    private static CalcErgebnis calc(String s) { return calc(s, null); }

    @Test
    void zahlenExaktReellKomplex() {
        // 2*(3+4)^2 = 2*49 = 98, and an integer result must stay a CalcLong.
        CalcErgebnis e = calc("2*(3+4)^2");
        assertThat(e).isInstanceOf(CalcLong.class).hasToString("98");
        // 1/3+1/6 = 2/6+1/6 = 1/2, kept exact as a CalcRational instead of becoming a double.
        e = calc("1/3+1/6");
        assertThat(e).isInstanceOf(CalcRational.class).hasToString("1/2");
        // A decimal literal makes the result a CalcDouble, and 0.1+0.2 is not exactly 0.3 in
        // binary floating point, hence the tolerance.
        e = calc("0.1+0.2");
        assertThat(e).isInstanceOf(CalcDouble.class);
        assertThat(e.toDouble()).isCloseTo(0.3, within(1e-12));
        assertThat(calc("sqrt(2)^2").toDouble()).isCloseTo(2, within(1e-12));
        // (3+4j)(1-2j) = 3-6j+4j-8j^2 = 11-2j.
        e = calc("(3+4j)*(1-2j)");
        assertThat(e).isInstanceOf(CalcComplex.class).hasToString("11-2j");
        assertThat(calc("sqrt(-4)")).hasToString("2j");
        // -2^2 giving -4 means the power binds tighter than the unary minus.
        assertThat(calc("-2^2")).hasToString("-4");
        assertThat(calc("2^-1")).hasToString("1/2");
        assertThat(calc("3 < 4 and not false")).isInstanceOf(CalcBoolean.class).hasToString("true");
        assertThat(calc("[1,2]+[3,4]")).isInstanceOf(CalcVector.class).hasToString("[4,6]");
        // Matrix times vector: [1+2, 3+4] = [3,7].
        assertThat(calc("[[1,2],[3,4]].[1,1]")).hasToString("[3,7]");
        assertThat(calc("[[1,2],[3,4]]")).isInstanceOf(CalcMatrix.class);
        // sin(pi/2) = 1 and ln(exp(2)) = 2, so the sum is 3.
        assertThat(calc("sin(pi/2)+ln(exp(2))").toDouble()).isCloseTo(3, within(1e-12));
    }

    @Test
    void variablenUndSymbole() {
        VarHash v = new VarHash("a=3;b=4");
        assertThat(calc("sqrt(a^2+b^2)", v)).hasToString("5");
        // Only x is unbound, so the result stays symbolic with a already replaced by 3.
        CalcErgebnis s = calc("2*x+a", v);
        assertThat(s).isInstanceOf(CalcSymbol.class);
        assertThat(s.varsVector()).containsExactly("x");
        assertThat(s.isNumeric()).isFalse();
        VarHash x = new VarHash();
        x.put("x", new CalcLong(1));
        // Inserting x=1 gives 2*1+3 = 5 as an integer.
        assertThat(s.insertVars(x, NUM)).isInstanceOf(CalcLong.class).hasToString("5");
        assertThat(calc("a/b", v).toTex()).isEqualTo("\\frac{3}{4}");
        assertThat(ParserCache.getCache().calculate("a/b", null, NUM).toTex()).isEqualTo("\\frac{a}{b}");
        // Symbolic equality holds for equal expansions: (x+1)^2 = x^2+2x+1, but not x^2+1.
        assertThat(calc("(x+1)^2").equalsSymbolic(calc("x^2+2*x+1"), null, null)).isTrue();
        assertThat(calc("(x+1)^2").equalsSymbolic(calc("x^2+1"), null, null)).isFalse();
        // With a 5 % tolerance a difference of 4 from 100 passes and a difference of 6 fails.
        assertThat(calc("100").equals(calc("104"), new CalcToleranz("5%"))).isTrue();
        assertThat(calc("100").equals(calc("106"), new CalcToleranz("5%"))).isFalse();
    }

    @Test
    void syntaxfehlerLiefernCalcError() {
        // Each malformed input must give a CalcError with a message, from `calculate` and from
        // `CalcErgebnis.parse`, instead of throwing.
        for (String s : List.of("sqrt(", "2*+3", "3+", "(1,2", "\"abc")) {
            CalcErgebnis e = ParserCache.getCache().calculate(s, null, NUM);
            assertThat(e).as(s).isInstanceOf(CalcError.class);
            assertThat(((CalcError) e).getMessage()).as(s).isNotBlank();
            assertThat(CalcErgebnis.parse(s, NUM)).isInstanceOf(CalcError.class);
        }
        assertThat(calc("1/0")).isInstanceOf(CalcError.class);
        // Empty input becomes a CalcString, not an error.
        assertThat(CalcErgebnis.parse("", NUM)).isInstanceOf(CalcString.class);
        assertThat(new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, null).toDouble()).isNaN();
    }

    @Test
    void einheiten() {
        // 10 kV * 2 mA = 10000 V * 0.002 A = 20 W.
        CalcErgebnis p = calc("10 kV * 2 mA");
        assertThat(p).isInstanceOf(CalcDoubleEinheit.class).hasToString("20 W");
        assertThat(calc("230 V / 1 kΩ")).hasToString("0.23 A");
        // 1000 m + 500 m is shown in km as 1.5 km, while the SI value is 1500.
        CalcErgebnis l = calc("1 km + 500 m");
        assertThat(l).hasToString("1.5 km");
        assertThat(((CalcDoubleEinheit) l).getSIWertD()).isEqualTo(1500);
        // Adding incompatible units is an error whose text names both units.
        CalcErgebnis f = calc("5 m + 2 s");
        assertThat(f).isInstanceOf(CalcError.class);
        assertThat(f.toString()).contains("m").contains("s").contains("Einheit");
        // A target unit changes only the display (20 W as 0.02 kW); the SI value stays 20.
        assertThat(p.toString(new ZielEinheit("kW"))).isEqualTo("0.02 kW");
        assertThat(((CalcDoubleEinheit) p.setZielEinheit(new ZielEinheit("kW"))).getSIWertD()).isEqualTo(20);
        // The test expects a plain 20 to be read as 20 in the base unit when printed in kW.
        assertThat(calc("20").toString(new ZielEinheit("kW"))).isEqualTo("0.02 kW");
        // 4 W * 1 Ohm = 4 V^2, and its root is 2 V.
        assertThat(calc("sqrt(4 W*1 Ohm)")).hasToString("2 V");
        assertThat(calc("2 m / 4 m")).isInstanceOf(CalcDouble.class);
        assertThat(calc("(3+4j) V * 1")).isInstanceOf(CalcError.class);   // Einheit nur direkt nach einer Zahl
        assertThat(calc("3 V+4j V")).isInstanceOf(CalcComplexEinheit.class);
        // 5 m/s^2 * 2 s = 10 m/s.
        assertThat(calc("5 m/s^2 * 2 s")).hasToString("10 m/s");
    }

    @Test
    void toStringParstZurueck() {
        for (String s : List.of("98", "1/2", "-3/4", "0.30000000000000004", "2.0", "11-2j", "-j", "1.5E-20",
                "20 W", "0.23 A", "-1.5 km", "3 V+4j V", "\"a\\\"b\"", "true", "[1,2.5,\"x\"]", "[[1,2],[3,4]]",
                "2*x+3", "-(a+b)^2", "(a-b)-(c-d)", "a^b^c", "(a^b)^c", "sin(x)/(2*pi)", "a<b and not c", "x*-1")) {
            // OPTMODE.NONE keeps expressions unsimplified, so the reparsed text must give back the
            // same structure, and precedence cases such as a^b^c against (a^b)^c need correct
            // brackets.
            CalcErgebnis e = ParserCache.getCache().calculate(s, null, new CalcParams(OPTMODE.NONE));
            CalcErgebnis z = ParserCache.getCache().calculate(e.toString(), null, new CalcParams(OPTMODE.NONE));
            assertThat(z).as(s).isEqualTo(e);
            assertThat(z.getClass()).as(s).isEqualTo(e.getClass());
        }
        // (1+j)^2 = 1+2j-1 = 2j, which has magnitude 2 and angle 90 degrees.
        assertThat(calc("(1+j)^2").toString(new ZielEinheit("poldeg"))).isEqualTo("2∠90°");
        CalcComplex k = (CalcComplex) calc("3+4j");
        assertThat(k.toTex(new ZielEinheit("kart"))).isEqualTo("3+4\\,j");
        // The test expects the print mode set on `toComplex()` to change k's own TeX output.
        k.toComplex().printmode = ZielEinheit.COMPLEXMODE.poldeg;
        // |3+4j| = 5 and atan2(4,3) = 53.13 degrees.
        assertThat(k.toTex(new ZielEinheit())).startsWith("5\\angle 53.13");
        assertThat(calc("5∠53.13010235415598°").equals(k, new CalcToleranz("0.001%"))).isTrue();
        assertThat(CalcPolynom.newCalcPolynom(calc("(x+1)^2-2*x"))).hasToString("x^2+1");
        // A polynomial needs a single variable, so x*y is refused.
        assertThatThrownBy(() -> CalcPolynom.newCalcPolynom(calc("x*y"))).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void jsonUndCacheRoundTrip() {
        VarHash v = Calculate.getConstants(Calculate.CONST.PHYSIC);
        // Each call must return a new VarHash, so the entries added below do not change the
        // constants.
        assertThat(Calculate.getConstants(Calculate.CONST.PHYSIC)).isNotSameAs(v);
        // Keys are "v" plus the current size, so the names depend on how many constants are
        // already present.
        for (String s : List.of("98", "1/2", "0.1", "11-2j", "20 W", "3 V+4j V", "\"txt\"", "true", "[1,2]", "[[1,2],[3,4]]", "2*x+a"))
            v.put("v" + v.size(), ParserCache.getCache().calculate(s, null, NUM));
        v.put("err", new CalcError(CalcError.Fehler.MUSTERFEHLER, "1<->x"));
        VarHash j = JSON.jsonToObj(JSON.objToJson(v), VarHash.class);
        VarHash d = new VarHash(JSON.jsonToObj(JSON.objToJson(v.toVarHashDto(false)), VarHashDto.class));
        VarHash b = new VarHash(v.buildString());
        for (String k : v.keySet()) {
            assertThat(j.get(k)).as(k).isEqualTo(v.get(k));
            assertThat(d.get(k)).as(k).isEqualTo(v.get(k));
            // The error entry is left out of the text-form check.
            if (!k.equals("err")) assertThat(b.get(k)).as(k).isEqualTo(v.get(k));
        }
        // Deserializing through the base type must restore the concrete CalcDouble.
        CalcErgebnis c = JSON.jsonToObj(JSON.objToJson(calc("0.1+0.2")), CalcErgebnis.class);
        assertThat(c).isInstanceOf(CalcDouble.class).isEqualTo(calc("0.1+0.2"));

        assertThat(new CalcToleranz("5%").getToleranz()).isEqualTo(0.05);
        assertThat(new CalcToleranz("0.1").getMode()).isEqualTo(CalcToleranz.TOLMODE.ABSOLUT);
        // A null text, an empty text and an unreadable "x%" must all give the same default
        // tolerance.
        assertThat(new CalcToleranz((String) null).getToleranz()).isEqualTo(new CalcToleranz("").getToleranz()).isEqualTo(new CalcToleranz("x%").getToleranz());
        for (String t : List.of("5%", "0.25", "3g"))
            assertThat(JSON.jsonToObj(JSON.objToJson(new CalcToleranz(t)), CalcToleranz.class)).isEqualTo(new CalcToleranz(t));
    }
}
