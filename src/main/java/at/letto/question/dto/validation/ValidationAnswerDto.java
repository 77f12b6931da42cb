package at.letto.question.dto.validation;


import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Prüfergebnis einer Eingabe: Fehlertext ("" = gültig) und Name des Eingabefeldes */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class ValidationAnswerDto {
    private String error = "";
    private String name = "";
}
