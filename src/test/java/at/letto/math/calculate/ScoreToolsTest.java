/*
 * Checks how ScoreTools grades a student's input against a computed solution. Each case passes the
 * input, the solution value and a target-unit definition through score, then asserts the resulting
 * Score status and points. Separate tests cover numbers with units, symbolic formulas, exact
 * integer formats, and the validation and preview helpers.
 */
package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.enums.Score;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Bewertung von Schülereingaben */
class ScoreToolsTest {

    /**
     * A 1% tolerance: 20.1 W against 20 W is 0.5 % off and still OK, while 25 W is 25 % off and
     * fails.
     */
    private static final CalcToleranz TOL = new CalcToleranz("1%");

    /**
     * Full marks are fixed at 2.0, and 0.5 is passed as the further numeric argument. With these
     * values, a unit error below yields 1.0 point.
     */
    private static ScoreInfoDto score(String eingabe, CalcErgebnis wert, String ze, boolean symbolic) {
        return ScoreTools.scoreAnswer(null, eingabe, null, wert, new ZielEinheit(ze), 2.0, TOL, null, 0.5, symbolic);
    }

    @Test
    void zahlenMitEinheiten() {
        CalcErgebnis p = new CalcDoubleEinheit(20, RechenEinheit.parse("W"));
        // Equal SI values pass with or without the target unit: 0.02 kW equals 20 W. A bare 20 is
        // accepted because the target W is not forced.
        for (String ok : new String[]{"20 W", "0.02 kW", "20.1 W", "20"}) {
            ScoreInfoDto s = score(ok, p, "W", false);
            assertThat(s.getStatus()).as(ok).isEqualTo(Score.OK);
            assertThat(s.getPunkte()).as(ok).isEqualTo(2.0);
        }
        ScoreInfoDto falsch = score("25 W", p, "W", false);
        assertThat(falsch.getStatus()).isEqualTo(Score.FALSCH);
        assertThat(falsch.getPunkte()).isEqualTo(0.0);
        // erzwungene Einheit: die Zahl stimmt, die Einheit fehlt bzw. ist falsch
        for (String eh : new String[]{"20", "20 V"}) {
            // A leading = forces the unit. A correct number with a missing or foreign unit then
            // scores EINHEITENFEHLER with half of the 2.0 points.
            ScoreInfoDto s = score(eh, p, "=W", false);
            assertThat(s.getStatus()).as(eh).isEqualTo(Score.EINHEITENFEHLER);
            assertThat(s.getPunkte()).as(eh).isEqualTo(1.0);
        }
        assertThat(score("20 W", p, "=W", false).getStatus()).isEqualTo(Score.OK);
        // unbrauchbare Lösung
        assertThat(score("20 W", new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "x"), "W", false).getStatus())
                .isEqualTo(Score.FALSCH_Lehrer);
        // A target V whose dimension does not match the solution in W is blamed on the question,
        // not on the student.
        assertThat(score("20 W", p, "V", false).getStatus()).isEqualTo(Score.EINHEITENFEHLER_Lehrer);
        // Unparsable input such as an unclosed bracket scores FALSCH instead of throwing.
        assertThat(score("3*(4", p, "W", false).getStatus()).isEqualTo(Score.FALSCH);
    }

    @Test
    void symbolischeAntworten() {
        // The solution 2*x+1 stays symbolic because it is computed with OPTMODE.NONE. Answers are
        // compared as expressions, so the reordered 1+2*x passes and 2*x does not.
        CalcErgebnis f = ParserCache.getCache().calculate("2*x+1", null, new CalcParams(ZielEinheit.OPTMODE.NONE));
        assertThat(score("1+2*x", f, "symbolic", false).getStatus()).isEqualTo(Score.OK);
        assertThat(score("2*x", f, "symbolic", false).getStatus()).isEqualTo(Score.FALSCH);
        // The last argument turns on symbolic comparison even with an empty target unit, so x+x+1
        // counts as equal.
        assertThat(score("x+x+1", f, "", true).getStatus()).isEqualTo(Score.OK);
    }

    @Test
    void ganzzahlenExakt() {
        // Integer solutions are read in the format the target names: hex FF is 255, FE is not.
        assertThat(score("FF", new CalcLong(255), "hex", false).getStatus()).isEqualTo(Score.OK);
        assertThat(score("FE", new CalcLong(255), "hex", false).getStatus()).isEqualTo(Score.FALSCH);
        assertThat(score("192.168.0.1", new CalcLong(3232235521L), "ip", false).getStatus()).isEqualTo(Score.OK);
        // 1001 against 1000 is only 0.1 % off, inside the 1% tolerance, yet it fails: integer
        // targets compare exactly.
        assertThat(score("1001", new CalcLong(1000), "long", false).getStatus()).isEqualTo(Score.FALSCH);
        assertThat(score("1.3.2024", new CalcLong(1709251200L), "date", false).getStatus()).isEqualTo(Score.OK);
        // A non-integer solution of 5.5 with an integer target is reported as a fault in the
        // question's unit setup, not in the answer.
        assertThat(score("5", new CalcDouble(5.5), "long", false).getStatus()).isEqualTo(Score.ANGABEFEHLER_EH);
    }

    @Test
    void eingabenPruefenUndVorschau() {
        // validate returns null for valid input and a message otherwise. For an unknown variable,
        // the message names it.
        ValidationInfoDto vi = new CalcDouble(1).getValidationInfo();
        assertThat(ScoreTools.validate("3*(4", vi, "", null, true)).isNotBlank();
        assertThat(ScoreTools.validate("3*4", vi, "", null, true)).isNull();
        assertThat(ScoreTools.validate("3*y", vi, "", null, true)).contains("y");
        // parseAnswer yields a CalcError on bad syntax and accepts a decimal comma, so 20,5 W
        // reads as 20.5.
        assertThat(ScoreTools.parseAnswer("3*(4", new CalcDouble(12), new ZielEinheit(), true, null)).isInstanceOf(CalcError.class);
        assertThat(ScoreTools.parseAnswer("20,5 W", new CalcDouble(12), new ZielEinheit(), true, null).toDouble()).isEqualTo(20.5);
        // The TeX preview of unparsable input is a single space. A valid input keeps the unit as
        // typed (kW) rather than the target W.
        assertThat(ScoreTools.parseEingabeTex("3*(4", vi, "", null)).isEqualTo(" ");
        assertThat(ScoreTools.parseEingabeTex("20 kW", vi, "W", null)).contains("kW");
    }
}
