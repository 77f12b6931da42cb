package at.letto.math;

import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import org.junit.jupiter.api.Test;
import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Maxima-Sitzungen mit dem echten Maxima-Programm und mit dem internen Parser */
class CalcMaximaTest {

    @Test
    void sitzungMitFeldUndSubfeldern() throws Exception {
        CalcMaxima m = new CalcMaxima(PARSER.MAXIMA, false, null);
        try {
            MaximaLine feld = m.execute("a:3$ b:a^2+1;");
            assertThat(feld.getIn()).isEqualTo("b:a^2+1");
            assertThat(feld.getOut()).isEqualTo("10");
            assertThat(m.execute("b*2").getOut()).isEqualTo("20");
            VarHash vars = m.getVars();
            assertThat(vars.keySet()).containsExactly("a", "b");
            assertThat(vars.get("b").toDouble()).isEqualTo(10.0);
            // das Ergebnis von Maxima wird vom eigenen Parser wieder gelesen
            String d = m.execute("diff(x^3,x)").getOut();
            assertThat(d).isEqualTo("3*x^2");
            VarHash x = new VarHash();
            x.put("x", ParserCache.getCache().calculate("2", new VarHash(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC)));
            CalcErgebnis e = ParserCache.getCache().calculate(d, x, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
            assertThat(e.toDouble()).isEqualTo(12.0);
            // Makros aus letto.mac
            assertThat(m.execute("par(2,2)").getOut()).isEqualTo("1");
            assertThat(m.hasErrors()).isFalse();
        } finally {
            m.close();
        }
    }

    @Test
    void fehlerWerdenGemeldetUndDieSitzungLaeuftWeiter() throws Exception {
        CalcMaxima m = new CalcMaxima(PARSER.MAXIMA, false, null);
        try {
            MaximaLine last = m.execute("x:3*(4;\ny:5");
            assertThat(last.getOut()).isEqualTo("5");
            assertThat(m.hasErrors()).isTrue();
            assertThat(m.getErrorsHTML()).contains("incorrect syntax").doesNotContain("y:5");
            assertThat(m.execute("1/0").isError()).isTrue();
            assertThat(m.execute("s:\"offen").isError()).isTrue();
            // eine Rückfrage von Maxima beendet die Sitzung, die Variablen bleiben erhalten
            assertThat(m.execute("integrate(x^n,x)").isError()).isTrue();
            assertThat(m.execute("y+1").getOut()).isEqualTo("6");
            CalcMaxima.setTimeoutSeconds(1);
            assertThatThrownBy(() -> m.execute("for i:1 thru 10^12 do z:i$")).isInstanceOf(MaximaTimeoutException.class);
        } finally {
            CalcMaxima.setTimeoutSeconds(30);
            m.close();
        }
    }

    @Test
    void internerParser() throws Exception {
        CalcMaxima m = new CalcMaxima(PARSER.INTERN, false, null);
        assertThat(m.execute("declare(n,integer)\na:3$ b:a^2+1;").getOut()).isEqualTo("10");
        assertThat(m.execute("b*2").getOut()).isEqualTo("20");
        assertThat(m.getVars().keySet()).containsExactly("a", "b");
        assertThat(m.execute("3*(4").isError()).isTrue();
        assertThat(m.hasErrors()).isTrue();
        m.close();
    }

    @Test
    void einheitenAlsPlatzhalter() throws Exception {
        VarHash eh = new VarHash();
        String feld = MaximaTools.maximaReplaceEinheitenUndKonstante("R:100 Ohm$ I:2 mA$ U:R*I; /* 3 V */ s:\"5 V\";", eh);
        assertThat(feld).doesNotContain("Ohm ").contains("/* 3 V */").contains("\"5 V\"");
        CalcMaxima m = new CalcMaxima(PARSER.MAXIMA, false, null);
        try {
            // PreCalc: Werte des Datensatzes werden vor dem Feld gebunden
            VarHash ds = new VarHash();
            ds.put("P", new CalcDoubleEinheit(2, at.letto.math.einheiten.RechenEinheit.parse("kW")));
            ds.put("z", new CalcComplex(3, -4));
            ds.put("M", ParserCache.getCache().calculate("[[1,2],[3,4]]", null, new CalcParams(ZielEinheit.OPTMODE.NUMERIC)));
            m.setVarsMaxima(new VarHash[]{ds, eh});
            m.execute(feld);
            assertThat(m.execute("cabs(z)").getOut()).isEqualTo("5");
            assertThat(m.execute("determinant(M)").getOut()).isEqualTo("-2");
            CalcErgebnis p = ParserCache.getCache().calculate(m.execute("P/2").getOut(), eh, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
            assertThat(p.toDouble()).isEqualTo(1000.0);
            CalcErgebnis u = m.getVars().get("U").insertVars(eh, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
            assertThat(u.toDouble()).isCloseTo(0.2, org.assertj.core.data.Offset.offset(1e-12));
            assertThat(u.rechenEinheit().getDimension())
                    .isEqualTo(at.letto.math.einheiten.RechenEinheit.parse("V").getDimension());
        } finally {
            m.close();
        }
    }
}
