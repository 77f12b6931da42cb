/*
 * Holds one answer of a subquestion for display, linked to its owning subquestion through parent.
 * The hand-written String setters replace null with "", so with the "" initialisers these fields
 * stay non-null even when JSON or callers pass null. Lombok still generates plain getters and
 * setters for the other fields, such as id, check, fraction and the two correctAnswer ints.
 */
package at.letto.question.dto;

import com.fasterxml.jackson.annotation.JsonBackReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Antwort für die Darstellung; alle Strings sind nie null, fraction in Prozent (0..100). */
@Getter @Setter @NoArgsConstructor
public class AnswerRenderDTO {
    private int id;
    private boolean check;
    /**
     * Back side of SubQuestionRenderDTO.answers ("sqAnswer"). JSON omits parent when writing and
     * fills it from the enclosing list when reading, which avoids a reference cycle.
     */
    @JsonBackReference("sqAnswer")
    private SubQuestionRenderDTO parent;
    private double fraction;
    private String format = "";
    private String text = "";
    private String feedback = "";
    private String tolerance = "";
    private String einheit = "";
    private int correctAnswerFormat;
    private int correctAnswerLength;
    private String maxima = "";
    private String answer = "";
    private String textHtml = "";
    private String answerImg = "";
    private String maximaSubFeld = "";

    /**
     * Used by QuestionRenderDTO.getFirstAnswers to create a placeholder answer that already knows
     * its subquestion.
     */
    public AnswerRenderDTO(SubQuestionRenderDTO parent) {
        this.parent = parent;
    }

    /**
     * Each of these setters maps null to "". Lombok skips generating a setter when one already
     * exists.
     */
    public void setFormat(String s)        { format = s == null ? "" : s; }
    public void setText(String s)          { text = s == null ? "" : s; }
    public void setFeedback(String s)      { feedback = s == null ? "" : s; }
    public void setTolerance(String s)     { tolerance = s == null ? "" : s; }
    public void setEinheit(String s)       { einheit = s == null ? "" : s; }
    public void setMaxima(String s)        { maxima = s == null ? "" : s; }
    public void setAnswer(String s)        { answer = s == null ? "" : s; }
    public void setTextHtml(String s)      { textHtml = s == null ? "" : s; }
    public void setAnswerImg(String s)     { answerImg = s == null ? "" : s; }
    public void setMaximaSubFeld(String s) { maximaSubFeld = s == null ? "" : s; }
}
