/*
 * Holds named results in a map whose iteration order is the order of insertion.
 */
package at.letto.math.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.LinkedHashMap;

/** Serialisierbare Form einer VarHash: Name -> Ergebnis */
@Data @NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VarHashDto {
    private LinkedHashMap<String, CalcErgebnisDto> vars = new LinkedHashMap<>();

    /**
     * Returns null when the map itself is null or the name is not in it.
     */
    public CalcErgebnisDto getCalcErgebnisDto(String name) {
        return vars == null ? null : vars.get(name);
    }
}
