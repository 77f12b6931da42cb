/*
 * Slim list row of a question, holding only id, name, type and category id; name defaults to an
 * empty string.
 */
package at.letto.data.dto.question.list;

import at.letto.tools.enums.QuestionType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Listeneintrag einer Frage (Übersicht einer Kategorie). */
@Getter @Setter @NoArgsConstructor
public class QuestionListDTO {
    private int id;
    private String name = "";
    private QuestionType questionType;
    private int idCategory;
}
