/*
 * Bundles CreateAnswerForQuestion jobs with a token into one request; both fields start empty
 * rather than null.
 */
package at.letto.question.dto.score;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** mehrere Antworten erzeugen */
@Getter @Setter @NoArgsConstructor
public class CreateAnswersDto {
    private List<CreateAnswerForQuestion> answersToCreate = new ArrayList<>();
    private String token = "";
}
