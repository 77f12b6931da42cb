/*
 * Wraps one ValidationDto with an int secret; valInfo stays null until set.
 */
package at.letto.question.dto.validation;


import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Anfrage: eine Eingabe parsen */
@Getter @Setter @NoArgsConstructor
public class ParseInputDto {
    private int secret;
    private ValidationDto valInfo;
}
