/*
 * Carries one scoring request for several test answers: the answer mode, the answers in a, two
 * flags and a token.
 */
package at.letto.question.dto.score;

import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Auftrag: mehrere Antworten bewerten */
@Getter @Setter @NoArgsConstructor
public class ScoreMultipleQuestions {
    /**
     * Has no default, so it stays null until set.
     */
    private AnswerMode mode;
    private List<TestAntwortDto> a = new ArrayList<>();
    private boolean clearLehrerBeurteilung;
    private boolean abzugMehrfachbeantwortung;
    private String token = "";
}
