/*
 * Answer of a subquestion as it travels in JSON. parent is the back reference paired with
 * SubQuestionDTO's "sqAnswer" list, so Jackson leaves it out when writing and sets it again when
 * reading. The string fields start empty instead of null.
 */
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonBackReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Antwort einer Teilfrage des Daten-Services; fraction in Prozent (0..100). */
@Getter @Setter @NoArgsConstructor
public class AnswerDTO {
    private int id;
    private boolean check;
    @JsonBackReference("sqAnswer")
    private SubQuestionDTO parent;
    private double fraction;
    private String format = "";
    private String text = "";
    private String feedback = "";
    private String tolerance = "";
    private String einheit = "";
    private int correctAnswerFormat;
    private int correctAnswerLength;
    private String maxima = "";
    private String answer = "";
}
