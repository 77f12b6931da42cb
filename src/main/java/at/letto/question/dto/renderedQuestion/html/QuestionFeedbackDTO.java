package at.letto.question.dto.renderedQuestion.html;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;

/** allgemeines Feedback einer Frage, zerlegt in den allgemeinen Teil und die Teile je Teilfrage ([Qn]) */
@Getter @Setter @NoArgsConstructor
public class QuestionFeedbackDTO {
    private String general = "";
    /** Name der Teilfrage (z.B. "Q0") -> Feedback */
    private Map<String, String> subQuestions = new LinkedHashMap<>();
}
