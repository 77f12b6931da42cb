/*
 * Wraps one answer of a subquestion for printing, pairing the server's render data with the user's
 * stored answer detail and a back-reference to the owning subquestion. Grade, checkbox state and
 * tolerance are all read from these two objects when asked for; nothing is cached.
 */
package at.letto.questionservice.dto.print;

import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.math.calculate.CalcToleranz;
import at.letto.question.dto.AnswerRenderDTO;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
public class AnswerPrintDto {

    /**
     * Owning subquestion; set by the constructor and not read by any method here.
     */
    private SubQuestionPrintDto parent;
    private AnswerRenderDTO   aInpDto; // Antwort auf der Serverseite
    private TestAnswerDetailDto aAnsDto; // komplette Antwort des Nutzers

    /**
     * Called by the subquestion constructor once per answer position, so aAnsDto is never null
     * there, though it may be an empty detail.
     */
    public AnswerPrintDto(SubQuestionPrintDto parent, AnswerRenderDTO aInpDto, TestAnswerDetailDto aAnsDto) {
        this.aInpDto = aInpDto;
        this.aAnsDto = aAnsDto;
        this.parent = parent;
    }

    /**
     * Notwendig um an konstanter Stelle zu erkennen ob etwas richtig oder falsch ist
     */
    public int getGrade() {
        // The int cast drops any fractional part, so a fraction of 0.9 gives 0 and 1.0 gives 1.
        return (int)aInpDto.getFraction();
    }
    public String getAnswerServer() { return aInpDto.getAnswer(); }
    /**
     * Without a user answer the box counts as unchecked.
     */
    public boolean isServerCB() { if (getAAnsDto() != null) return getAAnsDto().isServerCB();  else return false;  }

    public CalcToleranz getToleranz() { return new CalcToleranz( getAInpDto().getTolerance() ); }
    /**
     * Reads the tolerance string in one of three forms: percent, a trailing g, or a plain number.
     * Any text that does not parse gives 0.
     */
    public double getDoubleTolerance() {
        String p = "(.*)\\%";
        Pattern pattern = Pattern.compile(p);
        Matcher m = pattern.matcher(getAInpDto().getTolerance());

        // find() with the greedy group takes everything before the last percent sign, so "5%"
        // gives "5" and returns 0.05.
        if (m.find()) {
            MatchResult result = m.toMatchResult();
            try {
                return Double.parseDouble(result.group(1))/100.0;
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            // Only reached when there is no percent sign; "0.1g" gives 0.1 without scaling.
            p = "(.*)g";
            pattern = Pattern.compile(p);
            m = pattern.matcher(getAInpDto().getTolerance());
            if (m.find()) {
                MatchResult result = m.toMatchResult();
                try {
                    return Double.parseDouble(result.group(1));
                } catch (NumberFormatException e) {
                    return 0;
                }
            } else {
                // Kein gregex gefunden. Dann ist das eine Absolute Zahl und gleich zurückgeben
                try {
                    // Neither suffix matched, so "0.2" is parsed as is and returns 0.2.
                    return (Double.parseDouble(getAInpDto().getTolerance()));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AnswerPrintDTO{");
        sb.append("aInpDto:"+ getAInpDto());
        sb.append(", aAnsDto:"+ getAAnsDto());
        sb.append("}");
        return sb.toString();
    }

}
