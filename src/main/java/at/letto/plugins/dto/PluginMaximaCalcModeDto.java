/*
 * Two flags that getMaxima passes to a plugin to control how its Maxima code is computed.
 */
package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Berechnungsmodus für den Maxima-Code eines Plugins */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class PluginMaximaCalcModeDto {
    private boolean useMaxima;
    private boolean preCalc;
}
