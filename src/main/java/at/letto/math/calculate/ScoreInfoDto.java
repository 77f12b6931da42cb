/*
 * Holds the outcome of scoring one answer: achieved and maximum points, a Score status, feedback,
 * HTML texts, the student's parsed result, the target unit, and results of sub-questions by name.
 * The constructors differ in how the status is derived: it is given directly, derived from a
 * percentage, derived from actual versus target points, or copied from a plugin result.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.tools.enums.Score;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bewertung einer Teilfrage, einer Antwort oder einer ganzen Frage
 */
@Getter
@Setter
@NoArgsConstructor
public class ScoreInfoDto {
    public Double punkte = 0.0;
    public Double sollpunkte = 0.0;
    public Score status = Score.NotScored;
    /** Name der Teilfrage */
    public String sq = null;
    /** Bewertungen der Teilfragen, nach Namen */
    public Map<String, ScoreInfoDto> subInfo = new LinkedHashMap<>();
    public String feedback = "";
    private CalcErgebnis schuelerErgebnis;
    private ZielEinheit zielEinheit;
    private String htmlScoreInfo = "";
    private String htmlParserOutput = "";

    /** Konstruktor mit nackten Punkten und Bewertung */
    public ScoreInfoDto(CalcErgebnis erg, Double punkte, Score status) {
        this.schuelerErgebnis = erg;
        this.punkte = punkte;
        this.status = status;
    }

    /** Punkte werden aus der Prozentzahl und den maximalen Punkten berechnet */
    public ScoreInfoDto(CalcErgebnis erg, double proz, double punkte) {
        this.schuelerErgebnis = erg;
        // The percentage is clamped to 0..100 and turned into a fraction.
        if (proz > 100) proz = 100;
        if (proz < 0) proz = 0;
        proz *= 0.01;
        // Above 98% counts as OK, above 0.1% as partial, otherwise wrong. With proz 99 and punkte
        // 4 the status is OK, yet punkte becomes 3.96 and sollpunkte 4.
        if (proz > 0.98) status = Score.OK;
        else if (proz > 0.001) status = Score.TEILWEISE_OK;
        else status = Score.FALSCH;
        this.punkte = punkte * proz;
        this.sollpunkte = punkte;
    }

    /** Konstruktor mit Ist- und Sollpunkten, ein Fehlerstatus ungleich null überschreibt den Status */
    public ScoreInfoDto(CalcErgebnis erg, double punkteIst, double punkteSoll, Score err) {
        this(erg, null, punkteIst, punkteSoll, err);
    }

    public ScoreInfoDto(CalcErgebnis erg, ZielEinheit ze, double punkteIst, double punkteSoll, Score err) {
        this.schuelerErgebnis = erg;
        this.zielEinheit = ze;
        this.punkte = punkteIst;
        this.sollpunkte = punkteSoll;
        // The checks run in order and later ones override: ist 0.1, soll 4 first gives partial,
        // then FALSCH because 0.1 < 0.2. A non-null err always wins.
        status = Score.OK;
        if (punkteIst < punkteSoll) status = Score.TEILWEISE_OK;
        if (punkteIst < 0.05 * punkteSoll) status = Score.FALSCH;
        if (err != null) status = err;
    }

    public ScoreInfoDto(CalcErgebnis erg, ZielEinheit ze, double punkteIst, double punkteSoll, Score err, String feedback) {
        this(erg, ze, punkteIst, punkteSoll, err);
        this.feedback = feedback == null ? "" : feedback;
    }

    /** Übernimmt das Bewertungsergebnis eines Plugins */
    public ScoreInfoDto(PluginScoreInfoDto dto) {
        // A null plugin result leaves the zero defaults and NotScored.
        if (dto == null) return;
        this.punkte = dto.getPunkteIst();
        this.sollpunkte = dto.getPunkteSoll();
        this.status = dto.getStatus();
        this.htmlScoreInfo = dto.getHtmlScoreInfo() == null ? "" : dto.getHtmlScoreInfo();
        this.feedback = dto.getFeedback() == null ? "" : dto.getFeedback();
        // The plugin sends the student's result as text, which is parsed back into a CalcErgebnis
        // only when present.
        if (dto.getSchuelerErgebnis() != null) this.schuelerErgebnis = CalcErgebnis.parse(dto.getSchuelerErgebnis());
    }
}
