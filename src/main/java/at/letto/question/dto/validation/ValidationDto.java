/*
 * Bundles input text, ValidationInfoDto, eh and field name; the strings start empty,
 * validationInfo null until set.
 */
package at.letto.question.dto.validation;

import at.letto.math.dto.ValidationInfoDto;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** eine zu prüfende Eingabe */
@Getter @Setter @NoArgsConstructor
public class ValidationDto {
    private String input = "";
    private ValidationInfoDto validationInfo;
    private String eh = "";
    private String name = "";
}
