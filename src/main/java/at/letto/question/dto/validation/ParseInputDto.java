package at.letto.question.dto.validation;


import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Anfrage: eine Eingabe parsen */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class ParseInputDto {
    private int secret;
    private ValidationDto valInfo;
}
