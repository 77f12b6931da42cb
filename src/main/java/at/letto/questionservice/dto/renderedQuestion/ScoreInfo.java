/*
 * Holds the scoring result of a question or subquestion: awarded points, target points, a Score
 * status, and optionally the student's calculated result and the target unit. The constructors
 * either derive the status from a percentage or compare actual with target points, letting a
 * non-null error status override it; one copies everything from a ScoreInfoDto. Static helpers
 * turn a Score and a point value into a CSS class, a German description or an image name. subInfo
 * and sq, for nested subquestion scores, are only initialised here.
 */
package at.letto.questionservice.dto.renderedQuestion;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.question.dto.SubQuestionRenderDTO;
import at.letto.tools.enums.Score;

import java.util.HashMap;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ScoreInfo {
    public Double punkte = 0.0;
    public Double sollpunkte = 0.0;
    public Score status = Score.NotScored;
    private CalcErgebnis schuelerErgebnis;
    private ZielEinheit zielEinheit;
    private String htmlScoreInfo = "";
    public HashMap<SubQuestionRenderDTO, ScoreInfo> subInfo = new HashMap<>();
    public SubQuestionRenderDTO                     sq      = null;


    /**
     * Image file names for the score display; NO_Img is the empty name.
     */
    public static final String OK_Img            = "wahr.png";
    public static final String MEHRFACH_OK_Img   = "mfok.jpg";
    public static final String MEHRFACH_PART_Img = "mfpart.jpg";
    public static final String FALSE_Img         = "falsch.png";
    public static final String NO_Img            = "";
    public static final String PART_Img          = "teilrichtig.png";

    /** Punkte werden aus der Prozentzahl und den maximalen Punkten der Fragen berechnet */
    public ScoreInfo(double proz, double punkte) {
        // Clamps the percentage to 0..100, then scales it to a fraction; for example 150 becomes
        // 1.0, which gives OK and full points.
        if (proz > 100) proz = 100;
        if (proz < 0) proz = 0;
        proz *= 0.01;

        // Above 98% counts as OK, above 0.1% as partly correct, anything else as wrong; for
        // example proz 50 with punkte 4 gives TEILWEISE_OK.
        if (proz > 0.98) status = Score.OK;
        else if (proz > 0.001) status = Score.TEILWEISE_OK;
        else status = Score.FALSCH;

        // With proz 50 and punkte 4 this stores 2.0; sollpunkte keeps its default 0.0 in this
        // constructor.
        this.punkte = punkte * proz;
    }

    /** Konstruktor mit nackten Punkte und Bewertung */
    public ScoreInfo(Double punkte, Score status) {
        this.punkte = punkte;
        this.status = status;
    }

    /** Konstruktor mit nackten Punkte und Bewertung */
    public ScoreInfo(Double punkteIst, double punkteSoll, Score Err) {
        // punkteIst must not be null, because it is unboxed in the comparisons below; sollpunkte
        // is not stored by this constructor.
        this.punkte = punkteIst;
        status = Score.OK;
        if (punkteIst < punkteSoll) status = Score.TEILWEISE_OK;
        // The stricter check runs last and overwrites the partial status; with punkteSoll 10, a
        // value of 0.4 gives FALSCH, 7 gives TEILWEISE_OK, and 10 or more stays OK.
        if (punkteIst < 0.05 * punkteSoll) status = Score.FALSCH;

        // A non-null Err always replaces the status derived from the points.
        if (Err != null) status = Err;
    }


    /** Konstruktor mit nackten Punkte und Bewertung  */
    public ScoreInfo(CalcErgebnis schuelerErgebnis, ZielEinheit ze, double punkteIst, double punkteSoll, Score Err) {
        this.schuelerErgebnis = schuelerErgebnis;
        this.zielEinheit = ze;
        this.punkte = punkteIst;
        status = Score.OK;
        this.sollpunkte = punkteSoll;

        // Same thresholds as the constructor above, but here the target points are also kept in
        // sollpunkte.
        if (punkteIst < punkteSoll) status = Score.TEILWEISE_OK;
        if (punkteIst < 0.05 * punkteSoll) status = Score.FALSCH;

        if (Err != null) status = Err;
    }

    /** Construktor aus dem Quetion-Service-ScoreInfoDto */
    public ScoreInfo(ScoreInfoDto dto) {
        // dto must not be null; every scalar value is taken over one to one.
        this.punkte = dto.getPunkte();
        this.sollpunkte = dto.getSollpunkte();
        this.status = dto.getStatus();
        this.schuelerErgebnis = dto.getSchuelerErgebnis();
        this.zielEinheit = dto.getZielEinheit();
        this.htmlScoreInfo = dto.getHtmlScoreInfo();
        // Nested subquestion scores are not part of the dto, so they start empty.
        subInfo = new HashMap<>();
        sq      = null;
    }


    public String getText() {
        String statusTxt = "";
        // A null status makes this switch throw NullPointerException; TEILWEISE_OK and every other
        // unlisted status give an empty string.
        switch (status) {
            case NotScored:
                statusTxt = "nicht beurteilt";
                break;
            case EINHEITENFEHLER:
                statusTxt = "Einheitenfehler";
                break;
            case FALSCH:
                statusTxt = "falsche Eingabe";
                break;
            case OK:
                statusTxt = "richtig beantwortet";
                break;
            default:
                break;
        }

        return statusTxt;
    }


    public static String getColorClassString(Score bewertung, double points) {
        // Zero points (below 1e-7) return an empty class before the status is checked, so a
        // zero-point answer gets no colour; unlisted statuses return null, not an empty string.
        if (points < 0.0000001) return "";
        if (bewertung == null) return "";
        switch (bewertung) {
            case EINHEITENFEHLER:
            case MEHRFACHANTWORT_TW_RICHTIG:
            case TEILWEISE_OK:
                return "ergPartTrue";
            case FALSCH:
                return "ergFalse";
            case MEHRFACHANTWORT_OK:
            case OK: 		return "ergTrue";
            case MEHRFACHANTWORT_OK_LEHRER:
            case OK_Lehrer: 	return "ergTrueLehrer";
            case FALSCH_Lehrer: return "ergFalseLehrer";
            case EINHEITENFEHLER_Lehrer:
            case MEHRFACHANTWORT_TW_RICHTIG_LEHRER:
            case TEILWEISE_OK_Lehrer: return "ergPartTrueLehrer";
            case ANGABEFEHLER_EH: return "angabeFehler";
            default: return null;
        }
    }

    public static String getBewertungsString(Score bewertung, double points) {
        // Unlike the other helpers, the null check comes first, so an unanswered question gets its
        // message even with zero points.
        if (bewertung == null) return "Frage noch nicht beantwortet";
        if (points < 0.0000001) return "";
        switch (bewertung) {
            case EINHEITENFEHLER: 	return "Einheitenfehler bei der Beantwortung";
            case FALSCH:			return "Falsche Antwort";
            case OK: 				return "Frage richtig beantwortet";
            case TEILWEISE_OK: 		return "Beantwortung teilweise richtig";
            case ANGABEFEHLER_EH:	return "Angabefehler in der Angabe";
            default: 				return null;
        }
    }

    public static String getImageName(Score bewertung, double points) {
        // Only unit errors and partly correct statuses map to an image; every other status returns
        // null.
        if (points < 0.0000001) return "";
        if (bewertung == null) return null;
        switch (bewertung) {
            case EINHEITENFEHLER:
            case TEILWEISE_OK:
            case TEILWEISE_OK_Lehrer: return PART_Img;
            default: return null;
        }
    }
}
