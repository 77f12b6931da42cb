/*
 * Question data sent along with plugin calls such as getHTML, getMaxima and getImage; Lombok
 * generates accessors and both constructors, and the string and list fields start empty instead of
 * null when the no-args constructor is used.
 */
package at.letto.plugins.dto;

import at.letto.math.dto.VarHashDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Daten einer Frage, die ein Plugin benötigt */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class PluginQuestionDto {
    private long id;
    private String name = "";
    private String maximaDefs = "";
    private String moodlemac = "";
    private double points;
    private List<PluginSubQuestionDto> subQuestions = new ArrayList<>();
    private String maxima = "";
    private List<String> images = new ArrayList<>();
    private List<String> imagesBase64 = new ArrayList<>();
    private int nr;
    private VarHashDto cvars;
    private VarHashDto vars;
    private VarHashDto varsMaxima;
    private VarHashDto mvars;
}
