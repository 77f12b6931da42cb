/*
 * Renders parsed question text back to strings. GUI mode must reproduce the editor source
 * unchanged. HTML mode replaces variables and calculations with values from a VarHash, leaves
 * formulas and bracket tags for later passes, and leaves a failing calculation as its source.
 */
package at.letto.math.html;

import at.letto.math.VarHash;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.questionservice.service.QuestionCalc;
import at.letto.tools.html.HTMLMODE;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class HTMLmainRenderTest {

    /**
     * Parses in GUI mode, then renders in the given mode with the question context and the
     * variables.
     */
    private static String render(String s, HTMLMODE mode, QuestionCalc qc, VarHash vars) {
        return new HTMLmain(s, HTMLParser.HTMLPARSEMODE.GUI).toString(mode, null, qc, vars, true);
    }

    @Test
    void guiGivesEditorHtmlBack() {
        String x = "<p class=\"a\">Hallo <b>Welt</b> &amp; {U;V} {=U/R;mA} $a_{i}$ [IMG0] [Q1] [LINK0 Skript]<br/></p>"
                + "<table><tr><td>1</td></tr></table><pre>[listing lang=\"java\"]int x;[/listing]</pre>[newpage]"
                + "[PIA p \"x\"]a[PIT q \"y\"]b[/PIT][PIG g \"z\"/][/PIA]";
        // A round trip over all kinds of markup: the GUI output must equal the input character for
        // character.
        assertThat(new HTMLmain(x, HTMLParser.HTMLPARSEMODE.GUI).toString(HTMLMODE.GUI, null, null, -1)).isEqualTo(x);
    }

    @Test
    void htmlInsertsValuesAndKeepsMarkupForLaterPasses() {
        // Only getMaxima is stubbed, returning an empty string.
        QuestionCalc qc = mock(QuestionCalc.class);
        when(qc.getMaxima()).thenReturn("");
        VarHash vars = new VarHash();
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        vars.put("U", ParserCache.getCache().calculate("230 V", new VarHash(), cp));
        vars.put("R", ParserCache.getCache().calculate("1000 Ohm", new VarHash(), cp));

        // 230 V over 1000 Ohm gives 0.23 A, shown as 230 mA. Each value is written as a $…$
        // formula with its unit inside, and the pattern allows formatting between number and unit.
        String s = render("Die Spannung ist {U;V}, der Strom {=U/R;mA}.", HTMLMODE.HTML, qc, vars);
        assertThat(s).matches("Die Spannung ist \\$230[^$]*V[^$]*\\$, der Strom \\$230[^$]*mA[^$]*\\$\\.");

        s = render("$U_1=\\frac{a}{b}$ [IMG0] [Q1]", HTMLMODE.HTML, qc, vars);
        assertThat(s).isEqualTo("$U_1=\\frac{a}{b}$ [IMG0] [Q1]");

        // A calculation that fails to compute keeps its source text.
        assertThat(render("{=1/(}", HTMLMODE.HTML, qc, vars)).isEqualTo("{=1/(}");
    }
}
