/*
 * Rendered subquestion for the browser. parent is the back side of QuestionHtmlDTO.subQuestions
 * ("htmlSq") and is restored when JSON is read. The plugin is stored only by name, and getPlugin
 * looks it up in the parent question's plugin map, so the plugin objects are written once per
 * question. Answers and right sides are plain lists without back references.
 */
package at.letto.question.dto.renderedQuestion.html;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Gerenderte Teilfrage; equals/hashCode = Objekt-Identität. */
@Getter @Setter @NoArgsConstructor
public class SubQuestionHtmlDTO {
    @JsonBackReference("htmlSq")
    private QuestionHtmlDTO parent;
    private String htmlText = "";
    /** Einheit der ersten Antwort */
    private String eh = "";
    private int idSq;
    private ValidationInfoDto validierungsInfo;
    private ZielEinheit.InputMode inputMode;
    private SQMODE mode;
    private double points;
    private String name = "";
    private String zielTyp = "";
    private String feedback = "";
    /**
     * Not a managed reference, because AnswerHtmlDTO has no parent field.
     */
    private List<AnswerHtmlDTO> answers = new ArrayList<>();
    /** JSON eines PluginDto */
    private String pluginDto = "";
    private String pluginName = "";
    private String pluginTyp = "";
    private AntwortenMischen antwortenMischen;
    /**
     * Starts as true, so a subquestion counts as visible unless it is set otherwise.
     */
    private boolean visible = true;
    /** Eingabe einer Matrix (null = keine Matrixeingabe) */
    private List<List<Value>> matrixInp;
    private List<MatchingRightSide> rightSides = new ArrayList<>();

    /**
     * Used by QuestionHtmlDTO.getFirstSubquestion to add a placeholder linked to its question.
     */
    public SubQuestionHtmlDTO(QuestionHtmlDTO parent) {
        this.parent = parent;
    }

    /** Plugin dieser Teilfrage aus der Plugin-Liste der Frage, null wenn keines */
    @JsonIgnore
    public LettoPlugin getPlugin() {
        // Returns null when there is no parent (for example, when the object was built with the
        // no-arg constructor and never attached), when the question has no plugin map, or when
        // pluginName is null. An unknown name also gives null through Map.get. @JsonIgnore keeps
        // this lookup out of the JSON.
        if (parent == null || parent.getPlugins() == null || pluginName == null) return null;
        return parent.getPlugins().get(pluginName);
    }
}
