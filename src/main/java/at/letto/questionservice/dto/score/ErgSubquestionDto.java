/*
 * Groups one subquestion's name, grade, difficulty and expected answer options as ErgAnswerDto
 * entries.
 */
package at.letto.questionservice.dto.score;

import at.letto.tools.enums.Schwierigkeit;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/** Erwartete Ergebnisse einer Teilfrage */
@Data
@NoArgsConstructor
public class ErgSubquestionDto {
    private String sqName = "";
    /** Punkte der Teilfrage */
    private double grade;
    /**
     * No default, so null until set.
     */
    private Schwierigkeit schwierigkeit;
    private List<ErgAnswerDto> ergAnswers = new ArrayList<>();
}
