package at.letto.question.serviceStatic;

import at.letto.question.dto.renderedQuestion.html.QuestionFeedbackDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Zerlegt das allgemeine Feedback einer Frage. */
public class QuestionFeedbackService {

    private static final Pattern SQ = Pattern.compile("\\[(Q\\d+)\\]");

    /**
     * Text vor dem ersten [Qn] ist das allgemeine Feedback, der Text nach [Qn] bis zum nächsten [Q..] oder
     * zum Ende gehört zur Teilfrage Qn. Liefert nie null.
     */
    public static QuestionFeedbackDTO loadFeedback(String feedbackHtml) {
        QuestionFeedbackDTO dto = new QuestionFeedbackDTO();
        if (feedbackHtml == null) return dto;
        Matcher m = SQ.matcher(feedbackHtml);
        String name = null;
        int start = 0;
        while (m.find()) {
            put(dto, name, feedbackHtml.substring(start, m.start()));
            name = m.group(1);
            start = m.end();
        }
        put(dto, name, feedbackHtml.substring(start));
        return dto;
    }

    private static void put(QuestionFeedbackDTO dto, String name, String text) {
        if (name == null) dto.setGeneral(text.trim());
        else dto.getSubQuestions().merge(name, text.trim(), (a, b) -> a + b);
    }
}
