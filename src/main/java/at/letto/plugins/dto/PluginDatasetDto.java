package at.letto.plugins.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Datensatz, den ein Plugin für die Frage erzeugt */
@Getter @Setter @NoArgsConstructor
public class PluginDatasetDto {
    private String name = "";
    private String bereich = "";
    private String einheit = "";
    private boolean useTemplate;
}
