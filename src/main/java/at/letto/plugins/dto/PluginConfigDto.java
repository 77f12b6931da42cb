package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ergebnis des Setzens einer Plugin-Konfiguration */
@Getter @Setter @NoArgsConstructor
public class PluginConfigDto {
    private String configurationID = "";
    private String config = "";
    private String errorMsg = "";
}
