package at.letto.plugins.dto;

import at.letto.math.dto.CalcErgebnisDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Antwort eines Schülers an ein Plugin: Ergebnis, Antworttext, Zieleinheit */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class PluginAnswerDto {
    private CalcErgebnisDto ergebnis;
    private String answerText = "";
    private String zielEinheit = "";
}
