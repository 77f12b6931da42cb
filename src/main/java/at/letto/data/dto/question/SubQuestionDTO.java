/*
 * Subquestion in the middle of the graph. parent points back to QuestionDTO through "qSq". answers
 * ("sqAnswer") and kompetenzen ("sqKomp") are managed lists whose entries point back here. Both
 * lists start empty.
 */
package at.letto.data.dto.question;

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

/** Teilfrage des Daten-Services (Identitäts-equals, kein toString über den parent). */
@Getter @Setter @NoArgsConstructor
public class SubQuestionDTO {
    private int id;
    private String maxima = "";
    private double grade;
    private SQMODE mode;
    private AntwortenMischen shuffleAnswers;
    private Schwierigkeit schwierigkeit;
    private String name = "";
    private String pluginInfo = "";
    @JsonManagedReference("sqAnswer")
    private List<AnswerDTO> answers = new ArrayList<>();
    @JsonBackReference("qSq")
    private QuestionDTO parent;
    @JsonManagedReference("sqKomp")
    private List<KompetenzSubquestionDTO> kompetenzen = new ArrayList<>();
}
