package at.letto.question.dto.score;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Antwort eines Schülers mit dem Token des Benutzers */
@Getter @Setter @NoArgsConstructor
public class AntwortMitToken {
    private String token = "";
    private TestAntwortDto a;
    private String lastAnswer = "";
}
