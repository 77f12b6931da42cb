/*
 * Tests ZielEinheit, which parses a comma-separated target definition into mode and setting
 * fields. A definition holds a unit (a leading = forces it), a mode keyword such as symbolic, hex
 * or laplace, complex and print modes, a precision and a muster: pattern. The tests check the
 * parsed fields and which variables each mode removes in getVars. They also check that toString
 * and JSON both reproduce every setting, and how checkEinheit and CalcDoubleEinheit use the parsed
 * unit.
 */
package at.letto.math.einheiten;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcSymbol;
import at.letto.tools.JSON;
import at.letto.tools.enums.Score;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.*;

class ZielEinheitTest {

    @Test
    void definitionenGebenDieModes() {
        // An empty definition means no unit, NORMAL mode, no forced unit and no precision rule.
        ZielEinheit leer = new ZielEinheit("");
        assertThat(leer.getMode()).isEqualTo(ZielEinheit.MODE.NORMAL);
        assertThat(leer.getEinheit()).isNull();
        assertThat(leer.getEinheitString()).isEmpty();
        assertThat(leer.isForcemodeForce()).isFalse();
        assertThat(leer.getPrintPrec().mode).isEqualTo(PrintPrecision.PRECISIONMODE.NONE);

        // A plain unit selects EINHEIT mode with FORCEMODE.EINHEIT, and the solution is then
        // computed numerically.
        ZielEinheit kw = new ZielEinheit("kW");
        assertThat(kw.getMode()).isEqualTo(ZielEinheit.MODE.EINHEIT);
        assertThat(kw.getForce()).isEqualTo(ZielEinheit.FORCEMODE.EINHEIT);
        assertThat(kw.getEinheit().getFaktor()).isEqualTo(1000.0);
        assertThat(kw.calcOptmodeLoesung()).isEqualTo(ZielEinheit.OPTMODE.NUMERIC);

        ZielEinheit force = new ZielEinheit("=kW");
        assertThat(force.getMode()).isEqualTo(ZielEinheit.MODE.EINHEIT);
        assertThat(force.isForcemodeForce()).isTrue();
        // A lone = sets FORCE without a unit, so the mode stays NORMAL.
        assertThat(new ZielEinheit("=").getMode()).isEqualTo(ZielEinheit.MODE.NORMAL);
        assertThat(new ZielEinheit("=").getForce()).isEqualTo(ZielEinheit.FORCEMODE.FORCE);

        ZielEinheit sym = new ZielEinheit("symbolic");
        assertThat(sym.getMode()).isEqualTo(ZielEinheit.MODE.SYMBOL);
        assertThat(sym.getMode().symbolic()).isTrue();
        assertThat(sym.calcOptmodeLoesung()).isEqualTo(ZielEinheit.OPTMODE.SYMBOLIC);
        assertThat(sym.getInputmode().isMath()).isTrue();

        // Spaces around the parts are trimmed. dim sets FORCEMODE.DIMENSION and pol sets the
        // complex output mode.
        ZielEinheit v = new ZielEinheit(" V , pol, dim ");
        assertThat(v.getComplexMode()).isEqualTo(ZielEinheit.COMPLEXMODE.pol);
        assertThat(v.getForce()).isEqualTo(ZielEinheit.FORCEMODE.DIMENSION);
        assertThat(v.getEinheitString()).isEqualTo("V");
        assertThat(new ZielEinheit("hex").getMode()).isEqualTo(ZielEinheit.MODE.HEX);
        VarHash ds = new VarHash();
        ds.put("s", "1");
        ds.put("R", "2");
        // getVars drops the symbol variables of the mode: laplace removes s, symbolic(R) removes
        // R, and an empty definition keeps both.
        assertThat(new ZielEinheit("laplace").getVars(ds).keySet()).containsExactly("R");
        assertThat(new ZielEinheit("symbolic(R)").getVars(ds).keySet()).containsExactly("s");
        assertThat(new ZielEinheit("").getVars(ds).keySet()).containsExactly("s", "R");
        // rational asks for OPTMODE.FULL.
        assertThat(new ZielEinheit("rational").calcOptmodeLoesung()).isEqualTo(ZielEinheit.OPTMODE.FULL);

        ZielEinheit m = new ZielEinheit("muster:R\\*I(,.*)?");
        assertThat(m.isSuchMuster()).isTrue();
        assertThat(m.testSchuelereingabeSuchmuster("R * I")).isTrue();
        assertThat(m.testSchuelereingabeSuchmuster("I*R")).isFalse();
        assertThat(m.calcSuchmuster()).isEqualTo("R\\*I(,.*)?");

        // An unknown keyword and the definition kW,hex(a) are both rejected with a
        // RuntimeException.
        assertThatThrownBy(() -> new ZielEinheit("xyz")).isInstanceOf(RuntimeException.class);
        assertThatThrownBy(() -> new ZielEinheit("kW,hex(a)")).isInstanceOf(RuntimeException.class);
    }

    @Test
    void jsonUndToStringBehaltenAlleEinstellungen() {
        // Puts every kind of setting in one definition. laplace(s,t) sets the symbol variables,
        // prec=3 sets three significant digits, eng sets engineering output and polynom sets the
        // polynomial mode. The muster part keeps its inner comma because it takes the rest of the
        // string.
        ZielEinheit ze = new ZielEinheit("=mA, kartj, laplace(s,t), eng, polynom, prec=3, calc, muster:a,b");
        ze.setFormelzeichen("I");
        // The JSON round trip and the reparse of toString must both restore the same settings.
        ZielEinheit b = JSON.jsonToObj(JSON.objToJson(ze), ZielEinheit.class);
        ZielEinheit c = new ZielEinheit(ze.toString());
        for (ZielEinheit z : new ZielEinheit[]{b, c}) {
            assertThat(z.toString()).isEqualTo(ze.toString());
            assertThat(z.getEinheit()).isEqualTo(Einheit.parseEinheit("mA"));
            assertThat(z.getMode()).isEqualTo(ZielEinheit.MODE.LAPLACE);
            assertThat(z.getSymbolVars()).containsExactly("s", "t");
            assertThat(z.getForce()).isEqualTo(ZielEinheit.FORCEMODE.FORCE);
            assertThat(z.getComplexMode()).isEqualTo(ZielEinheit.COMPLEXMODE.kartj);
            assertThat(z.getPrintmode()).isEqualTo(ZielEinheit.PRINTMODE.ENGINEERING);
            assertThat(z.getPolynommode()).isEqualTo(ZielEinheit.POLYNOMMODE.pnPOLYNOM);
            assertThat(z.getPrintPrec()).isEqualTo(new PrintPrecision(PrintPrecision.PRECISIONMODE.SIGNIFICANT, 3));
            assertThat(z.isCalc()).isTrue();
            assertThat(z.calcSuchmuster()).isEqualTo("a,b");
        }
        // The formula symbol, set separately, survives the JSON copy.
        assertThat(b.getFormelzeichen()).isEqualTo("I");
        // A default ZielEinheit also survives JSON, with no unit and NORMAL mode.
        ZielEinheit leer = JSON.jsonToObj(JSON.objToJson(new ZielEinheit()), ZielEinheit.class);
        assertThat(leer.getEinheit()).isNull();
        assertThat(leer.getMode()).isEqualTo(ZielEinheit.MODE.NORMAL);
    }

    @Test
    void einheitenPruefungUndAusgabeInDerZielEinheit() {
        CalcDoubleEinheit p = new CalcDoubleEinheit(20, RechenEinheit.parse("W"));
        // checkEinheit with target V rejects a value in W, and its message names both units. The
        // compatible target kW is not FALSCH.
        CalcSymbol.EinheitsCheck falsch = new ZielEinheit("V").checkEinheit(p, null);
        assertThat(falsch.getResult()).isEqualTo(Score.FALSCH);
        assertThat(falsch.getMsg()).contains("W").contains("V");
        assertThat(new ZielEinheit("kW").checkEinheit(p, null).getResult()).isNotEqualTo(Score.FALSCH);

        ZielEinheit kw = new ZielEinheit("kW");
        // toString with a target prints the converted value: 20 W becomes 0.02 kW.
        assertThat(p.toString(kw)).isEqualTo("0.02 kW");
        // setEinheit changes only the display unit; the SI value stays 20.0.
        CalcDoubleEinheit q = (CalcDoubleEinheit) p.setEinheit(kw.getEinheit(), kw.isForcemodeForce());
        assertThat(q.getSIWertD()).isEqualTo(20.0);
        // getOptEinheit of kV is V, and wertToSIwert turns 2 kV into 2000 V.
        CalcDoubleEinheit si = (CalcDoubleEinheit) new CalcDoubleEinheit(2, RechenEinheit.parse("kV"))
                .rechenEinheit().getOptEinheit().wertToSIwert(new CalcDoubleEinheit(2, RechenEinheit.parse("kV")));
        assertThat(si.toString()).isEqualTo("2000 V");
    }
}
