package at.letto.math.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Beschreibt den Typ des erwarteten Ergebnisses für die Prüfung der Eingabe */
@Data @NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidationInfoDto {
    private boolean calcComplex, calcComplexEinheit, calcDouble, numeric, calcDoubleEinheit, calcLong,
            calcNumber, calcPhysical, calcPolynom, calcRational, calcSymbol, calcString;
}
