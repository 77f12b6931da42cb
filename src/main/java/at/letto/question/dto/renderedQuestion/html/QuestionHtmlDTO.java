package at.letto.question.dto.renderedQuestion.html;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Gerenderte Frage für den Browser (wird im QuestionInfo-Cache gespeichert). */
@Getter @Setter @NoArgsConstructor
public class QuestionHtmlDTO {
    private int idQuestion;
    private String name = "";
    private String pluginDefinition = "";
    private QuestionType questionType;
    private LueckentextMode single;
    private boolean addDocumentsPossible;
    /** Plugins der Frage; die konkrete Klasse wird im JSON mitgeschrieben, damit sie beim Lesen wiederhergestellt wird */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
    private Map<String, LettoPlugin> plugins;
    private String jsPlugins = "";
    private String feedback = "";
    /** zerlegtes allgemeines Feedback; != null kennzeichnet einen gültigen Cache-Eintrag */
    private QuestionFeedbackDTO feedbackDto;
    private String jsPluginsFeedback = "";
    private boolean randomDataset;
    private String copyright = "";
    private double pruefenAbzug;
    @JsonManagedReference("htmlSq")
    private List<SubQuestionHtmlDTO> subQuestions = new ArrayList<>();
    private boolean decryptError;

    public void setSubQuestions(List<SubQuestionHtmlDTO> l) { subQuestions = l == null ? new ArrayList<>() : l; }

    /** erste Teilfrage; fehlt sie, wird eine leere angelegt */
    @JsonIgnore
    public SubQuestionHtmlDTO getFirstSubquestion() {
        if (subQuestions.isEmpty()) subQuestions.add(new SubQuestionHtmlDTO(this));
        return subQuestions.get(0);
    }
}
