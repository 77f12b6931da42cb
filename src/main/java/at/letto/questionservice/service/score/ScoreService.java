package at.letto.questionservice.service.score;

import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcBoolean;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcError.Fehler;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.ScoreTools;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDto;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.renderedQuestion.html.Value;
import at.letto.questionservice.dto.score.AntwortMitErgebnis;
import at.letto.question.dto.score.ScoreInfoMitErgebnis;
import at.letto.question.dto.score.ScoreMultipleQuestions;
import at.letto.question.dto.score.SqErgebnisseText;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.dto.renderedQuestion.InputAnswer;
import at.letto.questionservice.dto.renderedQuestion.InputQuestion;
import at.letto.questionservice.dto.renderedQuestion.InputSubQuestion;
import at.letto.questionservice.dto.renderedQuestion.QuestionInfo;
import at.letto.questionservice.service.HTMLrenderService;
import at.letto.questionservice.service.InputQuestionService;
import at.letto.questionservice.service.QuestionCacheService;
import at.letto.questionservice.service.QuestionRenderService;
import at.letto.questionservice.service.cache.QuestionCache;
import at.letto.questionservice.service.plugins.QuestionPluginService;
import at.letto.security.LettoToken;
import at.letto.tools.JSON;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.enums.Score;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.threads.LettoTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static at.letto.math.Werte.doubleToString;
import static at.letto.tools.Cmd.isEmpty;
import static at.letto.tools.enums.Score.MEHRFACHANTWORT_OK;
import static at.letto.tools.enums.Score.NichtEntschieden;
import static at.letto.tools.enums.Score.NotScored;
import static at.letto.tools.enums.Score.TEILWEISE_OK;
import static at.letto.tools.html.HTMLtool.colorHtml;
import static at.letto.tools.html.HTMLtool.colorText;
import static at.letto.tools.html.HTMLtool.redText;

@Service
@Data
public class ScoreService {

    @Autowired private QuestionRenderService renderService;
    @Autowired private QuestionCacheService cacheService;
    @Autowired MicroServiceConfiguration mc;
    @Autowired private HTMLrenderService htmlRenderService;

    public QuestionCache getQuestionCache() {
        return cacheService.getQuestionCache();
    }

    /**
     * Berechnet die Punkte/den Score für die Antwort eines Schülers zu einer Frage
     * @param mode   -> welche Korrektur-Version soll verwendet werden
     * @param a      -> gegebene Schülerantwort
     * @param clearLehrerBeurteilung -> wurde das Feld vom Dozenten gelöscht oder soll die Korrektur durch den Dowenten wieder gelöscht werden
     * @param token  -> logon Daten
     * @return Antwort mit Ergebnissen, Score und Scoreinformationen
     */
    public AntwortMitErgebnis score(AnswerMode mode, TestAntwortDto a, boolean clearLehrerBeurteilung, LettoToken token) {
        boolean abzugMehrfachbeantwortung = false;
        AntwortMitErgebnis scoreInfo = scoreWithResults(mode, a, clearLehrerBeurteilung, abzugMehrfachbeantwortung, "", token, "");
        // Ergebnisse_Text werden nicht benötigt > zur Sicherheit auf null setzen
        scoreInfo.setErgebnisseText(null);
        return scoreInfo;
    }

    /**
     * Korrigiert eine Antwort einer Frage
     */
    public TestAntwortDto scoreQuestionservice(AnswerMode mode, TestAntwortDto a, boolean clearLehrerBeurteilung, LettoToken token) {
        boolean abzugMehrfachbeantwortung = false;
        return scoreWithResults(mode, a, clearLehrerBeurteilung, abzugMehrfachbeantwortung,  "", token, "question").getAntwortAufFrage();
    }

    /**
     * Korrigiert eine Eingabe mit Penalty - gleich wie scoreQuestionservice, aber mit Penalty
     */
    public TestAntwortDto scorePenalty(AnswerMode mode, TestAntwortDto a, boolean clearLehrerBeurteilung, String lastAnswer, LettoToken token) {
        boolean abzugMehrfachbeantwortung = true;
        return scoreWithResults(mode, a, clearLehrerBeurteilung, abzugMehrfachbeantwortung,  lastAnswer, token, "").getAntwortAufFrage();
    }

    /**
     * Korrigiert viele Anworten in einem rutsch
     * @param dto das Korrektur Dto, das sämtliche Korrkturdaten beinhaltet
     * @return eine Liste der korrigierten Antwortobjekte
     */
    public List<TestAntwortDto> scoreAll(ScoreMultipleQuestions dto, LettoToken token) {
        AnswerMode mode = dto.getMode();
        List<TestAntwortDto> a = dto.getA();
        boolean clearLehrerBeurteilung = dto.isClearLehrerBeurteilung();
        boolean abzugMehrfachbeantwortung = dto.isAbzugMehrfachbeantwortung();
        return a.stream().map(ans -> {
            // Datensatz laden -> ist er bereits gesetzt wie beim Dozententest gehe ich mal davon aus es ist der richtige ->
            if (isEmpty(ans.getDataset())) {
                // Datensatz aus Datenbank oder aus der Fragenverwaltung holen
                String dataset = renderService.loadDataset(ans.getIdQuestion(), ans.getDsNr(), token);
                ans.setDataset(dataset);
            }
            // Question Info aus Cache holen - wenn eine Question Info da ist wie der Student eigentlich auch gespielt hat,
            // diese verwenden -> aus Cache holen wie der Schüler - oder komplett laden wenn nicht im Cache,
            QuestionInfo qi = getQuestionCache().loadQuestionInfoFromCache(ans.getDataset(), ans.getIdQuestion(), school(token));
            if (qi == null)  renderService.loadQuestion(ans.getIdQuestion(), ans.getDsNr(), ans.getDataset(), token);
            return scoreWithResults(mode, ans ,  clearLehrerBeurteilung, abzugMehrfachbeantwortung,  "", token, "").getAntwortAufFrage();
        }).collect(Collectors.toList());

    }

    /**
     * Lädt die Frage und korrigiert die Antwort
     * @param mode   -> die Berwertungsart (Beurteilen / ReScore)
     * @param a      - die Antwort des Studenten uf die Frage
     * @param clearLehrerBeurteilung -> soll die Lehrerbeurteilung gelöscht werden
     * @param token  -> die Logindaten, Questionservices/Datasetservice benötigt die IDs
     * @param baseAdress -> Baseadress der Schule, leer für die Schule aus dem Token
     * @return Antwortobjekt mit dem Score (auf die Frage)
     */
    public AntwortMitErgebnis scoreWithResults(AnswerMode mode, TestAntwortDto a, boolean clearLehrerBeurteilung, LettoToken token, String baseAdress) {
        boolean abzugMehrfachbeantwortung = false;
        return scoreWithResults(mode, a, clearLehrerBeurteilung, abzugMehrfachbeantwortung, "", token, baseAdress);
    }

    /**
     * gibt die Baseadress der Schule aus dem Token zurück, sonst die Baseadress des Services
     * @param token - Tockendaten die von der letzten Baseadress ausgestellt sind
     * @return Baseadress (Schule der Frage)
     */
    public String school(LettoToken token) {
        // Falls back to the service base address when there is no token or the token has no
        // school.
        return token == null ? mc.getBaseadress() : (isEmpty(token.getSchool()) ? mc.getBaseadress() : token.getSchool());
    }

    /**
     * Korrigiert die Antwort einer Frage, liefert auch das vollständige Ergebnis mit (nur f+r die methode - rerun / beurteilen)
     * Lädt die Frage und korrigiert die Antwort (oder nur die Subquestion
     * @param mode                   -> Bewertungsmodus, es wird nur bei Beurteilen/Rescore individuell korrigiert, sonst ist alles korrigiert
     * @param a                      -> die Schülerantwort
     * @param clearLehrerBeurteilung -> Schalter zum Löschen einer Lehrerbeurteilung
     * @param abzugMehrfachbeantwortung -> Schalter wenn eine Frage mehrfach beurteilt wird, ob Abzug verwendet werden soll
     * @param lastAnswer             -> die vorherige Eingabe, muss bei Penalty-Abzug mitgegeben werden bei alleiniger Eigabe von einer SubQuestion durch den Studenten
     * @param token                  -> die Logindaten --> es werden die Frageninhalte dazugeholt
     * @param baseAdress             -> Baseadress der Schule, leer für die Schule aus dem Token
     * @return das Antwortobjekt (mit Ergebnissen) passend aufbereitet
     */
    public AntwortMitErgebnis scoreWithResults(AnswerMode mode, TestAntwortDto a, boolean clearLehrerBeurteilung, boolean abzugMehrfachbeantwortung, String lastAnswer, LettoToken token, String baseAdress) {
        try {
            String school = isEmpty(baseAdress) ? school(token) : baseAdress;
            school = isEmpty(school) ? mc.getBaseadress() : school;
            // eigentliche Korrektur, falls ReScore, oder Beurteilung j=nötig - sonst nur Weiterleitung
            double punkte = 0;
            // ScoreInfo und ErgebnisseText holen für View
            ScoreInfoMitErgebnis erg = (mode == AnswerMode.beurteilen || mode == AnswerMode.reScore) ? score(a, abzugMehrfachbeantwortung, lastAnswer, token, school) : null;
            ScoreInfoDto scoreInfo = erg == null ? null : erg.getScoreInfo();
            if (scoreInfo == null) a.setBewertung(NotScored);
            else {
                punkte = scoreInfo.punkte;
                a.setBewertung(scoreInfo.status);
            }
            // Timestamp aktualisieren - nicht bei "Neu Berechnen"
            if (mode != AnswerMode.reScore) a.setTimestamp(new Date());
            // Lehrer Eintragungen löschen
            if (clearLehrerBeurteilung) {
                // Only the manual flag is cleared. Points and status are overwritten below anyway.
                a.setManuellScored(false);
            }
            // Punkte & Bewertung setzen
            a.setPoints(punkte);
            a.setBewertung((scoreInfo != null) ? scoreInfo.status : NotScored);
            // Bewertungen bei den Subfragen eintragen
            if (scoreInfo != null) {
                for (ScoreInfoDto sub : scoreInfo.getSubInfo().values()) {
                    // Sub results are matched by subquestion name, and only the first matching
                    // answer receives the info.
                    a.getSqAntworten().stream().filter(sq -> sq.getSq().equals(sub.getSq())).findFirst()
                            .ifPresent(s -> {
                                s.setScoreInfo(sub.getHtmlScoreInfo());
                                s.setFeedback(sub.getFeedback());
                            });
                }
            }
            return new AntwortMitErgebnis(a, erg == null ? null : erg.getErgebnisse(), scoreInfo == null ? null : scoreInfo.getHtmlParserOutput());
        } catch (Exception e) {
            // Ein Fehler geht an den Aufrufer weiter, die Antwort trägt seine Meldung.
            throw e;
        }
    }

    /**
     * Korriegiert eine Frage
     * @param inp          - die Schülerantwort
     * @param abzugMehrfachbeantwortung - Schalter wenn eine frage mehrfach beantwortert wurde
     * @param lastAnswer   - falls vom Schüler oder des Lehrers nicht alles ausgefüllt ist, um den Abzug bei Mehrfacheingaben korrekt zu berechnen
     * @param token        - die Logindaten um die Frage aus der Fragenbank zu laden
     * @param school       - die Baseadress der Schule
     * @return  ScoreInfoMitResults die Ergebnisinformationen über die Korrektur
     */
    public ScoreInfoMitErgebnis score(TestAntwortDto inp, boolean abzugMehrfachbeantwortung, String lastAnswer, LettoToken token, String school){
        int id = inp.getIdQuestion();
        String dataset = inp.getDataset();
        QuestionInfo qi = getQuestionCache().loadQuestionInfoFromCache(dataset, id, school );
        // When the question is not cached it is prepared from the question render data for this
        // dataset.
        if (qi == null) {
            QuestionRenderDTO qrender = renderService.loadQuestionRenderDto(id, school);
            qi = renderService.doPrepareQuestion(qrender, inp.getDsNr(), dataset, school);
        }
        TestDetailDto d = new TestDetailDto();
        // A temporary test item with id -1 and selector -1 carries the question's own points, so
        // korr becomes points over the grade sum.
        d.setId(-1);
        d.setIdQuestion(id);
        d.setPoints(qi.getErgDto().getPunkte());
        d.setDataset(inp.getDataset());
        d.setSelektor(-1);  // normale Frage immer 1 Version
        InputQuestion q = InputQuestionService.loadQuestion(d, qi, inp, lastAnswer);
        List<SqErgebnisseText> ergebnisseText = new Vector<>();
        for (InputSubQuestion sq : q.getSubQuestions()) {
            // Expected result texts are collected per subquestion for display next to the score.
            SqErgebnisseText erg = new SqErgebnisseText(sq.getAngabe().getName(), new Vector<>());
            erg.getAntworten().addAll(getErgTexte(sq));
            ergebnisseText.add(erg);
        }
        return new ScoreInfoMitErgebnis(score(q, abzugMehrfachbeantwortung, token), ergebnisseText);
    }

    /**
     * korrigiert eine Frage
     * @param inp ist die Frage als das Eingabe-Format inkl. aller Möglichen Korrekturerwartungen
     * @param test - Test-Eigenschaftn mit dem Abzug wenn Antworten mehrfach eingegeben wurden
     * @param token - die Logindaten (für die Schule)
     * @return ScoreInfoDto das Ergebnisobjekt
     */
    public final ScoreInfoDto score(InputQuestion inp, TestEigenschaftsDto test, LettoToken token) {
        return score(inp, test.isAbzugBeiMehrfachantwort(), token);
    }

    /**
     * korrigiert eine Frage
     * @param inp ist die Frage als das Eingabe-Format inkl. aller Möglichen Korrekturerwartungen
     * @param abzugMehrfachbeantwortung Schalter wenn Abzug verwendet werden soll wenn Shcüler mehrfach beantwortet (Teswtuation)
     * @param token - die Logindaten (für die Schule)
     * @return ScoreInfoDto das Ergebnisobjekt
     */
    public final ScoreInfoDto score(InputQuestion inp, boolean abzugMehrfachbeantwortung, LettoToken token) {
        String htmlParserOutput = "Korrektur in Arbeit";
        StringBuilder sbHtmlParserOutput = new StringBuilder();
        String school = school(token);
        QuestionType questionType = inp.getAngabe().getQuestionType();
        TestDetailDto td = inp.getTestDetail();
        ScoreInfoDto ret = null;

        // Essay questions are never scored automatically, and they keep their maximum points for
        // later manual grading.
        if (questionType == QuestionType.MoodleEssay) {
            ret = new ScoreInfoDto(null, 0.0,  inp.getErgebnis().getPunkte(), Score.NotScored);
            ret.setHtmlParserOutput("Essey Frage wird nicht automatisch korrigiert!");
            return ret;
        }

        // Cloze questions keep the grades stored per answer, so no point transfer is done here.
        if (questionType == QuestionType.MoodleClozeCalc || questionType == QuestionType.MoodleCloze) {
            // Punkte bei Lückentext holen -> direkt Punkte bei answers gespeichert
        } else {
            // Punkte bei Frage = Punkte bei Subquestion !
            if (inp.getErgebnis().getPunkte()<0.001) inp.getErgebnis().setPunkte(1.0);
            inp.getFirstSubquestion().getErgebnis().setGrade(inp.getErgebnis().getPunkte());

            // Mode ändern und Grade setzen
            if (questionType.equals(QuestionType.MoodleMultichoice)) inp.getAngabe().getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
            if (questionType.equals(QuestionType.MoodleMatching))    inp.getAngabe().getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
        }

        // Schleife über alle SubQuestions
        double erg = 0.0;                                   // erreichte Punkte - Subquestions
        double pts = 0.0;                                   // Max Punkte für alle SubQuestions der Frage
        double korr = 1.0;
        ScoreInfoDto res = new ScoreInfoDto(null, null, null);
        VarHash schuelerErgebnisse = new VarHash();         // die bereits möglichen Schülereingaben, vls wenn mehrere Eingabefelder in einer Frage sind sollen die vorherigen Felder auch reinspielen
        double punkteTestfrage = td.getPoints();            // Punkte bei der Testfrage
        double pointsQuestion = 0;          // Punkte bei der Frage
        for (InputSubQuestion sq : inp.getSubQuestions()) {
            if (sq.getErgebnis() != null) pointsQuestion += sq.getErgebnis().getGrade();
        }
        // Korrekturfaktor zwischen den Testpunkten und den Punkten der Frage
        try {
            // Scales subquestion grades to the points of the test item. For example, 10 test
            // points over subquestion grades 2 + 3 give korr = 2. A zero grade sum leaves the
            // points unscaled.
            korr = (pointsQuestion == 0) ? 1.0 : (punkteTestfrage / pointsQuestion);
        } catch (Exception e) {};
        // Alle Schülereingaben aufnehmen während der Korrektur
        QuestionVarHashInfo qVars = new QuestionVarHashInfo(td.getIdQuestion(), td.getDataset(), td.getSelektor(), schuelerErgebnisse, td.getLicence(), null, null, getQuestionCache(), school );
        qVars.addStudentInputs( inp.getInput());

        // The deduction applies only when requested and the question defines an Abzug value.
        boolean penalty = abzugMehrfachbeantwortung && !isEmpty(inp.getErgebnis().getAbzug());
        List<InputSubQuestion> sqs = new Vector<>();
        // Sicher stellen , dass die Subfragen in der richtigen Reihenfolge korrigiert werden
        inp.getErgebnis().getErgSubquestions().stream().map(sq -> sq.getSqName()).forEach(name ->{
            try {
                Optional<InputSubQuestion> tf = inp.getSubQuestions().stream().filter(s -> s.getErgebnis() != null && name.equals(s.getErgebnis().getSqName())).findFirst();
                tf.map(t-> sqs.add(t));
            } catch (Exception e1) {}
        });
        for(InputSubQuestion sq :sqs) {
            if (sq.getErgebnis() != null) {

                SQMODE mode = sq.getAngabe().getMode();

                sbHtmlParserOutput.append(sq.getAngabe().getName() + ": " + mode + "<br>");

                ScoreInfoDto i = scoreSubquestion(sq, korr, td, qVars, abzugMehrfachbeantwortung, school, sbHtmlParserOutput);
                erg += i.punkte;
                pts += i.sollpunkte;
                if (i.getSchuelerErgebnis() != null)
                if (!(i.getSchuelerErgebnis() instanceof CalcString) || i.getSchuelerErgebnis().toStringUnquoted().trim().length() != 0) {
                    // Empty text results are not stored, so later formulas do not see a blank
                    // string as a variable value.
                    schuelerErgebnisse.put(sq.getAngabe().getName(), i.getSchuelerErgebnis());
                    qVars.getVars().put(sq.getAngabe().getName(), i.getSchuelerErgebnis());
                    sbHtmlParserOutput.append(sq.getAngabe().getName() + " = ");
                    String m =  i.getStatus().htmlColor(i.getSchuelerErgebnis().toStringUnquoted());
                    sbHtmlParserOutput.append(m + " (" + doubleToString(i.getPunkte()) + " Punkte) " + i.getStatus() );
                }
                // Ergebnis der Subquestion eintragen
                i.sq = sq.getAngabe().getName();
                res.subInfo.put(sq.getAngabe().getName(), i);
                if (i.status == Score.ANGABEFEHLER_EH) res.status = i.status;

                // Subquestion beurteilt
                if (sq.getAngabe().getMode()==SQMODE.PLUGIN || sq.getAngabe().getMode()==SQMODE.BOOLSCH)
                    sq.getInput().setScoreText(i.getHtmlScoreInfo());

                sbHtmlParserOutput.append("<br><hr>\n");

            }
        }
        // Gesamtpunkte finden
        res.punkte = (pts-erg<0.0150) ? pts : erg; // Korrektur -> Wenn erg=pts bedeutet das evtl 1.4999999 -> Fehler -> immer 2 Stellen nach dem Komma auf 0 sind auf Null aufrunden!
        res.sollpunkte = pts;
        // Status der Frage bestimmen
        if (res.status == null || res.status != Score.ANGABEFEHLER_EH) {
            // strenge Bewertung: keine Subfrage richtig und nicht volle Punkte -> 0 Punkte
            if (inp.getErgebnis().isStreng() && !res.subInfo.values().stream().anyMatch(i -> i.status== Score.MEHRFACHANTWORT_OK || i.status== Score.OK)) {
                if (res.punkte < 0.99 * res.sollpunkte) res.punkte = 0.0;
            }
            // Direkt Status auf OK stellen, ändert sich bei der Zusammenfassung zu anderem Status falls Ausnahmen auftreten
            res.status = Score.OK;
            // alle anderen Möglichen Fälle
            if (pts > 0 && res.punkte == 0) res.status = Score.FALSCH;
            else if (pts > res.punkte) res.status = Score.TEILWEISE_OK;
            // falls alle Subfragen auf "mehrfachantwort richtig/ richtig" -> alles richtig
            if (res.subInfo.values().stream().allMatch(i -> MEHRFACHANTWORT_OK.equals(i.status) || Score.OK.equals(i.status))) res.status = Score.OK;
        }
        // falls eine Subfrage fehlerhaft wird die ganze Frage fehlerhaft
        for (ScoreInfoDto si: res.subInfo.values()) {
            if (si.getStatus()!=null && si.getStatus() == Score.ANGABEFEHLER_EH) {
                res.status = Score.ANGABEFEHLER_EH;
                break;
            }
        }
        // Parser-Ausgabe speichern
        htmlParserOutput = sbHtmlParserOutput.toString();
        res.setHtmlParserOutput(htmlParserOutput);
        return res;
    }

    /**
     * Subfrage korrigieren
     * @param sq                 -- Subfrage
     * @param korr               -- Korrektur-Faktor der Punkte (Testpunkte / Fragenpunkte)
     * @param td                 -- Test-Detail
     * @param varsQuestion       -- bereits verfügbare Variablen (Eingaben in den vorigen Subfragen der selben Frage)
     * @param abzugMehrfachbeantwortung - Abzug bei mehrfacher Beantwortung
     * @param school             -- die Baseadress der Schule
     * @param sbHtmlParserOutput -- Ausgabe der Korrekturinformationen (HTML)
     * @return die Score Information für die Subfrage
     */
    public ScoreInfoDto scoreSubquestion(InputSubQuestion sq, double korr, TestDetailDto td, QuestionVarHashInfo varsQuestion, boolean abzugMehrfachbeantwortung, String school, StringBuilder sbHtmlParserOutput) {
        ScoreInfoDto ret = null;
        double grade = sq.getErgebnis().getGrade();
        String inp = getAnswerTextSubQuest(sq);
        // Boolean and image subquestions do not log the raw input.
        switch (sq.getAngabe().getMode()) {
            case BOOLSCH, IMAGE:
                break;
            default:
                sbHtmlParserOutput.append("input : " + colorText(inp, "gray") + "<br>");
                break;
        }

        // Frage korrigieren
        ret = score(inp, td, varsQuestion, sq, school, sbHtmlParserOutput);
        sq.scored = ret.getStatus();
        // Korrektur Faktor und Status eintragen
        double soll = grade * korr;
        // Both maximum and achieved points are scaled to test points before the repeat deduction
        // is applied.
        double ist = ret.getPunkte() * korr;
        // Eingaben für Interne ScoreInfo setzen
        ret.setPunkte(ist);ret.setSollpunkte(soll);
        // Werte für TestAntwortDto
        TestAntwortSqDto tas = sq.getInput();
        TestAntwortSqDto tasOld = sq.getInputOld();
        // origIst keeps this attempt's value before the deduction, and the status check below
        // relies on it.
        tas.setSoll(soll); tas.setIst(ist); tas.setOrigIst(ist);
        tas.setScored(ret.getStatus());
        tas.setScoreText(ret.getHtmlScoreInfo());
        tas.setLehrerScored(false);
        tas.setFeedback(ret.getFeedback());
        // Anzahl der geänderten Antworten zählen
        if (!isEmpty(inp)) {
            try {
                // "0" zählt nur bei Mehrfachauswahl als leer, sonst ist es eine Eingabe
                String oldAnswer = sq.getAngabe().getMode() == SQMODE.MULTICHOICE ? getAnswerTextSubQuest(tasOld) : tasOld.getInput();
                if (oldAnswer != null)
                    oldAnswer = oldAnswer.replaceAll("<n>", "");
                if (!oldAnswer.equals(inp.replaceAll("<n>|:Rf:.*", ""))) tas.setScoreAnzahl(tas.getScoreAnzahl() + 1);
            } catch (Exception e) {
                tas.setScoreAnzahl(tas.getScoreAnzahl() + 1);
            }
        }
        // erst ab der zweiten Eingabe ist ein Abzug möglich
        if (tas.getScoreAnzahl() < 2) return ret;
        if (!abzugMehrfachbeantwortung) return ret;
        // Mehrfacheingabe überprüfen -> Abzug für mehrfachabgabe
        if (abzugMehrfachbeantwortung && ist > 0.0 && tas.getScoreAnzahl() > 0) {
            String abzug = sq.getParent().getErgebnis().getAbzug();
            if (abzug == null || abzug.trim().isEmpty()) abzug = "0";
            double penalty;
            try {
                // The deduction factor is read as a tolerance value. An unparsable text counts as
                // 0, and 0 or less disables the deduction.
                penalty = new CalcToleranz(abzug).getToleranz();
            } catch (Exception e) {penalty = 0;}
            if (penalty <= 0) return ret;
            // The deduction grows linearly with every entry after the first and is clamped to
            // 0..1. For example, with penalty 0.3 and a fifth entry, 4 * 0.3 = 1.2 is capped to
            // 1.0, so no new points can be gained.
            double proz = (tas.getScoreAnzahl() - 1) * penalty;
            if (proz > 1.0)
                proz = 1.0;
            if (proz < 0.0)
                proz = 0.0;
            if (tasOld.getIst() == null)
                tasOld.setIst(0.0);
            if (tasOld.getOrigIst() == null)
                tasOld.setOrigIst(0.0);
            if (tas.getSoll() == null)
                tas.setSoll(0.0);
            // The reference is the higher of the previous raw score and the previous penalised
            // score. A student therefore cannot recover deducted points by re-entering an answer
            // worth the same.
            double orig = tasOld.getOrigIst();
            if (orig < tasOld.getIst())
                orig = tasOld.getIst();
            if (orig <= ist) {
                // Worked example: penalty 0.25 on the third differing entry gives proz = (3 - 1) *
                // 0.25 = 0.5. With a previous best of 1.0 and a new raw score of 3.0, the result
                // is 1.0 + (3.0 - 1.0) * 0.5 = 2.0. Points already earned are kept, and only the
                // gain over the best earlier raw score is reduced.
                ist = tasOld.getIst() + ((ist - orig) * (1.0 - proz));
            } else if (ist < tas.getSoll()) {
                ist = ist * (1.0 - proz);
            } else {
                // Reached only when the new raw score is at least soll but the earlier best was
                // higher; the result is capped at full marks.
                ist = tas.getSoll();
            }
            if (ist < 0.0)    ist = 0.0;
            if (ist > soll)    ist = soll;
            if (penalty > 0) {
                // tas.getOrigIst() was set to this attempt's unpenalised value above. Status stays
                // OK only if the deduction removed essentially nothing. The 0.99999 factor absorbs
                // floating-point noise.
                if ( ist > (tas.getOrigIst() * 0.99999)) {
                    ret.setStatus(Score.OK);
                } else {
                    // MEHRFACHANTWORT_OK means the raw answer was fully correct (at least 99% of
                    // soll) but lost points through repetition. The score info then shows the
                    // deduction, for example proz 0.5 gives " (-50%)".
                    ret.setStatus((tas.getOrigIst() >= (tas.getSoll() * 0.99) ) ?
                            Score.MEHRFACHANTWORT_OK : Score.MEHRFACHANTWORT_TW_RICHTIG);
                    tas.setScoreInfo(String.format(" (-%.0f%%)", proz * 100.0));
                }
            }
            tas.setScored(ret.getStatus());
            tas.setIst(ist);
        }
        // Infos bei der Subquestion
        String sqInfo = tas.getScoreInfo();
        if (sqInfo != null && !sqInfo.isEmpty()) sqInfo = sqInfo + "\n";
        sqInfo = (sqInfo == null ? "" : sqInfo) + ret.getHtmlScoreInfo();
        tas.setScoreInfo(sqInfo);
        // return ScoreInfoDto mit neuen Punkten
        ret.setPunkte(ist);
        // Status der Subfrage aktualisieren
        sq.scored = ret.getStatus();
        return ret;
    }

    /**
     * Korrigiert eine Subquestion
     * @param inp                        -- Eingabe vom Student in dieser Subquestion
     * @param td                         -- testdetail auf diese frage
     * @param varsQuestion               -- bereits verfügbare Eingaben der vorigen Subfragen
     * @param sq                         -- Subfrage
     * @param school                     -- Baseadress der Schule
     * @param sbHtmlParserOutput         -- Ausgabe der Korrekturinformationen (HTML)
     * @return die Score Information der Subquestion
     */
    public ScoreInfoDto score(final String inp, final TestDetailDto td, QuestionVarHashInfo varsQuestion, InputSubQuestion sq, final String school, StringBuilder sbHtmlParserOutput) {

        String serverEingabe = inp;
        String texEingabe = null;
        // TeX input has the form "tex:<TeX>;;<server text>", for example "tex:\frac{1}{2};;1/2".
        // Without exactly one ";;" separator, the server text stays the whole remainder after the
        // prefix.
        if (serverEingabe.startsWith("tex:")) {
            serverEingabe = serverEingabe.substring("tex:".length());
            String[] x = serverEingabe.split(";;");
            texEingabe = x[0];
            if (x.length == 2)
                serverEingabe = x[1];
        }
        CalcParams p = new CalcParams(ZielEinheit.OPTMODE.NONE, CALCMODE.EQUALS);
        ScoreInfoDto ret = null;
        SQMODE mode = sq.getAngabe().getMode();
        // A subquestion without mode cannot be scored and returns null.
        if (mode == null) {
            sbHtmlParserOutput.append(redText("Fehler -> mode=null"));
            return null;
        }

        double grade = sq.getErgebnis().getGrade();

        switch (mode) {
            case SCHIEBER: {
                // Punkte Festlegen -> Schieber muss den Grade behalten
                return new ScoreInfoDto(null, sq.getErgebnis().getGrade(), Score.OK);
            }
            case BOOLSCH: {
                int answerCount = 0;
                CalcErgebnis wert = null;
                // Answers are tried in order, and the first one whose expression evaluates to
                // boolean true decides. Answers that throw are skipped.
                for (final InputAnswer a : sq.getAnswers()) {
                    try {
                        answerCount++;
                        sbHtmlParserOutput.append("A" +answerCount + ":");
                        // Ergebnis-Toleranz und der Text für den Ergebnisparser
                        CalcToleranz toleranz = a.getErg().getToleranz();
                        final String ausdruck = HTMLtool.XMLToString(a.getErg().getText());
                        ZielEinheit ze = new ZielEinheit();
                        // Toleranz immer verfügbar machen bei dem Parser
                        CalcToleranz tol = a.getErg().getToleranz();
                        wert = getLoesung(varsQuestion.getVars(), ausdruck, ze, tol, sq.getParent(), school, sbHtmlParserOutput);
                        sbHtmlParserOutput.append("<br>");
                        if (!wert.isNumeric()) {
                            CalcParamsQuestionInfoImpl qp = new CalcParamsQuestionInfoImpl(sq.getParent(), getQuestionCache(), school, renderService.getLettoConfigDto());
                            //  Ergebnis als Logik -> ergebnis kann zu kompliziert zum Berechnen werden -> symbolisch das Ergebnis optimieren
                            wert = wert.optimize(varsQuestion.getVars(), new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.EQUALS, toleranz, qp));
                        }
                        ScoreInfoDto info = new ScoreInfoDto(wert,  new ZielEinheit("symbolic"), 0.0, grade, Score.FALSCH);
                        String scinfo = a.getHtml().getHtmlAnswer();
                        // An empty HTML answer falls back to the first answer's HTML so the
                        // student still sees feedback.
                        if (scinfo.trim().length() == 0) scinfo = sq.getAnswers().get(0).getHtml().getHtmlAnswer();
                        info.setHtmlScoreInfo(scinfo);
                        if (wert instanceof CalcBoolean && ((CalcBoolean) wert).toBoolean()) {
                            info.punkte = grade * (a.getErg().getFraction() / 100.0);
                            // Worked example: grade 2 and fraction 50 give 1.0 points with
                            // TEILWEISE_OK. A fraction of 95 or more counts as OK.
                            info.status = (a.getErg().getFraction() < 95.0) ? TEILWEISE_OK : Score.OK;
                            ret = info;
                            break;
                        }
                    } catch ( final Exception e) {
                    }
                }
                if (ret == null) ret = new ScoreInfoDto(wert, 0.0,  Score.FALSCH);
                if (ret.getHtmlScoreInfo().isEmpty()) ret.setHtmlScoreInfo(sq.getAngabe().getAnswers().get(0).getHtmlAnswer()); // Fallback
                return ret;
            }
            case IMAGE, FREITEXT:
                // text -> nicht korrigierfähig
                return new ScoreInfoDto(null,  0.0,  Score.NotScored);
            case SINGLECHOICE: {
                // Normales Multiplechoice Ergebnis
                double proz = 0.0;
                String ans = "";
                try {
                    ans = HTMLtool.XMLToString(sq.getInput().getFirstAnswer().getInput());
                } catch (Exception e) {
                }
                ;
                for (final InputAnswer a : sq.getAnswers()) {
                    // The cast truncates the fraction, for example 33.33 becomes 33.
                    final int erg = (int) a.getErg().getFraction();
                    // The chosen answer is matched by its trimmed plain text. No match leaves 0
                    // percent.
                    if ((HTMLtool.XMLToString(a.getHtml().getText())).trim().equals(ans)) {
                        proz = erg;
                        break;
                    }
                }
                // SINGLECHOICE returns the percentage of the chosen answer together with the
                // grade.
                return new ScoreInfoDto(new CalcString(serverEingabe), proz,  grade);
            }
            case MULTICHOICE: {
                // einfaches Multiplechoice mit mehreren Abhakquestions
                double proz = 0.0;
                // HundertProz gives full marks regardless of what was ticked.
                if (sq.getErgebnis().getSchwierigkeit() == Schwierigkeit.HundertProz) return new ScoreInfoDto(new CalcString(serverEingabe), 100, grade);
                for (final InputAnswer a : sq.getAnswers()) {
                    final int erg = (int) a.getErg().getFraction();
                    // Strict mode: ticking a zero-fraction answer or leaving a positive one
                    // unticked gives -100 and stops.
                    if ((sq.getErgebnis().getSchwierigkeit() == Schwierigkeit.Streng) &&
                            ((a.getInput().isServerCB() && erg == 0) ||
                            (!a.getInput().isServerCB() && erg > 0))) {
                        proz = -100;break;
                    }
                    // Otherwise the fractions of all ticked answers are summed, for example 50 +
                    // 50 = 100. Ticking a negative-fraction answer lowers the sum.
                    proz += a.getInput().isServerCB() ? erg : 0;
                }
                return new ScoreInfoDto(new CalcString(serverEingabe), proz,  grade);
            }
            case ZUORDNUNG: {
                int k = 0;
                sq.getMatchingInfos().getLeft().size();
                // Only pairs with both a left text and an answer count. For example, 4 such pairs
                // make each correct match worth 0.25.
                int anz = (int) sq.getAnswers().stream().filter(a -> !isEmpty(a.getHtml().getHtmlAnswer()) && !isEmpty(a.getHtml().getHtmlText())).count();
                double pts = 1.0 / anz;
                double erg = 0;
                for (InputAnswer a : sq.getMatchingInfos().getAnswered()) {
                    final String input = a.getInput().getInput();
                    if (sq.getAngabe().getAnswers().stream().anyMatch(angabeAnswer -> angabeAnswer.getShortAnswer().equals(input) && angabeAnswer.getHtmlText().equals(a.getHtmlText()))) {
                        erg += pts;
                    } else {
                        // falsch -> nach Score-Vorgabe dividieren
                        Schwierigkeit schw = a.getParent().getErgebnis().getSchwierigkeit();
                        if (schw == null)
                            schw = Schwierigkeit.Normal;
                        // Normal subtracts one pair's worth per wrong match, so 3 right and 1
                        // wrong give 0.5, which is 50 percent. Mild subtracts nothing. Strict
                        // subtracts 10000, which forces 0.
                        switch (schw) {
                            case Mild:
                                erg -= k * pts;
                                break; // bei Mild kein Abzug (k = 0)
                            case Streng:
                                erg -= 10000;
                                break; // streng -> es darf kein bisschen falsch sein damit die angabe gewertet wird
                            case Normal:
                                erg -= pts;
                                break; // normal
                            default:
                                break;
                        }
                    }
                }
                // A negative balance is clamped to 0 percent.
                double proz = (erg>0) ? 100*erg : 0;
                // Strict allows only full or zero credit.
                if (sq.getErgebnis().getSchwierigkeit() == Schwierigkeit.Streng) {
                    // nur ganz oder null
                    if (proz < 99.0)
                        proz = 0;
                }
                return new ScoreInfoDto(null,proz, grade);
            }
            case REGEXP: {

                // The first answer whose pattern matches decides the score. An invalid pattern
                // only skips that answer.
                for (final InputAnswer a : sq.getAnswers()) {
                    try {
                        final double points = grade * (a.getErg().getFraction() / 100.0);
                        // A fraction above 98 is OK, above 2 is TEILWEISE_OK, and otherwise
                        // FALSCH.
                        final Score sc = (a.getErg().getFraction() > 98.0) ? Score.OK :
                                ((a.getErg().getFraction() > 2.0) ? Score.TEILWEISE_OK : Score.FALSCH);
                        ZielEinheit ze;
                        try {
                            ze = new ZielEinheit(a.getErg().getEinheit());
                        } catch (Exception e) {
                            ze = new ZielEinheit();
                        }
                        String loesung = HTMLtool.XMLToString(a.getErg().getText());
                        // mehrere Leerzeichen zu einem Leerzeichen reduzieren
                        serverEingabe = serverEingabe.trim().replaceAll("\\s+", " ");

                        Matcher m;
                        // The solution text is used as a regular expression anchored to the whole
                        // input. A forced target unit in normal mode matches exactly,
                        // case-sensitive.
                        if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE && ze.getMode() == ZielEinheit.MODE.NORMAL) {
                            m = Pattern.compile("^" + loesung + "$", Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS).matcher(serverEingabe);
                        } else {
                            // Without forcing, the match ignores case and accepts the usual
                            // transliterations, for example "ae" for "ä" and "ss" or "sz" for "ß".
                            loesung = loesung.replaceAll("[üÜ]", "(ü|(ue))");
                            loesung = loesung.replaceAll("[äÄ]", "(ä|(ae))");
                            loesung = loesung.replaceAll("[öÖ]", "(ö|(oe))");
                            loesung = loesung.replaceAll("ß", "(ß|(sz)|(ss))");
                            m = Pattern.compile("^" + loesung + "$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS).matcher(serverEingabe);
                        }
                        if (m.find()) {
                            return new ScoreInfoDto(new CalcString(serverEingabe),  new ZielEinheit(), points, points, sc);
                        }
                    } catch (Exception e) {

                    }
                }
                return new ScoreInfoDto(new CalcString(inp),new ZielEinheit(), 0, grade, Score.FALSCH);
            }
            case PLUGIN: {
                for (final InputAnswer a : sq.getAnswers()) {
                    CalcToleranz toleranz = a.getErg().getToleranz();
                    try {
                        LettoPlugin lpi = getPlugin(sq);
                        PluginDto pluginDto;
                        pluginDto = JSON.jsonToObj(sq.getAngabe().getPluginDto(),PluginDto.class);
                        PluginAnswerDto pluginAnswerDto = a.toPluginAnswerDto(lpi.isAllowJson());
                        // The plugin receives the answer's share of the grade, grade * fraction /
                        // 100, as the points it may award.
                        ScoreInfoDto info = lpi.score(pluginDto, serverEingabe, toleranz, varsQuestion, pluginAnswerDto, grade * (a.getErg().getFraction() / 100.0));
                        try {
                            // The plugin's student result becomes a variable for later
                            // subquestions even if this answer is then ignored.
                            varsQuestion.getVars().put(sq.getAngabe().getName(), info.getSchuelerErgebnis());
                        } catch (Exception e) {
                            // Plugin gab ein ungültiges Ergebis zurück, oder gar nicht
                        }
                        // An undecided plugin result is ignored, and the next answer is tried.
                        if (info.status == NichtEntschieden) {
                            continue;
                        }
                        ret = info;
                        // The status is recomputed from points: above 98% of grade is OK, above
                        // 0.02 is TEILWEISE_OK, and otherwise FALSCH.
                        if (ret.punkte > 0.98 * grade) {
                            ret.status = Score.OK;
                        } else if (ret.punkte > 0.02) {
                            ret.status = Score.TEILWEISE_OK;
                        } else {
                            ret.status = Score.FALSCH;
                        }
                        // A FALSCH result keeps searching the remaining answers. The last result
                        // is returned if none does better.
                        if (info.status != Score.FALSCH) break;
                    } catch (Exception e) {
                        // A failing plugin call counts as FALSCH for this answer, but the loop
                        // goes on to the next answer.
                        ret = new ScoreInfoDto(new CalcString(inp), new ZielEinheit(), 0, grade, Score.FALSCH);
                    }
                }
                if (ret != null) return ret;
                return new ScoreInfoDto(new CalcString(inp), new ZielEinheit(), 0, grade, Score.FALSCH);
            }
            case MULTIPLECALC, MULTIPLETEXT, CALCULATED: {
                int answerCount = 0;
                CalcErgebnis wert = null;
                ret = null;
                CalcErgebnis eingabewert = null;
                for (final InputAnswer a : sq.getAnswers()) {
                    try {
                        answerCount++;
                        sbHtmlParserOutput.append("A" +answerCount + ":");
                        // Ergebnis-Toleranz und der Text für den Ergebnisparser
                        CalcToleranz toleranz = a.getErg().getToleranz();
                        try {
                            String maxima = sq.getParent().getErgebnis().getMaxima();
                            // The question's Maxima text is attached to the tolerance so that
                            // scoring can use it.
                            toleranz.maxima=maxima;
                        } catch (Exception e) {}

                        wert = a.getErg().getErg();
                        final String ausdruck = HTMLtool.XMLToString(a.getErg().getText());

                        // Schülerergebnisse nur einsetzen, wenn sie im Ausdruck vorkommen
                        boolean schuelerErgebnisseEinsetzen = false;
                        // wenn "Q\d" als Datensatz vorkommt, werden keine Schülerergebnisse eingesetzt
                        if (!sq.getParent().getErgebnis().getLettoDatasetDefinitions().stream().anyMatch(ds -> ds.getName().matches("Q\\d"))) {
                            for (String vn : varsQuestion.getSchuelerErgebnisse().keySet()) {
                                // This is a substring test on the expression text. A short
                                // variable name matches any expression that contains those
                                // characters.
                                if (ausdruck.contains(vn)) { schuelerErgebnisseEinsetzen = true; }
                            }
                        }
                        if (schuelerErgebnisseEinsetzen) {
                            ZielEinheit ze = new ZielEinheit();
                            try {
                                ze = a.getErg().getZielEinheit();
                            } catch (Exception e) {}
                            wert = getLoesung(varsQuestion.getVars(), ausdruck, ze, toleranz, sq.getParent(), school);
                            if (!wert.isNumeric()) {
                                CalcParamsQuestionInfoImpl qp = new CalcParamsQuestionInfoImpl(sq.getParent(), getQuestionCache(), school, renderService.getLettoConfigDto());
                                // Ergebnis als Logik -> ergebnis kann zu kompliziert zum Berechnen werden -> symbolisch das Ergebnis optimieren
                                wert = wert.optimize(varsQuestion.getVars(), new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.EQUALS,   toleranz, qp));
                            }
                        }
                        // Answers are tried in order, and the first acceptable one is returned
                        // immediately.
                        if (wert != null && !(wert instanceof CalcError)) {
                            ScoreInfoDto info = scoreAnswer(sq, texEingabe, serverEingabe, wert, a.getErg().getEinheit(), grade * (a.getErg().getFraction() / 100.0), toleranz);
                            eingabewert = info.getSchuelerErgebnis();
                            sbHtmlParserOutput.append(colorHtml(wert.toStringUnquoted(),"blue") + " (" + toleranz + ") ");
                            sbHtmlParserOutput.append(info.getStatus().htmlColor(info.getStatus() + " "));
                            // An undecided result, or a substituted formula that earned no points,
                            // is skipped so that a later answer can still match.
                            if (info.status == NichtEntschieden) {
                                // Bewertung nicht sinnvoll -> ignorieren
                            } else if (schuelerErgebnisseEinsetzen && info.punkte <= 0.02) {
                                // Schülereingaben eingesetzt aber kein Punkt bekommen -> nicht gewertet
                            } else if (!(info.status == Score.EINHEITENFEHLER || info.status == Score.EINHEITENFEHLER_Lehrer) && (!(info.status == Score.FALSCH_Lehrer) || schuelerErgebnisseEinsetzen)) {
                                ret = info;
                                ret.setHtmlScoreInfo( a.getErg().getFeedback());
                                // Same thresholds as for plugins: above 98% of grade is OK, above
                                // 0.02 is TEILWEISE_OK, and otherwise FALSCH.
                                if (ret.punkte > 0.98 * grade) {
                                    ret.status = Score.OK;
                                } else if (ret.punkte > 0.02) {
                                    ret.status = Score.TEILWEISE_OK;
                                } else {
                                    ret.status = Score.FALSCH;
                                }
                                ret.feedback = a.getErg().getFeedback();
                                sbHtmlParserOutput.append("<br>");
                                return ret;
                            } else {
                                sbHtmlParserOutput.append(redText("Fehler in Angabe<br>"));
                                return info;
                            }
                        } else {
                            // A failed calculation after substituting student results is skipped
                            // silently. Without substitution it aborts as an error in the question
                            // definition.
                            if (schuelerErgebnisseEinsetzen) {

                            } else {
                                if (wert == null) sbHtmlParserOutput.append("NULL - ANGABEFEHLER - ABBRUCH<br>");
                                else sbHtmlParserOutput.append("CALCERROR - ANGABEFEHLER - ABBRUCH<br>");
                                return new ScoreInfoDto((eingabewert == null) ? CalcErgebnis.parse(serverEingabe, p) : eingabewert, new ZielEinheit(), 0, grade, Score.ANGABEFEHLER_EH, a.getErg().getFeedback());
                            }
                        }
                    } catch (Exception e) {
                        // Fehler in einer Antwort -> nicht zählen
                        sbHtmlParserOutput.append("EXCEPTION!!");
                    }
                    sbHtmlParserOutput.append("<br>");
                }
                // wenn kein Ergebnis dann muss 0 raus kommen
                try {
                    // The last parsed student value is stored so that later subquestions can use
                    // it. It may be null.
                    varsQuestion.getVars().put(sq.getAngabe().getName(), eingabewert);
                } catch (Exception e) {
                }
                ;
                // With no accepted answer the result is FALSCH. The student value is parsed from
                // the raw input when no answer produced one.
                CalcErgebnis schuelerErgebnis = (eingabewert == null) ? CalcErgebnis.parse(serverEingabe, p) : eingabewert;
                return new ScoreInfoDto(schuelerErgebnis,new ZielEinheit(), 0, grade, Score.FALSCH);
            }
            case TEXT: {
                // Texteingabe: zuerst exakter Vergleich, dann ohne Groß-/Kleinschreibung
                serverEingabe = serverEingabe.trim().replaceAll("\\s+", " ");
                try {
                    // The normalised text is stored as a variable for later subquestions.
                    varsQuestion.getVars().put(sq.getAngabe().getName(), serverEingabe);
                } catch (Exception e) {}
                boolean hasLoesung = false; // wenn texteingabe vorhanden hat sie ein Ergebnis
                // First pass: an exact match against any answer wins before any case-insensitive
                // comparison is tried.
                for (final InputAnswer a : sq.getAnswers()) {
                    final double points = grade * (a.getErg().getFraction() / 100.0);
                    final Score sc = (a.getErg().getFraction() > 98.0) ? Score.OK :
                            ((a.getErg().getFraction() > 2.0) ? Score.TEILWEISE_OK : Score.FALSCH);
                    String loesung = HTMLtool.XMLToString( a.getErg().getText()).trim().replaceAll("\\s+", " ");
                    loesung = HTMLtool.XMLToString(loesung);
                    if (loesung.length() > 0) {
                        hasLoesung = true;
                        // perfekt getroffen -> OK
                        if (serverEingabe.equals(loesung)) {
                            return new ScoreInfoDto(new CalcString(serverEingabe), new ZielEinheit(), points, grade, sc);
                        }
                    }
                }
                for (final InputAnswer a : sq.getAnswers()) {
                    final double points = grade * (a.getErg().getFraction() / 100.0);
                    final Score sc = (a.getErg().getFraction() > 98.0) ? Score.OK :
                            ((a.getErg().getFraction() > 2.0) ? Score.TEILWEISE_OK : Score.FALSCH);
                    ZielEinheit ze;
                    try {
                        ze = new ZielEinheit(a.getErg().getEinheit());
                    } catch (Exception e) {
                        ze = new ZielEinheit();
                    }
                    String loesung = HTMLtool.XMLToString(a.getErg().getText()).trim().replaceAll("\\s+", " ");

                    // Lückentext DragAndDrop -> immer exakter Vergleich
                    if (sq.getParent().getAngabe().getQuestionType() ==
                            QuestionType.MoodleCloze && sq.getParent().getAngabe().getSingle() == LueckentextMode.DragAndDrop) {
                        ze.setForce(ZielEinheit.FORCEMODE.FORCE);
                    }

                    if (loesung.length() > 0) {
                        // Skips answers that match neither exactly nor, when not forced,
                        // case-insensitively.
                        if (((ze.getForce() == ZielEinheit.FORCEMODE.FORCE && ze.getMode() == ZielEinheit.MODE.NORMAL) ||
                                    !serverEingabe.equalsIgnoreCase(loesung)) && !serverEingabe.equals(loesung))
                            continue;
                            // bei erzwungenem Vergleich muss die Groß-/Kleinschreibung stimmen
                            if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE && ze.getMode() == ZielEinheit.MODE.NORMAL) {
                                if (serverEingabe.equals(loesung)) {
                                    return new ScoreInfoDto(new CalcString(serverEingabe), new ZielEinheit(), points, grade, sc);
                                } else {
                                    continue;
                                }
                            }
                            return new ScoreInfoDto(new CalcString(serverEingabe), new ZielEinheit(), points, grade, sc);
                    }
                }
                // FALSCH is only given when some solution text existed. With no solution text at
                // all the input is NotScored.
                if (hasLoesung)
                    return new ScoreInfoDto(new CalcString(inp), new ZielEinheit(), 0, grade, Score.FALSCH);
                return new ScoreInfoDto(new CalcString(inp), new ZielEinheit(), 0, grade, Score.NotScored);
            }
            default:
                break;
        }
        return new ScoreInfoDto(null, 0.0,   Score.NotScored);
    }

    /**
     * Berechnet die Lösung eines Ausdrucks mit den Variablen des Datensatzes und prüft sie gegen den Mode der Ziel-Einheit
     * @param ds die Variablen des Datensatzes
     * @param loesung der Ausdruck der Lösung
     * @param zielEinheit die erwartete Einheit des Ergebnisses und/oder das Suchmuster
     * @param toleranz die Toleranz für die Berechnung
     * @param q die Frage
     * @param school die Baseadress der Schule
     * @return das berechnete Ergebnis mit gesetzter Ziel-Einheit
     */
    public CalcErgebnis getLoesung(VarHash ds, String loesung, ZielEinheit zielEinheit, CalcToleranz toleranz,  InputQuestion q, String school) {
        return getLoesung(ds,  loesung,  zielEinheit,  toleranz,  q,  school, null);
    }

    public CalcErgebnis getLoesung(VarHash ds, String loesung, ZielEinheit zielEinheit, CalcToleranz toleranz,  InputQuestion q, String school, StringBuilder sbHtmlParserOutput) {
        // Ergebnis parsen
        CalcErgebnis o;
        CalcParamsQuestionInfoImpl qp = new CalcParamsQuestionInfoImpl(q, getQuestionCache(), school, renderService.getLettoConfigDto() );
        CalcParams cp = new CalcParams(zielEinheit.calcOptmodeLoesung(), CALCMODE.LOESUNG, toleranz, qp, true,  q.getErgebnis().isUseSymbolicMode());
        try {
            VarHash vars = zielEinheit.getVars(ds);
            for (String key: ds.keySet())
                if (key.matches("^Q\\d+$")) if (!vars.containsKey(key)) vars.putGet(ds,key);
            vars.addHashtableCalcErgebnis(q.getErgebnis().getMaximaConst());
            cp=cp.setVars(vars);

            // Symbolic evaluation is used when the target unit defines a search pattern or the
            // question enables symbolic mode.
            cp = cp.setSymbolicMode(zielEinheit.isSuchMuster() || q.getErgebnis().isUseSymbolicMode());
            o = ParserCache.getCache().calculate(loesung, vars, cp);

            if (sbHtmlParserOutput != null) {
                CalcErgebnis berechnungsformel = ParserCache.getCache().calculate(loesung, vars, cp.setOptmode(ZielEinheit.OPTMODE.NONE));
                sbHtmlParserOutput.append(berechnungsformel.toStringUnquoted() + " -&gt; " + colorText(o.toStringUnquoted(), "green") + " ");
            }

        } catch (Exception e) {
            o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, e.getMessage());
        }
        // Checked after the possibly expensive parse so an interrupted scoring run stops here.
        LettoTimer.checkInterrupt();

        // Zielmode überprüfen und korrigieren
        switch (zielEinheit.getMode()) {
            // Integer-like modes accept only a CalcLong result. Anything else becomes a
            // calculation error.
            case DATETIME:     // Ergebnis muss eine Ganzzahl sein
            case DATE:
            case TIME:
            case IP:
            case LONG:
            case HEX:
            case BIN:
                if (!(o != null && o instanceof CalcLong))
                    o = new CalcError(Fehler.BERECHNUNGSFEHLER, "Im Einheiten Mode " +zielEinheit.getMode()+" muss das Ergebnis eine Ganzzahl sein!");
                break;
            case RATIONAL:
                // RATIONAL accepts a CalcLong or a CalcRational.
                if (!(o != null && (o instanceof CalcLong || o instanceof CalcRational))) switch (zielEinheit.getMode()) {
                    case RATIONAL:
                        o = new CalcError(Fehler.BERECHNUNGSFEHLER, "Im Einheiten Mode " +zielEinheit.getMode()+" muss das Ergebnis eine Ganzzahl oder ein Bruch von Ganzzahlen sein!"); break;
                }
                break;
                case COLOR:    // Farbcode als Zahlenwert
                if (o != null && o instanceof CalcNumerical) {
                    if (o instanceof CalcComplexEinheit || o instanceof CalcComplex) o = new CalcError(Fehler.BERECHNUNGSFEHLER, "komplexe Zahl ist nicht als Farbcode interpretierbar!");
                    else o = new CalcDouble(o.toDouble());
                } else o = new CalcError(Fehler.BERECHNUNGSFEHLER, "Ergebnis ist nicht als Farbcode interpretierbar!");
                break;
            case FLOAT:
                // Das Ergebnis muss ein Zahlenwert sein!
                if (!(o instanceof CalcNumerical)) {
                    o = new CalcError(Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                // Das Ergebnis darf keine physikalische Einheit haben
                if (o instanceof CalcPhysical) o = new CalcError(Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert ohne Einheit sein!");
                break;
            case NORMAL:
            case DEG:
                // nur auf null prüfen
                if (o == null) {
                    o = new CalcError(Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                break;
            case EINHEIT:
                // Das Ergebnis muss ein Zahlenwert sein!
                if (!(o instanceof CalcNumerical)) {
                    o = new CalcError(Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                break;
            default:
                break;
        }
        // Suchmuster der Ziel-Einheit prüfen
        if (zielEinheit.isSuchMuster() && !zielEinheit.testSchuelereingabeSuchmuster(o.toString())) {
            try {
                VarHash vars = zielEinheit.getVars(ds);
                vars.addHashtableCalcErgebnis(q.getErgebnis().getMaximaConst());
                o = ParserCache.getCache().calculate(loesung, vars, cp);
                if (!zielEinheit.testSchuelereingabeSuchmuster(o.toString())) {
                    o = new CalcError(Fehler.MUSTERFEHLER, o.toString() +"<->"+zielEinheit.calcSuchmuster());
                }
            } catch (Exception e) { o = new CalcError(Fehler.BERECHNUNGSFEHLER, e.getMessage());}
        }
        // The dataset definitions are attached to the target unit before it is set on the result.
        List<LettoDatasetDefinition> letto_ds = q.getErgebnis().getLettoDatasetDefinitions().stream()
                .map(d -> (LettoDatasetDefinition)d)
                .collect(Collectors.toList());
        zielEinheit.addDatasets(letto_ds);
        return o.setZielEinheit(zielEinheit);
    }

    /**
     * Überprüft eine die Berechnete Schülerantwort mit Hilfe des Parser gegen das Ziel-Ergebnis
     * Dabei wird auch einen Passende Info-Antwort generiert die es dem Schüler ermöglicht seinen Fehler zu finden
     * @param sq  Frage zu der die Antwort ist
     * @param texEingabe Die Eingabe des Schüler in TeX
     * @param serverEingabeString Die Original-Eingabe des Schülers ohne TeX
     * @param wert Das Ziel-Ergebnis mit geänderter Einheit
     * @param einheit die Einheit der Schüler-Eingabe
     * @param points die Punkte für das Ziel-Ergebnis-Paar
     * @param toleranz Berechnungsattribute, mit denen das Ergebnis berechnet wird
     * @return die ScoreInfo des Antwortpaares generiert
     */
    public ScoreInfoDto scoreAnswer(final InputSubQuestion sq, final String texEingabe, final String serverEingabeString, final CalcErgebnis wert, final String einheit, final double points, CalcToleranz toleranz) {
        ZielEinheit ze = new ZielEinheit();
        ScoreInfoDto info;
        try {
            ze = new ZielEinheit(einheit);
            CalcErgebnis  eingabeErgebnis = parseAnswer(sq, texEingabe, serverEingabeString, wert, ze, false);
            info = scoreAnswer(sq, texEingabe, serverEingabeString, eingabeErgebnis, wert, ze, points, toleranz);
        } catch (Exception e) {
            // Any failure while parsing the unit or the input is reported as a teacher-side unit
            // error with 0 points.
            info = new ScoreInfoDto(new CalcString(serverEingabeString), new ZielEinheit(), 0.0, points, Score.EINHEITENFEHLER_Lehrer);
        }
        return info;
    }

    /**
     * Überprüfen der Antwort. Dabei ist bereits das Ergebnis in den Mode Konvertiert worden, oder wandelt es nun auf den richtigen Mode um
     * @param sq  Frage zu der die Antwort ist
     * @param texEingabe Die Eingabe des Schüler in TeX
     * @param serverEingabeString Die Original-Eingabe des Schülers ohne TeX
     * @param serverEingabe Die Eingabe des Schüler das geparst qurde
     * @param wert Das Ziel-Ergebnis mit geänderter Einheit
     * @param points die Punkte für das Ziel-Ergebnis-Paar
     * @param toleranz Berechnungsattribute, mit denen das Ergebnis berechnet wird
     * @return die ScoreInfo des Antwortpaares generiert
     */
    public ScoreInfoDto scoreAnswer(final InputSubQuestion sq, final String texEingabe, final String serverEingabeString, final CalcErgebnis serverEingabe, final CalcErgebnis wert, ZielEinheit ze, final double points, CalcToleranz toleranz) {
        // Passes the question's unit penalty and symbolic mode to ScoreTools.scoreAnswer.
        return ScoreTools.scoreAnswer(texEingabe, serverEingabeString, serverEingabe, wert, ze, points, toleranz, null, sq.getParent().getErgebnis().getUnitPenalty(), sq.getParent().getErgebnis().isUseSymbolicMode());
    }

    /**
     * Parsen der Antwort auf den texEingabe String
     * Eigentliches Parsen übernimmt ScoreTools.parseAnswer
     * @param sq  Frage zu der die Antwort ist
     * @param texEingabe Die Eingabe des Schüler in TeX
     * @param serverEingabe Die Original-Eingabe des Schülers ohne TeX
     * @param wert Das Ziel-Ergebnis mit geänderter Einheit
     * @param ze Ziel-Einheit die für den Mode gebraucht wird
     * @param vorschau welche Ergebnisse werden berechnet (vorschau ignoriert die Macros oder Platzhalter in der Frage
     * @return die geparste Schüler-Eingabe
     */
    public CalcErgebnis parseAnswer(final InputSubQuestion sq, final String texEingabe, final String serverEingabe, final CalcErgebnis wert, ZielEinheit ze, boolean vorschau) {
        return ScoreTools.parseAnswer(texEingabe, serverEingabe, wert, ze, vorschau, null);
    }

    /**
     * Liefert das Plugin der Subfrage und setzt dabei den Plugin-Manager
     * @param sq  Subfrage mit dem Plugin
     * @return das Plugin der Subfrage
     */
    public LettoPlugin getPlugin(InputSubQuestion sq) {
        // The plugin must be a QuestionPluginService. Its plugin manager is set on every call
        // before the plugin is returned.
        QuestionPluginService plugin = (QuestionPluginService) sq.getAngabe().getPlugin();
        plugin.setPm(mc.getPluginManagerService());
        return sq.getAngabe().getPlugin();
    }

    /**
     * Konvertiert eine Schüler-Eingabe einer Subfrage zu einem String, mehrere Eingaben werden durch &lt;n&gt; getrennt
     * @param sq  Subfrage zu der die Antwort ist
     * @return die Schüler-Eingabe als String
     */
    public static String getAnswerTextSubQuest(InputSubQuestion sq) {
        InputQuestion parent =sq.getParent();
        SQMODE mode = sq.getAngabe().getMode();
        // Anzahl der Antworten festlegen
        if (parent != null && parent.getAngabe().getQuestionType() == QuestionType.MoodleCalculated_Multi) {
            StringBuilder sb = new StringBuilder();
            for (InputAnswer a: sq.getAnswers()) {
                if (sb.length() > 0) sb.append("<n>");
                sb.append(a.getInput().getInput());
            }
            return sb.toString();
        }
        // Matching answers give the inputs joined by "<n>", followed by ":Rf:" and the left and
        // right order arrays. If no pair is answered the result is "".
        if (mode ==SQMODE.ZUORDNUNG) {
            final StringBuilder s = new StringBuilder();
            int i = 0;
            boolean answerd = false;
            for (final InputAnswer an : sq.getMatchingInfo().getLeftUnsorted()) {
                if (i > 0) {
                    s.append("<n>");
                }
                final String ans = an.getInput().getInput();
                if (ans != null && !ans.isEmpty()) {
                    answerd = true;
                }
                s.append(ans);
                ++i;
            }
            if (!answerd) {
                return "";
            }
            return s.toString() + ":Rf:" + Arrays.toString(sq.getReihenfolgeLinks()) + Arrays.toString(sq.getReihenfolgeRechts());
        }
        // Empty when every input is blank. Otherwise all inputs are joined by "<n>".
        if (mode == SQMODE.MULTIPLECALC || mode == SQMODE.MULTIPLETEXT) {
            final StringBuilder s = new StringBuilder();
            boolean empty = true;
            for (final InputAnswer a : sq.getAnswers()) {
                if (a.getInput().getInput() != null && !a.getInput().getInput().isEmpty()) {
                    empty = false;
                    break;
                }
                if (!empty) {
                    break;
                }
            }
            for (final InputAnswer a : sq.getAnswers()) {
                if (s.length() > 0) {
                    s.append("<n>");
                }
                s.append(a.getInput().getInput());
            }
            if (empty) {
                return "";
            }
            return s.toString();
        }
        // Checkbox states are written as 1 or 0 joined by "<n>", for example "1<n>0<n>1". If
        // nothing is ticked the result is "".
        if (mode == SQMODE.MULTICHOICE) {
            final StringBuilder s = new StringBuilder();
            boolean empty = true;
            for (final InputAnswer a : sq.getAnswers()) {
                if (a.getInput().isServerCB()) {
                    empty = false;
                    break;
                }
                if (!empty) {
                    break;
                }
            }
            for (final InputAnswer a : sq.getAnswers()) {
                if (a.getInput().isServerCB()) {
                    empty = false;
                }
                if (s.length() > 0) {
                    s.append("<n>");
                }
                s.append(a.getInput().isServerCB() ? 1 : 0);
            }
            if (empty) {
                return "";
            }
            return s.toString();
        } else {
            // Matrix input overwrites the first answer's input with the nested form, for example
            // "[[1,2],[3,4]]".
            if (sq.getAngabe().getMatrixInp() != null) sq.getAnswers().get(0).getInput().setInput(matrixInputToString(sq));

            try {
                return sq.getAnswers().get(0).getInput().getInput();
            } catch (Exception e) {
            }
            return "";
        }
    }

    /**
     * Builds the stored form of an earlier answer. Both blank and "0" count as empty, so an
     * untouched multiple choice "0<n>0" yields "".
     */
    public static String getAnswerTextSubQuest(TestAntwortSqDto sq) {
        sq.getParent();
        final StringBuilder sb = new StringBuilder();
        boolean allEmpty = true;
        int i = 0;
        for (final TestAnswerDetailDto a : sq.getAntworten()) {
            if (i++ > 0) {
                sb.append("<n>");
            }
            if (!isEmpty(a.getInput()) && !a.getInput().equals("0")) {
                allEmpty = false;
            }
            sb.append(a.getInput());
        }
        if (allEmpty) {
            return "";
        }
        return sb.toString();
    }

    public boolean isPluginJSF(final InputSubQuestion sq) {
        return false;
    }

    public static String matrixInputToString(InputSubQuestion sq) {
        List<List<Value>> matrixInp = sq.getAngabe().getMatrixInp();
        if (matrixInp == null) return "";
        StringBuilder sb = new StringBuilder();
        for (List<Value> line: matrixInp) {
            if (sb.length()>0) sb.append(","); else sb.append("[");
            StringBuilder l = new StringBuilder();
            for (Value el: line) {
                if (l.length()>0) l.append(","); else l.append("[");
                l.append(el.getVal());
            }
            l.append("]");
            sb.append(l);
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Eingabe des Users für eine Subquestion holen wenn eine Frage mehrere Subquestionteile hat durch <c> getrennt, holt diese raus
     * @param sq Subfrage
     * @param tas TestAntwortSubquestion mit der Eingabe des Users
     * @return Raw String der Eingabe des Schülers
     */
    public String getUserInput(InputSubQuestion sq, TestAntwortSqDto tas) {
        // The input holds one part per subquestion separated by "<c>". A subquestion's position in
        // its parent picks the part, and a missing part gives "".
        if (sq.getInput() == null) return "";
        String answerText = tas.getFirstAnswer().getInput();
        if (answerText == null) return "";
        String[] erg = answerText.split("<c>");
        int pos =sq.getParent().getSubQuestions().indexOf(sq);
        if (pos < erg.length) {
            return erg[pos];
        } else {
            return "";
        }
    }


    /**
     * Subquestions without a name are skipped. The rest are joined by "<c>" and prefixed with
     * "inp:". If nothing remains the result is "".
     */
    public static String getAnswerText(TestAntwortDto a) {
        boolean empty = true;
        final String erg = a.getSqAntworten().stream().filter(sq -> !isEmpty(sq.getSq())).map(sq -> getAnswerTextSubQuest(sq)).collect(Collectors.joining("<c>"));
        if (erg.length() == 0) {
            return "";
        }
        return "inp:" + erg.trim();
    }

    public static List<String> getErgTexte(InputSubQuestion sq) {
        List<String> ret = new ArrayList<>();
        SQMODE mode = sq.getAngabe().getMode();
        if (sq.getAnswers() != null) {
            for (final InputAnswer a : sq.getAnswers()) {
                String txt = "";
                try {
                    // Calculated and slider answers are shown as TeX, and complex values appear
                    // both in Cartesian and in polar degree form. A missing result ends the list
                    // early.
                    if (mode == SQMODE.CALCULATED || mode ==SQMODE.SCHIEBER) {
                        CalcErgebnis erg = a.getErg().getErg();
                        if (erg == null) {
                            return ret;
                        }
                        ZielEinheit ze = new ZielEinheit(a.getErg().getEinheit());
                        List<LettoDatasetDefinition> letto_ds = sq.getParent().getErgebnis().getLettoDatasetDefinitions().stream()
                                .map(d -> (LettoDatasetDefinition)d)
                                .collect(Collectors.toList());
                        ze.addDatasets(letto_ds);
                        if (erg instanceof CalcComplex) {
                            ze.setComplexMode(ZielEinheit.COMPLEXMODE.kart);
                            txt = "$" + erg.toTex(ze) + "$";
                            ze.setComplexMode(ZielEinheit.COMPLEXMODE.poldeg);
                            txt += "; $" + erg.toTex(ze) + "$";
                        } else {
                            txt = "$" + erg.toTex(ze) + "$";
                        }
                        if (!ret.contains(txt)) ret.add(txt);
                    } else if (mode == SQMODE.TEXT) {
                        ret.add(a.getErg().getText());
                    } else if (mode == SQMODE.SINGLECHOICE) {
                        // Only positive-fraction choices are listed, and each text appears once.
                        if (a.getErg().getFraction() > 0) {
                            txt = a.getErg().getText();
                            if (!ret.contains(txt)) ret.add(txt);
                        }
                    } else if (mode == SQMODE.MULTICHOICE) {
                        ret.add((a.getErg().getFraction() > 0) ? "1" : "0");
                    } else if (mode == SQMODE.ZUORDNUNG) {
                        ret.add(a.getHtml().getShortAnswer());
                    } else {
                        double proz = 0.0;
                        for (InputAnswer ans : sq.getAnswers()) {
                            // Picks the answer with the highest fraction. On ties the later answer
                            // wins because of the >= comparison.
                            txt = (ans.getErg().getFraction() >= proz) ? ans.getHtml().getHtmlAnswer() : txt;
                            proz = (ans.getErg().getFraction() > proz) ? ans.getErg().getFraction() : proz;
                        }
                        if (!ret.contains(txt)) ret.add(txt);
                    }
                } catch (Exception e) {}
            }
            return ret;
        } else return ret;
    }

    public ScoreService() {}


}
