/*
 * Identifies a question by name, id and QuestionType; questionType stays null until set.
 */
package at.letto.questionservice.service.dto;

import at.letto.tools.enums.QuestionType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Eine Frage im Kategorie-Baum */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Question {
    private String name = "";
    private int id;
    private QuestionType questionType;
}
