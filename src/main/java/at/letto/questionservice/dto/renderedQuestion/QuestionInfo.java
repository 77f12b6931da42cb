package at.letto.questionservice.dto.renderedQuestion;

import at.letto.globalinterfaces.IdEntity;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.question.dto.score.SqErgebnisseText;
import at.letto.questionservice.dto.score.ErgQuestionDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Diese Fassung wird dem Benutzer angezeigt. Sie enthält den AngabeText und die Eingabe der Schülerantworten,
 * zusätzlich Scoreinformation wenn die Frage beantwortet wurde und daher eine Auswertung vorliegt.
 */

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class QuestionInfo implements IdEntity {

    /**
     * The all-args constructor takes the fields in this declaration order, so reordering fields
     * changes its signature. Only ergebnisseText has a setter; every other field is fixed once
     * constructed.
     */
    private int    id;
    private String dataset;

    private int    dsNr;

    private String decryptKey;
    private String licenceKey;

    /** htmlDTO enthält alle für den Benutzer notwendigen Informationen zu einer konkreten Frage:<br>
     * Den aufbereiteten Angabetext.<br>
     * Die Ergebnis-Zusatz-Text die bei der Berechnung über Max-Script oder LUA gesetzt wurden: ScoreText, Erg-Einheit, usw
     * Das für die Darstellung der Ergebnis-Eingabe notwendige Array der Eingabe-Ergebnis-Listen
     * Das Ergebis Array der Ergebnise die bei der Auswertung der Antworten vom Max-Server aufbereitet wurden mit Scoring-Info
     * und Information wie die Schülerantwort in die Frage ausgesehen hätte Diese Text sind schon die fertig gerechneten Ausdrücke nur noch ohne die Texte drum herum
     *             also nur die Zahlen und die Einheit in HTML mit HTML5-Input-Feld für die Zahlen
     * Bei Fragetyp Auswahl wird das Info-Array falsch und richtig für LUA übergeben.
     *
     */
    private QuestionHtmlDTO htmlDto;

    private ErgQuestionDto ergDto;

    /** Liste der Ergebnisse in ReRender-Form. Diese ist in den allermeisten Fällen identisch mit dem ErgebnisseText in ExportSQ.
     * Ausnahme: wenn der Aufgabentyp bei konstanter Darstellung die Konstanten nicht als Eingabefelder haben möchte.
     *           Wird UnitPenalty gesetzt und damit auch die Konstante gesetzt muss man zusätzlich noch die Information haben,
     *           DASS die Konstante vom Benutzer zu übernehmen ist (UnitPenalty und UserInConstant nur für MatchingConsts und sonst NULL)
     */
    @Setter
    private List<SqErgebnisseText> ergebnisseText;
    private boolean calcError;
}
