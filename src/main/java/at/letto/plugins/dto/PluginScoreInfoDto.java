package at.letto.plugins.dto;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.tools.enums.Score;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Bewertung einer Plugin-Antwort durch den Plugin-Service */
@Getter @Setter @NoArgsConstructor
public class PluginScoreInfoDto {
    private double punkteIst;
    private double punkteSoll;
    private Score status;
    private String htmlScoreInfo = "";
    private String feedback = "";
    /** Ergebnis des Schülers (null, wenn das Plugin keines liefert) */
    private CalcErgebnisDto schuelerErgebnis;
}
