package at.letto.math.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Toleranz für Plugins: Wert, Modus (RELATIV, ABSOLUT, STELLEN) und der Maxima-Code der Frage */
@Data @NoArgsConstructor @AllArgsConstructor
public class ToleranzDto {
    private double toleranz;
    private String mode;
    private String maxima;
}
