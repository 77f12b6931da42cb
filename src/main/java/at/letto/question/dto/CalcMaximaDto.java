package at.letto.question.dto;

import at.letto.data.dto.question.QuestionDTO;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ergebnis einer Maxima-Berechnung: die Frage und das Ergebnis-HTML bzw. der Fehlertext */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class CalcMaximaDto {
    private QuestionDTO q;
    private String erg = "";
}
