/*
 * Holds one subquestion for printing, pairing the server's render data with the user's answers for
 * it and building one AnswerPrintDto per server answer. Server answers and user answer details are
 * matched purely by list position. Getters fall back to an empty string or NotScored when the user
 * data is missing, and the left and right element getters produce the two columns of an assignment
 * task, shuffled according to the subquestion's shuffle mode.
 */
package at.letto.questionservice.dto.print;

import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.question.dto.AnswerRenderDTO;
import at.letto.question.dto.SubQuestionRenderDTO;
import at.letto.tools.enums.Score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
public class SubQuestionPrintDto {


    private QuestionPrintDto parent;
    private SubQuestionRenderDTO sqInpDTO;
    private TestAntwortSqDto sqAnsDto;
    /**
     * Initialised here so the no-argument constructor also yields an empty, usable list.
     */
    private List<AnswerPrintDto> answers = new Vector<>();


    public SubQuestionPrintDto(QuestionPrintDto parent, SubQuestionRenderDTO sqInpDTO, TestAntwortSqDto sqAnsDto) {
        this.parent = parent;
        this.sqInpDTO = sqInpDTO;
        this.sqAnsDto = sqAnsDto;
        // The server answers decide the count. If the user has fewer entries, the extra positions
        // get an empty detail, e.g. 4 server answers and 2 user details give details 0, 1, new,
        // new; extra user entries are ignored.
        for (int i=0; i< sqInpDTO.getAnswers().size(); i++) {
            AnswerRenderDTO      inpDto = sqInpDTO.getAnswers().get(i);
            TestAnswerDetailDto ansDto = (sqAnsDto.getAntworten().size() <= i) ? new TestAnswerDetailDto() : sqAnsDto.getAntworten().get(i);
            answers.add(new AnswerPrintDto(this, inpDto, ansDto) );
        }
    }


    public String getAnswerText()  {
        // Returns the raw user input, or "" when there is no answer or no input.
        if (getSqAnsDto()!= null && getSqAnsDto().getInput() != null) return getSqAnsDto().getInput();
        return "";
    }

    public Score getScored() {
        // An unscored or missing answer is reported as NotScored rather than null.
        if (getSqAnsDto() != null && getSqAnsDto().getScored() != null) return getSqAnsDto().getScored();
        return Score.NotScored;
    }

    /**
     * Left column of an assignment: the answer texts in answer order, trimmed, with empty ones
     * skipped.
     */
    public Vector<String> getLinkeElemente(boolean shuffle) {
        Vector<String> ret = new Vector<>();
        List<AnswerPrintDto> qa = new ArrayList<>();
        for (AnswerPrintDto a : getAnswers()) qa.add(a);
        for (int i=0;i<qa.size();i++) {
            AnswerPrintDto a = getAnswers().get(i);
            String s = a.getAInpDto().getText().trim();
            if (s.length() > 0) ret.add(s);
        }
        // Shuffles only for Mischen or Nur_links_mischen; any other mode keeps the original order
        // even when shuffle is true.
        if (shuffle) switch (sqInpDTO.getShuffleAnswers()) {
            case Mischen:
            case Nur_links_mischen:
                Collections.shuffle(ret);
                break;
        }
        return ret;
    }

    /**
     * Right column: built the same way from each answer's answer field instead of its text.
     */
    public Vector<String> getRechteElemente(boolean shuffle) {
        Vector<String> ret = new Vector<>();
        List<AnswerPrintDto> qa = new ArrayList<>();
        for (AnswerPrintDto a : getAnswers()) qa.add(a);
        for (int i=0;i<qa.size();i++) {
            AnswerPrintDto a = getAnswers().get(i);
            String s = a.getAInpDto().getAnswer().trim();
            if (s.length() > 0) ret.add(s);
        }
        // Shuffles only for Mischen or Nur_rechts_mischen.
        if (shuffle) switch (sqInpDTO.getShuffleAnswers()) {
            case Mischen:
            case Nur_rechts_mischen:
                Collections.shuffle(ret);
                break;
        }
        return ret;
    }

    public String getScoreText() {
        if (getSqAnsDto() != null) return getSqAnsDto().getScoreText();
        return "";
    }



    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SubQuestionPrintDTO{");
        sb.append("sqInpDto:"+ getSqInpDTO());
        sb.append(", sqAnsDto:"+ getSqAnsDto());
        sb.append(", answers:"+ getAnswers().size());
        sb.append("}");
        return sb.toString();
    }

}
