package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Bild eines Plugins */
@Getter @Setter @NoArgsConstructor
public class PluginImageResultDto {
    private String base64Image = "";
    private String errorMsg = "";
}
