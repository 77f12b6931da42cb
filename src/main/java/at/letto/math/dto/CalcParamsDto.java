/*
 * Carries calculation settings as text: mode names, the tolerance's text form and the symbolic
 * flag.
 */
package at.letto.math.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Serialisierbare Form von CalcParams für Plugins */
@Data @NoArgsConstructor @AllArgsConstructor
public class CalcParamsDto {
    private String optmode;
    private String calcmode;
    private String toleranz;
    private boolean symbolicMode;
}
