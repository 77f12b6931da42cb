/*
 * Joins one answer's HTML render data with the user's input and the scoring result for one
 * subquestion. It provides the plugin answer view, answered or blank checks, and CSS classes for
 * matching and checkbox tasks.
 */
package at.letto.questionservice.dto.renderedQuestion;

import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.question.dto.renderedQuestion.html.AnswerHtmlDTO;
import at.letto.questionservice.dto.score.ErgAnswerDto;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class InputAnswer{

    private AnswerHtmlDTO html;
    private TestAnswerDetailDto input;
    /**
     * Scoring result, which may be null; the three-argument constructor leaves it unset.
     */
    private ErgAnswerDto erg;
    private InputSubQuestion parent;

    public InputAnswer(AnswerHtmlDTO html, TestAnswerDetailDto input, InputSubQuestion parent) {
        this.html   = html;
        this.input  = input;
        this.parent = parent;
    }

    /**
     * Each lookup is guarded on its own, so a failure leaves only that value at its default (null
     * result, empty text or empty unit). Text and unit come from the parent's first result answer,
     * not from this one.
     */
    public PluginAnswerDto toPluginAnswerDto (boolean allowJson) {
        CalcErgebnisDto ergebnis = null;
        String answerText = "", ze = "";
        try { ergebnis = getErg().getErg().toCalcErgebnisDto(allowJson); } catch (Exception e) {}
        try { answerText = getParent().getErgebnis().getErgAnswers().get(0).getText(); } catch (Exception e) {}
        try { ze = getParent().getErgebnis().getErgAnswers().get(0).getZielEinheit().toString(); } catch (Exception e) {}
        return new PluginAnswerDto(ergebnis, answerText,ze);
    }

    /**
     * Whitespace-only input counts as not answered.
     */
    public boolean isAnswered() {
        if (input == null) return false;
        return ( input.getInput() != null && !input.getInput().trim().isEmpty());
    }

    public boolean isText() {
        if (html == null) return false;
        return ( html.getHtmlText() != null && !html.getHtmlText().trim().isEmpty());
    }

    public boolean isAnswer() {
        if (html == null) return false;
        return ( html.getHtmlAnswer() != null && !html.getHtmlAnswer().trim().isEmpty());
    }


    /**
     * Compares only html and input; erg and parent are left out, so hashCode must use the same two
     * fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InputAnswer that = (InputAnswer) o;
        return Objects.equals(html, that.html) &&
                Objects.equals(input, that.input);
    }

    @Override
    public int hashCode() {
        return Objects.hash(html, input);
    }

    @Override
    public String toString() {
        return html.getHtmlText() + ": "+ ((erg != null) ? erg.getFraction() : " ") +": " + input.getInput();
    }

    public String getAnswer() { return html.getShortAnswer(); }

    public String getAnswerImg() { return html.getHtmlAnswer(); }

    public String getAnswerServer() { return input.getInput(); }

    public String  getHtmlText() { return html.getHtmlText(); }

    public void setAnswerServer(String inputSchueler) {
        input.setInput(inputSchueler);
    }

    public String getColorClassMatching () { return isAnswerMatchingOK() ? "ergTrue" : "ergFalse"; }

    public boolean isAnswerMatchingOK() {
        // The && binds before the ||, so this is true when the short answer equals the input, or
        // when the input and the HTML text are both empty.
        return (getAnswer().equals(getAnswerServer()) ||  getAnswerServer().isEmpty() && getHtmlText().isEmpty());
    }

    public String getColorClass () {
        // Inputs longer than two characters get no colour class at all.
        if (input.getInput().length() > 2) return "";
        return ( isAnswerOK()? "ergTrue" : "ergFalse");
    }

    public boolean isAnswerOK() {
        // The int cast turns a fraction of 0.5 into 0, which is then treated as a wrong option. A
        // positive value needs a checked box and 0 or less needs an unchecked box for the answer
        // to count as right.
        int x = (int)erg.getFraction();
        if ( (x > 0) && input.isServerCB()) return true;
        if ( (x <= 0) && ! input.isServerCB())  return true;
        return false;
    }
}
