/*
 * Subquestion in the render tree. It points back to its question through "qSq" and manages its
 * answers ("sqAnswer") and competences ("sqKomp"), whose parent links are rebuilt when JSON is
 * read. String and list setters replace null, so callers like QuestionRenderDTO.getFirstAnswers
 * can use answers directly. Because equals and hashCode are not overridden, two subquestions with
 * the same content are still different map keys.
 */
package at.letto.question.dto;

import at.letto.plugins.dto.PluginDto;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Teilfrage für die Darstellung; equals/hashCode = Objekt-Identität (wird als HashMap-Schlüssel verwendet). */
@Getter @Setter @NoArgsConstructor
public class SubQuestionRenderDTO {
    private int id;
    private String maxima = "";
    private double grade;
    private SQMODE mode;
    /** null = Einstellung der Frage übernehmen */
    private AntwortenMischen shuffleAnswers;
    private Schwierigkeit schwierigkeit;
    private String name = "";
    /** "pluginName:buttonText;params" */
    private String pluginInfo = "";
    @JsonManagedReference("sqAnswer")
    private List<AnswerRenderDTO> answers = new ArrayList<>();
    @JsonBackReference("qSq")
    private QuestionRenderDTO parent;
    @JsonManagedReference("sqKomp")
    private List<KompetenzSqRenderDTO> kompetenzen = new ArrayList<>();
    private PluginDto pluginDto;
    private String textFeedback = "";
    private int[] reihenfolge;
    private int[] reihenfolgeZuordnung;

    /**
     * Used by QuestionRenderDTO.getFirstSubquestion to create a placeholder already attached to
     * its question.
     */
    public SubQuestionRenderDTO(QuestionRenderDTO parent) {
        this.parent = parent;
    }

    /**
     * Each of these setters stores "" instead of null.
     */
    public void setMaxima(String s)       { maxima = s == null ? "" : s; }
    public void setName(String s)         { name = s == null ? "" : s; }
    public void setPluginInfo(String s)   { pluginInfo = s == null ? "" : s; }
    public void setTextFeedback(String s) { textFeedback = s == null ? "" : s; }
    /**
     * A null list becomes a new empty ArrayList. This keeps getFirstAnswers from failing on
     * answers.isEmpty().
     */
    public void setAnswers(List<AnswerRenderDTO> l)          { answers = l == null ? new ArrayList<>() : l; }
    public void setKompetenzen(List<KompetenzSqRenderDTO> l) { kompetenzen = l == null ? new ArrayList<>() : l; }
}
