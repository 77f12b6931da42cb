package at.letto.questionservice.service;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.question.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.questionservice.dto.renderedQuestion.InputQuestion;
import at.letto.questionservice.dto.renderedQuestion.InputSubQuestion;
import at.letto.questionservice.dto.renderedQuestion.QuestionInfo;
import at.letto.questionservice.dto.score.ErgQuestionDto;
import at.letto.questionservice.dto.score.ErgSubquestionDto;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.enums.QuestionType;

import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

public class InputQuestionService {

    public static InputQuestion loadQuestion(int idDetail, QuestionInfo qi) {
        return loadQuestion(idDetail, qi, null, "");
    }
    public static InputQuestion loadQuestion(int idDetail, QuestionInfo questionInfo , TestAntwortDto inp, String oldAnswer) {
        InputQuestion q = new InputQuestion();
        q.setIdTestDetail(idDetail);

        QuestionHtmlDTO angabe = questionInfo.getHtmlDto();
        q.setAngabe(angabe);
        if (inp==null) {
            inp = neueTestAntwort(angabe, idDetail, questionInfo.getDataset());
        }
        // Bei allen Fragen, die kein ClozeCalc sind, wird die erste Unterfrage auf "Q0" gesetzt
        try {
            if (!angabe.getQuestionType().equals(QuestionType.MoodleClozeCalc)) inp.getSqAntworten().get(0).setSq("Q0");
        } catch (Exception e) {}
        inp.setIdQuestion(questionInfo.getId());
        q.setInput(inp);
        try {
            if (!Cmd.isEmpty(oldAnswer)) q.setInputOld(JSON.jsonToObj(oldAnswer, TestAntwortDto.class));
        } catch (Exception e) {}
        // Wenn es noch keine alten Antworten gibt, wird eine Kopie der aktuellen Eingabe verwendet
        if (q.getInputOld()==null) q.setInputOld(inp.clone());
        q.setSubQuestions(new Vector<>());
        // Alle Unterfragen aufbauen
        final Map<String, TestAntwortSqDto> ans = inp.getSqAntworten().stream().collect(Collectors.toMap(ta -> ta.getSq(), ta -> ta, (ta1, ta2) -> ta1));
        for (SubQuestionHtmlDTO sqHtml : angabe.getSubQuestions()) {
            String sqName = sqHtml.getName();
            int answers = sqHtml.getAnswers().size();
            if (sqHtml.getName()!=null && !ans.containsKey(sqHtml.getName())) {
                TestAntwortSqDto newAns = new TestAntwortSqDto(sqHtml.getName(), answers, inp);
                ans.put(sqHtml.getName(), newAns);
                inp.getSqAntworten().add(newAns);
            }
            TestAntwortSqDto oldInp = q.getInputOld().getSqAntworten().stream().filter(sqA -> sqA.getSq().equals(sqName)).findFirst().orElse(null);
            q.getSubQuestions().add(new InputSubQuestion(sqHtml, ans.get(sqName), oldInp, q));
        }
        return q;
    }

    public static InputQuestion loadQuestion(TestDetailDto td, QuestionInfo qi, TestAntwortDto inp, String oldAnswer) {
        InputQuestion q = loadQuestion(td.getId(), qi, inp, oldAnswer);
        q.setTestDetail(td);
        addErgebnis(q, qi.getErgDto());
        return q;
    }

    public static void addErgebnis(InputQuestion q, ErgQuestionDto erg) {
        if (erg==null) return;
        q.setErgebnis(erg);
        double faktor = 1;

        // Unterfragen auf Antworten untersuchen und Ergebnis hinzufügen
        double pointsQuestion = 0.0;
        for (ErgSubquestionDto sq : erg.getErgSubquestions()) {
            if (sq.getGrade()>0) pointsQuestion += sq.getGrade();
        }
        if (pointsQuestion==0.0) pointsQuestion = erg.getPunkte();
        if (pointsQuestion==0.0) pointsQuestion = 1.0;
        if (q.getTestDetail()!=null) q.getTestDetail().setPointsQuestion(pointsQuestion);
        try {
            faktor = q.getTestDetail().getPoints() / pointsQuestion;
        } catch (Exception e) {}
        double finalFaktor = faktor;
        erg.getErgSubquestions().forEach(ergSq -> {
            for (InputSubQuestion sq : q.getSubQuestions()) {
                try {
                    if (sq.getInput() != null && sq.getInput().getSq() != null && sq.getInput().getSq().equals(ergSq.getSqName())) {
                        // Ergebnisse einspielen
                        sq.setErgebnis(ergSq);
                        double points = ergSq.getGrade();
                        sq.getInput().setSoll(points * finalFaktor);
                        // Antworten einspielen
                        for (int i=0; i<sq.getAnswers().size(); i++) {
                            if (ergSq.getErgAnswers().size() > i) sq.getAnswers().get(i).setErg(ergSq.getErgAnswers().get(i));
                        }
                        // Unterfrage gefunden
                        break;
                    }
                } catch (Exception e) {
                }
            }
            // Ohne Sollwert erhält die erste Unterfrage die Punkte der Frage als Soll
            if (!q.getAngabe().getQuestionType().equals(QuestionType.MoodleClozeCalc) && !q.getAngabe().getQuestionType().equals(QuestionType.MoodleCloze)) {
                Double soll = null;
                try {
                    soll = q.getFirstSubquestion().getInput().getSoll();
                } catch (Exception e) {
                }
                if (soll == null || soll <= 1e-8) {
                    if (q.getFirstSubquestion().getInput() == null) q.getFirstSubquestion().setInput(new TestAntwortSqDto());
                    if (q.getTestDetail()!=null) q.getFirstSubquestion().getInput().setSoll(q.getTestDetail().getPoints());
                }
            }

        });

    }

    /**
     * Liefert eine Frage mit dem Zustand DecryptError zurück, welche angezeigt werden muss, wenn eine Frage eines Tests
     * nicht entschlüsselt werden konnte.
     * @return Frage mit gesetztem DecryptError
     */
    public static InputQuestion loadDecryptError() {
        InputQuestion inputQuestion = new InputQuestion();
        QuestionHtmlDTO angabe = new QuestionHtmlDTO();
        angabe.setDecryptError(true);
        inputQuestion.setAngabe(angabe);
        return inputQuestion;
    }

    /** überträgt Antworten der Testantwort zu den Fragen
     * @param q             die Frage, die die Antworten oder Eingaben enthalten soll
     * @param a             TestAntwortDto-Objekt, welches die Antworten enthält
     */
    public static void addAnswerToQuestion(InputQuestion q, TestAntwortDto a) {
        q.setInput(a);
        // alle Antworten einer Unterfrage in die Unterfragen eintragen
        a.getSqAntworten().forEach(aSq -> {
            for (InputSubQuestion sq : q.getSubQuestions())
                if (sq.getAngabe().getName() != null && sq.getAngabe().getName().equals(aSq.getSq())) {
                    // Eingaben einspielen
                    sq.setInput(aSq);
                    // Antworten einspielen
                    for (int i=0; i<sq.getAnswers().size(); i++) {
                        if (aSq.getAntworten().size() > i) sq.getAnswers().get(i).setInput(aSq.getAntworten().get(i));
                    }
                    // Unterfrage gefunden
                    break;
                }
        });
    }

    /** Neue leere Antworte anlegen
     * @param angabe   Fragenangaben, für welche die TestAntworte erzeugt werden soll
     * @param idDetail ID des Testdetails
     * @param dataset  Datensatz, wird nur ohne Testdetail übernommen
     * @return neue Testantwort
     */
    public static TestAntwortDto neueTestAntwort(QuestionHtmlDTO angabe, int idDetail, String dataset) {
        if (dataset==null) dataset="";
        TestAntwortDto inp = new TestAntwortDto();
        inp.setTimestamp(new Date());
        inp.setSqAntworten(angabe.getSubQuestions().stream().filter(sq -> sq.getName()!=null).map(sq -> new TestAntwortSqDto(sq.getName(), sq.getAnswers().size(), inp)).collect(Collectors.toList()));
        inp.setIdDetail(idDetail);
        inp.setDataset(idDetail<=0 ? dataset : "");
        inp.setIdQuestion(angabe.getIdQuestion());
        return inp;
    }
    /** Neue leere Antworte anlegen
     * @param ergebnisse   Fragenergebnisse, für welche die TestAntworte erzeugt werden soll
     * @param idDetail ID des Testdetails
     * @return neue Testantwort
     */
    public static TestAntwortDto neueTestAntwort(ErgQuestionDto ergebnisse, int idDetail) {
        TestAntwortDto inp = new TestAntwortDto();
        inp.setTimestamp(new Date());
        inp.setSqAntworten(ergebnisse.getErgSubquestions().stream().map(sq -> new TestAntwortSqDto(sq.getSqName(), sq.getErgAnswers().size(), inp, sq.getGrade())).collect(Collectors.toList()));
        inp.setIdDetail(idDetail);
        return inp;
    }

}
