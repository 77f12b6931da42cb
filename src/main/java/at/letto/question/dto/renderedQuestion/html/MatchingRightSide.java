/*
 * One right-hand item of a matching question, in HTML and in short form.
 * SubQuestionHtmlDTO.rightSides holds these items.
 */
package at.letto.question.dto.renderedQuestion.html;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** rechte Seite einer Zuordnungsfrage */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class MatchingRightSide {
    private String htmlAnswer = "";
    private String shortAnswer = "";
}
