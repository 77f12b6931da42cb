/*
 * Reference to a question in an imported category tree. It carries only the name, id and question
 * type, not the question content.
 */
package at.letto.question.dto.importExport;

import at.letto.tools.enums.QuestionType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Frage eines importierten Kategorie-Baums */
@Getter @Setter @NoArgsConstructor
public class QuestionExportToQuestionService {
    private String name = "";
    private int id;
    private QuestionType typ;
}
