/*
 * Bundles a rendered question, the submitted answer and the result texts for each subquestion into
 * one object. The all-args constructor takes them in field order: angabe, input, ergebnisseText.
 */
package at.letto.question.dto;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.question.dto.score.SqErgebnisseText;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** gerenderte Frage mit der (letzten) Antwort und den Ergebnistexten je Teilfrage */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class QuestionWithAnswer {
    private QuestionHtmlDTO angabe;
    private TestAntwortDto input;
    private List<SqErgebnisseText> ergebnisseText;
}
