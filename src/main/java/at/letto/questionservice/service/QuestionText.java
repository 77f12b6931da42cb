package at.letto.questionservice.service;

import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.QuestionTextDTO;

/**
 * Indices into getMoodleTexte(); 6 and 7 are not named here.
 */
public class QuestionText {

    private static final int QUESTIONTEXT        = 0; // Text der Fragestellung
    private static final int GENERALFEEDBACK     = 1; // Allgemeines Feedback
    private static final int CORRECTFEEDBACK     = 2; // allgemeiner Feedbacktext, wenn die Frage richtig beantwortet ist
    private static final int PARTIALLYCORRECTFEEDBACK = 3; // allgemeiner Feedbacktext, wenn die Frage teilweise richtig beantwortet ist
    private static final int INCORRECTFEEDBACK   = 4; // allgemeiner Feedbacktext, wenn die Frage nicht richtig beantwortet ist
    private static final int GRADERINFO          = 5;
    private static final int HINTS               = 8;


    /**
     * A missing entry yields a fresh DTO that is not stored in q, so edits to it are lost.
     */
    public static QuestionTextDTO getQuestionText(QuestionRenderDTO q) {return getMoodleText(q,QUESTIONTEXT)!=null?getMoodleText(q, QUESTIONTEXT):new QuestionTextDTO();}
    public static QuestionTextDTO getGeneralFeedback(QuestionRenderDTO q) {return getMoodleText(q,GENERALFEEDBACK)!=null?getMoodleText(q, GENERALFEEDBACK):new QuestionTextDTO();}

    private static QuestionTextDTO getMoodleText(QuestionRenderDTO q, int nr) {
        // An index past the end gives null instead of an exception.
        if (q.getMoodleTexte().size() <= nr) return null;
        return q.getMoodleTexte().get(nr);
    }

    /**
     * Pads the list with new QuestionTextDTO(q) entries so set never goes out of range; with 2
     * entries and nr 5, four are added, then index 5 is replaced.
     */
    public static void setMoodleText(QuestionRenderDTO q, int nr, QuestionTextDTO text) {
        while (q.getMoodleTexte().size() <= nr) q.getMoodleTexte().add(new QuestionTextDTO(q));
        q.getMoodleTexte().set(nr,text);
    }

}
