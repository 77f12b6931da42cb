/*
 * Rendered answer. @Data generates equals and hashCode over all fields, so answers with the same
 * content compare equal, unlike the identity-compared subquestion DTOs.
 */
package at.letto.question.dto.renderedQuestion.html;

import at.letto.math.einheiten.ZielEinheit;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Gerenderte Antwort (Wertobjekt). */
@Data @NoArgsConstructor
public class AnswerHtmlDTO {
    private String text = "";
    private String htmlText = "";
    private String htmlAnswer = "";
    private String shortAnswer = "";
    private ZielEinheit zielEinheit;
    private String feedback = "";
    private int index;
}
