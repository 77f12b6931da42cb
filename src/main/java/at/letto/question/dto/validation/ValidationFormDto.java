/*
 * Carries the ValidationDto entries of one form with an int secret; valInfos starts as an empty
 * list.
 */
package at.letto.question.dto.validation;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Anfrage: mehrere Eingaben eines Formulars prüfen */
@Getter @Setter @NoArgsConstructor
public class ValidationFormDto {
    private int secret;
    private List<ValidationDto> valInfos = new ArrayList<>();
}
