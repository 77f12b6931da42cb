package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Informationen für den Konfigurationsdialog eines Plugins */
@Getter @Setter @NoArgsConstructor
public class PluginConfigurationInfoDto {
    private String configurationID = "";
    private String configurationUrl = "";
    private boolean useQuestion;
    private boolean useVars;
    private String errorMsg = "";
}
