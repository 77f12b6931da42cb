/*
 * Holds one rendered text question together with the student's current and previous answer, its
 * evaluation result and the test settings, and turns the answer's score into display text, colours
 * and a formatted point count. The answer texts are collected lazily from the rendered statement's
 * subquestions and cached. Most getters read through the input field, so input must be set before
 * feedback, points or emptiness are queried. Score-dependent text and colour come from comparing
 * the score with fixed enum constants, and any score not matched gives an empty string.
 */
package at.letto.questionservice.dto.renderedQuestion;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.questionservice.dto.score.ErgQuestionDto;
import at.letto.questionservice.service.MatchingService;
import at.letto.tools.enums.Score;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * View von Satzaufgabe mit Eingabe
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class InputQuestion {
    private int idTestDetail;
    private TestAntwortDto input;
    private TestAntwortDto inputOld;
    private ErgQuestionDto ergebnis;
    private QuestionHtmlDTO angabe;            // gerenderte Angabe des Beispiels
    private TestDetailDto testDetail;          // testDetail des Beispiels
    private TestEigenschaftsDto test;          // test des Beispiels
    private boolean antwortMischen;            // sollen die Antworten im Test gemischt dargestellt werden
    private List<String> answerTexte;          // alle in der Angabe vorkommenden Antworten eines Beispiels als Liste von Strings
    private List<InputSubQuestion> subQuestions;

    public List<String> getAnswerTexte() {
        if (answerTexte==null) {
            // Flattens the answers of every subquestion into their HTML texts and drops
            // duplicates, keeping first-seen order; for example, subquestions with answers [A,B]
            // and [B,C] give [A,B,C]. The list is cached, so later changes to angabe are not
            // picked up.
            answerTexte = angabe.getSubQuestions().stream().map(sq -> sq.getAnswers()).flatMap(Collection::stream).map(a -> a.getHtmlText()).distinct().collect(Collectors.toList());
            // Shuffling runs only on the first call, so the shown order stays stable for later
            // calls.
            if (antwortMischen) answerTexte = MatchingService.mischen(answerTexte);
        }
        return answerTexte;
    }


    public InputSubQuestion getFirstSubquestion() {
        // Requires subQuestions to be non-null; an empty list gets one placeholder subquestion
        // bound to this question, and later calls return that same object.
        if (subQuestions.size() == 0) {
            subQuestions.add(new InputSubQuestion(this));
        }
        return subQuestions.get(0);
    }

    /**
     * Background colours for automatically scored answers; the _L variants below are the shades
     * used for teacher-scored results.
     */
    public final static String RED = "#FFDDDD";     //Falsche Antwort
    public final static String GREEN = "#E5FFDA";   //Richtige Antwort
    public final static String YELLOW = "#FFFFBB";  //Teilweise Richtig
    public final static String GREY = "#DDDDDD";    //Noch nicht bewertet
    public final static String BLUE = "#DDDDFF";    // Angabefehler

    public final static String RED_L = "#FF9999";     //Falsche Antwort (vom Lehrer beurteilt)
    public final static String GREEN_L = "#99FF99";   //Richtige Antwort
    public final static String YELLOW_L = "#FFFF99";  //Teilweise Richtig

    /**
     * A null score or any score not listed, such as NotScored, yields an empty string.
     */
    public String getFeedback(Score bewertung) {
        if (bewertung == null) return "";
        if (bewertung == Score.FALSCH) return "Falsch";
        if (bewertung == Score.OK) return "Richtig";
        if (bewertung == Score.TEILWEISE_OK) return "Teilweise Richtig";
        if (bewertung == Score.EINHEITENFEHLER) return "Einheitenfehler";
        if (bewertung == Score.FALSCH_Lehrer) return "Falsch (vom Lehrer beurteilt)";
        if (bewertung == Score.OK_Lehrer) return "Richtig (vom Lehrer beurteilt)";
        if (bewertung == Score.TEILWEISE_OK_Lehrer) return "Teilweise Richtig (vom Lehrer beurteilt)";
        if (bewertung == Score.EINHEITENFEHLER_Lehrer) return "Einheitenfehler (vom Lehrer beurteilt)";
        if (bewertung == Score.MEHRFACHANTWORT_OK) return "Richtig nach mehrfacher Beantwortung";
        if (bewertung == Score.MEHRFACHANTWORT_TW_RICHTIG) return "Teiweise Richtig nach mehrfacher Beantwortung";
        return "";
    }

    public String getFeedbackColor(TestAntwortDto answer) {
        if (answer==null) return "";
        Score bewertung = answer.getBewertung();
        if (bewertung == null) return "";
        // Points are read only for the OK case that follows, where an OK answer with at most
        // 0.0001 points is coloured green.
        double points = answer.getPoints();
        if (points<=0.0001 && bewertung == Score.OK) return GREEN;
        if (bewertung == Score.NotScored) return GREY;
        if (bewertung == Score.ANGABEFEHLER_EH) return BLUE;
        if (bewertung == Score.FALSCH) return RED;
        if (bewertung == Score.OK) return GREEN;
        if (bewertung == Score.TEILWEISE_OK) return YELLOW;
        if (bewertung == Score.EINHEITENFEHLER) return YELLOW;
        if (bewertung == Score.FALSCH_Lehrer) return RED_L;
        if (bewertung == Score.OK_Lehrer) return GREEN_L;
        if (bewertung == Score.TEILWEISE_OK_Lehrer) return YELLOW_L;
        if (bewertung == Score.EINHEITENFEHLER_Lehrer) return YELLOW_L;
        if (bewertung == Score.MEHRFACHANTWORT_OK) return GREEN;
        if (bewertung == Score.MEHRFACHANTWORT_TW_RICHTIG) return YELLOW;
        return "";
    }

    public String getFeedback() {
        return getFeedback(input.getBewertung());
    }

    public String getFeedbackColor() {
        return getFeedbackColor(input);
    }


    public void recalcPointsSubquestions() {
        // Overwrites the stored points with the sum of the actual points (ist) of all subquestion
        // answers.
        input.setPoints(input.getSqAntworten().stream().mapToDouble(sq -> sq.getIst()).sum());
    }

    public String getEingabeKurzf() {
        // Requires the first subquestion's input and its first answer to exist; input longer than
        // 80 characters is cut to its first 80.
        String eingabe = getFirstSubquestion().getInput().getFirstAnswer().getInput();
        if (eingabe.length()>80) {
            return eingabe.substring(0,80);
        } else {
            return eingabe;
        }
    }

    /**
     * Shared static formatter, which is why formatting synchronizes on it; "#.00" always prints
     * two decimals and suppresses a leading zero, so 0.5 becomes ".50".
     */
    public static DecimalFormat df = new DecimalFormat("#.00");

    public String getPunkte() {
        double points = input.getPoints();
        try {
            // Commas are replaced so locales with a comma decimal separator still print 2.50
            // rather than 2,50; any formatting exception gives an empty string.
            synchronized (df) { return df.format(points).replaceAll(",", "."); }
        } catch(Exception e) {return "";}
    }

    public boolean isEmpty() {
        // Returns true as soon as a score other than null or NotScored is set; otherwise true only
        // when no subquestion answer is non-empty.
        if (input.getBewertung() != null && !input.getBewertung().equals(Score.NotScored)) return true;
        return !input.getSqAntworten().stream().anyMatch(sq -> !sq.isEmpty()) || (input.getBewertung() != null && !input.getBewertung().equals(Score.NotScored));
    }

    public boolean isEmptyAnswer() {
        // A scored answer never counts as empty here; an unscored one is empty when every
        // subquestion answer is empty or there are none.
        if (input.getBewertung() != null && !input.getBewertung().equals(Score.NotScored)) return false;
        return !input.getSqAntworten().stream().anyMatch(sq -> !sq.isEmpty());
    }

    /**
     * JsonIgnore keeps these derived values out of serialized JSON; colour and image use a fixed
     * factor of 1.0, while the text uses the actual points.
     */
    @JsonIgnore
    public String getBewertungsColor()  {
        return ScoreInfo.getColorClassString(input.getBewertung(),1.0);
    }
    @JsonIgnore
    public String getBewertungsImg()    {
        return ScoreInfo.getImageName(input.getBewertung(),1.0);
    }
    @JsonIgnore
    public String getBewertungsText()   {
        return ScoreInfo.getBewertungsString(input.getBewertung(), input.getPoints());
    }

    @JsonIgnore
    public String getDataset() {
        // Any exception, including a null ergebnis, yields an empty string here and -1 for the id.
        try {
            return getErgebnis().getDataset();
        } catch (Exception e) {
            return "";
        }
    }
    @JsonIgnore
    public int getId() {
        try {
            return getErgebnis().getId();
        } catch (Exception e) {
            return -1;
        }
    }

}
