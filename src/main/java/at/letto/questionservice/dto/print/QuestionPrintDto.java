/*
 * Builds the print tree for one question: each server subquestion becomes a SubQuestionPrintDto,
 * which in turn creates its AnswerPrintDto children. User answers are matched to subquestions by
 * name, and missing ones are replaced by empty DTOs so the rest of the tree can read them without
 * null checks. The helper getters then pull answer texts out of that tree for layouts such as
 * choice lists and drag and drop.
 */
package at.letto.questionservice.dto.print;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.SubQuestionRenderDTO;
import at.letto.tools.enums.SQMODE;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
public class QuestionPrintDto {

    private QuestionRenderDTO qInpDto; // Frage vom Server
    private TestAntwortDto qAnsDto; // Antwort des Nutzers
    private List<SubQuestionPrintDto> subQuestions; // alle Teilfragen einer Frage
    /**
     * Records whether a real user answer was passed in, since qAnsDto itself is always replaced by
     * an empty DTO when missing.
     */
    private boolean hasStudentAnswer = false;


    public QuestionPrintDto(QuestionRenderDTO qInpDto, TestAntwortDto qAnsDto) {
        this.qInpDto = qInpDto;
        hasStudentAnswer = (qAnsDto != null);
        this.qAnsDto = (qAnsDto != null) ? qAnsDto : new TestAntwortDto();
        subQuestions = new Vector<>();
        for (SubQuestionRenderDTO sq : qInpDto.getSubQuestions()) {
            // Swaps the null parameter, not the field, for an empty DTO so the stream lookup below
            // still has something to search.
            if ( qAnsDto == null ) qAnsDto = new TestAntwortDto();
            // Takes the first user entry whose sq name equals the subquestion name; with no match
            // the subquestion gets an empty answer.
            TestAntwortSqDto sqAnswer = qAnsDto.getSqAntworten().stream().filter(sqA -> sqA.getSq().equals(sq.getName())).findFirst().orElse(new TestAntwortSqDto());
            subQuestions.add(new SubQuestionPrintDto(this, sq, sqAnswer ));
        }
    }

    public double getPointsAntwort() {
        if (getQAnsDto() != null) return getQAnsDto().getPoints();
        else return 0;
    }

    public Vector<AnswerPrintDto> getAnswers(boolean shuffle) {
        Vector<AnswerPrintDto> ret = new Vector<>();
        // Uses only the first subquestion, so an empty subquestion list makes get(0) throw.
        // Answers with null or blank text are left out.
        for (AnswerPrintDto x : getSubQuestions().get(0).getAnswers()) if (x.getAInpDto().getText() != null && x.getAInpDto().getText().trim().length() > 0 ) ret.add(x);
        if (shuffle) Collections.shuffle(ret);
        return ret;
    }

    public Vector<String> getDragAndDropAntworten() {
        // The set drops duplicate texts, so each distinct text appears once in the pool.
        HashSet<String> answers = new HashSet<>();
        for (SubQuestionPrintDto q : getSubQuestions()) {
            if (q.getSqInpDTO().getMode()==SQMODE.TEXT) {
                for (AnswerPrintDto a : q.getAnswers()) answers.add( a.getAInpDto().getText() );
            }
        }
        Vector<String> ret = new Vector<>();
        ret.addAll(answers);
        // Always shuffles, because the set order is not a meaningful order anyway.
        Collections.shuffle(ret);
        return ret;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("QuestionPrintDTO{");
        sb.append("qInpDto:"+ getQInpDto());
        sb.append(", qAnsDto:"+ getQAnsDto());
        sb.append(", sq:"+ getSubQuestions().size());
        sb.append("}");
        return sb.toString();
    }

}
