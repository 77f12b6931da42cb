package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Teilfrage (Name, Punkte) für ein Plugin; toString ist stabil (Prüfsumme) */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class PluginSubQuestionDto {
    private String name = "";
    private double points;

    @Override
    public String toString() {
        return name + ":" + points;
    }
}
