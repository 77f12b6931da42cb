/*
 * A message with an icon attached to a question. It refers to the question only by idQuestion, not
 * by an object link.
 */
package at.letto.question.dto;

import at.letto.tools.enums.IconType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Kommentar (Warnung, Sperre ...) zu einer Frage. */
@Getter @Setter @NoArgsConstructor
public class QuestionKommentarDTO {
    private int id;
    private int idQuestion;
    private String message = "";
    private IconType icon;
}
