/*
 * Checks that InputSubQuestion returns an empty correct solution, and throws nothing, in two
 * cases: a single-choice sub-question whose answers and inputs are null, and one built from only
 * its parent InputQuestion.
 */
package at.letto.questionservice.dto.renderedQuestion;

import at.letto.question.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.tools.enums.SQMODE;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class InputSubQuestionTest {

    /** Auswahl-Teilfrage ohne Eingabe (answers == null) und Platzhalter: keine korrekte Lösung, keine Ausnahme */
    @Test
    void korrekteLoesungOhneAntworten() {
        SubQuestionHtmlDTO angabe = new SubQuestionHtmlDTO();
        angabe.setMode(SQMODE.SINGLECHOICE);
        assertThat(new InputSubQuestion(angabe, null, null, new InputQuestion()).getKorrekteLoesung()).isEmpty();
        assertThat(new InputSubQuestion(new InputQuestion()).getKorrekteLoesung()).isEmpty();
    }
}
