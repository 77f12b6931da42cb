package at.letto.question.dto.score;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** mehrere Antworten erzeugen */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class CreateAnswersDto {
    private List<CreateAnswerForQuestion> answersToCreate = new ArrayList<>();
    private String token = "";
}
