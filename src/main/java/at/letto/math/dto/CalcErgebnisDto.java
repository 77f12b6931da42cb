package at.letto.math.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Serialisierbare Form eines CalcErgebnis: Typ (Klassenname), Textform (vom Parser lesbar), optional TeX */
@Data @NoArgsConstructor @AllArgsConstructor
public class CalcErgebnisDto {
    private String type;
    private String string;
    private String tex;
}
