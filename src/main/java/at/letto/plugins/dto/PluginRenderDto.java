package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** gerendertes Ergebnis eines Plugins (HTML bzw. LaTeX) */
@Getter @Setter @NoArgsConstructor
public class PluginRenderDto {
    private String source = "";
    private String image = "";
    private String errorMsg = "";
}
