/*
 * Wraps one rendered subquestion with the student's answer for it and pairs each rendered answer
 * with the input answer at the same index as an InputAnswer view. It supplies display logic:
 * answer order when shuffling is enabled, the correct solution text, a TeX preview of typed input,
 * input field width and score colours. Matching data is computed lazily by MatchingService and
 * dropped whenever an assignment is deleted or the subquestion reset, so the next getMatchingInfo
 * call recomputes it. Parsing and solution texts are delegated to ScoreTools and ScoreService.
 */
package at.letto.questionservice.dto.renderedQuestion;

import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.ScoreTools;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.plugins.enums.InputElement;
import at.letto.question.dto.renderedQuestion.html.AnswerHtmlDTO;
import at.letto.question.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.questionservice.dto.score.ErgSubquestionDto;
import at.letto.questionservice.service.MatchingService;
import at.letto.questionservice.service.score.ScoreService;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Score;
import at.letto.tools.tex.Tex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * View von Subquestion mit Eingabe
 */
@Getter
@Setter
@NoArgsConstructor
public class InputSubQuestion {
    private InputQuestion parent;
    private SubQuestionHtmlDTO angabe;
    private TestAntwortSqDto input;
    private TestAntwortSqDto inputOld;
    private ErgSubquestionDto ergebnis;
    private List<InputAnswer> answers;
    /**
     * Public score of this subquestion; it starts as NotScored and is reset together with the
     * input DTO's score.
     */
    public Score scored = Score.NotScored;           // Bewertung dieser Teilaufgabe

    private MatchingInfo matchingInfos = null;

    public MatchingInfo getMatchingInfo() {
        // A null cache means recompute, which is how deleteZuordnung and resetSubQuestion force
        // fresh matching data.
        if (matchingInfos==null) matchingInfos = MatchingService.getMatchingInfos(this);
        return matchingInfos;
    }


    /**
     * Index permutation used for sorting: position i of the sorted list shows
     * answers[reihenfolge[i]].
     */
    protected int[] reihenfolgeLinks;
    private int[] reihenfolgeRechts;


    /**
     * Leaves angabe, input and answers null; this is the placeholder created by
     * InputQuestion.getFirstSubquestion.
     */
    public InputSubQuestion(InputQuestion parent) {
        this.parent = parent;
    }

    public InputSubQuestion(SubQuestionHtmlDTO angabe, TestAntwortSqDto input, TestAntwortSqDto inputOld, InputQuestion parent) {
        this.parent = parent;
        this.angabe = angabe;
        this.input = input;
        // With a null input, inputOld and answers stay null; getKorrekteLoesung returns an empty
        // string in that case.
        if (input == null) return;
        this.inputOld = inputOld;
        //Wenn Anzahl der Antworten der Eingabe geringer ist als jene der Subquestions
        //werden solange neue leere APs angelegt, bis die Sizes übereinstimmen
        int diff = angabe.getAnswers().size() - input.getAntworten().size();
        // Pads the input DTO's own answer list so every rendered answer has a partner; for
        // example, 4 rendered answers and 2 inputs give diff 2, and two empty TestAnswerDetailDto
        // are appended.
        if (diff > 0) {
            for (int i=0; i<diff; i++) input.getAntworten().add(new TestAnswerDetailDto());
        } else {
            for (int i=0; i<diff; i++) angabe.getAnswers().add(new AnswerHtmlDTO());
        }

        answers = new Vector<>();
        // One InputAnswer per rendered answer, paired by index with the input answer at the same
        // position.
        for (int i=0; i<angabe.getAnswers().size(); i++) {
            this.answers.add(new InputAnswer(angabe.getAnswers().get(i),input.getAntworten().get(i),this));
        }
    }

    public List<InputAnswer> getAnswersSorted() {
        // With shuffling enabled, MatchingService.checkReihenfolge is called with this subquestion
        // and the answer count before reihenfolgeLinks is used; otherwise the order is cleared so
        // the original order is returned.
        if (getAngabe().getAntwortenMischen()!= AntwortenMischen.Nicht_mischen) {
            MatchingService.checkReihenfolge(this, angabe.getAnswers().size(), 0);
        } else {
            reihenfolgeLinks = null;
        }

        return getAnswersSorted(answers,reihenfolgeLinks);
    }

    public List<InputAnswer> getAnswersSorted(List<InputAnswer> toSort, int[] reihenfolge) {
        // The permutation is applied only when its length equals the list size; otherwise the same
        // list instance is returned. For example, [a,b,c] with order [2,0,1] gives [c,a,b].
        if (reihenfolge != null && toSort!=null && toSort.size()==reihenfolge.length)  {
            List<InputAnswer> ans = new ArrayList<>();
            for (int i=0; i<toSort.size(); i++) {
                InputAnswer a = toSort.get(reihenfolge[i]);
                ans.add(a);
            }
            return ans;
        }
        return toSort;
    }

    public String loadAnswerHtml(String inp) {
        if (inp != null && !inp.isEmpty()) {
            // Returns the HTML of the first rendered answer whose short answer equals inp; no
            // match, null or empty input gives an empty string.
            return angabe.getAnswers().stream().filter(a -> a.getShortAnswer().equals(inp)).map(a -> a.getHtmlAnswer()).findFirst().orElse("");
        }
        return "";
    }

    public void deleteZuordnung(InputAnswer a) {
        // Clearing an assignment changes the matching, so the cached matching info is dropped as
        // well.
        a.getInput().setInput("");
        matchingInfos=null;
    }

    public void resetSubQuestion() {
        // Clears every answer's input, the cached matching info, and both the DTO score and the
        // local scored field.
        if (getAnswers()!=null) for (InputAnswer a: getAnswers()) {a.getInput().setInput("");}
        matchingInfos=null;
        if (getInput()!=null) getInput().setScored(Score.NotScored);
        scored=Score.NotScored;
    }


    public List<InputAnswer> getFeedbackMatching() {
        // For each answer whose non-empty server answer differs from its entered answer, looks for
        // an answer with the same HTML text whose server answer equals this entered answer and
        // swaps the two server answers. For example, a enters "X" with server "Y" and x has server
        // "X": afterwards a has "X" and x has "Y". The views are changed in place and the same
        // list is returned.
        for (InputAnswer a : answers) {
            if (!a.getAnswer().equals(a.getAnswerServer()) && !a.getAnswerServer().isEmpty()) {
                for (InputAnswer x : answers) {
                    if (x.getHtmlText().equals(a.getHtmlText())) {
                        if (a.getAnswer().equals(x.getAnswerServer())) {
                            String inp=a.getAnswerServer();
                            a.setAnswerServer(x.getAnswerServer());
                            x.setAnswerServer(inp);
                            break;
                        }
                    }
                }
            }
        }
        return answers;
    }

    /**
     * zeige richtig Antwort (Subquestion)
     */
    public String getAnswerTextSubQuest() {
        return ScoreService.getAnswerTextSubQuest(this);
    }

    public String getKorrekteLoesung() {
        if (answers == null) return "";
        var mode = angabe.getMode();
        // Choice modes join the HTML texts of all answers with a positive fraction using " | ";
        // correct options A and C give "A | C", and none gives an empty string.
        if (mode == SQMODE.MULTICHOICE || mode == SQMODE.SINGLECHOICE) {
            String ret="";
            for (InputAnswer a : answers) {
                if (a.getErg().getFraction()>0) {
                    ret += (ret.length()>0 ? " | " : "")+a.getHtmlText();
                }
            }
            return ret;
        } else {
            if (angabe.getParent().getQuestionType()== QuestionType.MoodleEssay)  return ""; // bei Essays ergeben die Answers (i.d.R. keines) keinen Sinn

            for (InputAnswer a : answers) {
                // Other modes use the first answer with a fraction of exactly 100, and the mode
                // decides the text; CALCULATED formats the result in its target unit or falls back
                // to a fixed message. No such answer, or an unlisted mode, ends in an empty
                // string.
                if (a.getErg().getFraction() == 100) {
                    switch (mode) {
                        case ZUORDNUNG:
                            return "ZUORDNUNG";
                        case BOOLSCH:
                            return a.getAnswer();
                        case CALCULATED:
                            try {
                                return a.getErg().getErg().toString(a.getErg().getZielEinheit());
                            } catch (Exception e) {
                                return "keine Antwort berechnet!";
                            }
                        case FREITEXT:
                        case TEXT:
                        case IMAGE: // nimmt an, dass die richtige Antwort im Bild steht
                            return a.getHtmlText();
                        case PLUGIN:
                            return "PLUGIN:" + a.getHtmlText();
                        case SINGLECHOICE:
                            return "SINGLECHOICE";
                        case MULTICHOICE:
                            return "MULTIPLECHOICE";
                        case REGEXP:
                            return a.getHtmlText();
                        default:
                    }
                }
            }
        }
        return "";
    }



    public String parseEingabeTex(String value) {
        var mode = angabe.getMode();
        switch (mode) {
            // Non-calculated modes, like every failure below, return a single space rather than an
            // empty string.
            case BOOLSCH: case TEXT: case FREITEXT : case PLUGIN: case IMAGE: case REGEXP: case MULTICHOICE:
            case MULTIPLETEXT:
            case SINGLECHOICE: case ZUORDNUNG: case SCHIEBER: {
                return " ";
            }
            case CALCULATED: case MULTIPLECALC: {
                // Only the first answer's result and unit are used; a missing or error result is
                // replaced by CalcLong(0) as the reference value for parsing.
                if (getAnswers().size()>0) {
                    InputAnswer a = getAnswers().get(0);
                    CalcErgebnis erg = a.getErg().getErg();
                    if (erg==null || erg instanceof CalcError) erg = new CalcLong(0);
                    try {
                        ZielEinheit ze = new ZielEinheit();
                        try {
                            // If the answer's unit target is in EINHEIT mode, it is replaced by a
                            // default target that keeps only the print mode and the calc flag; an
                            // unparsable unit leaves the default ZielEinheit.
                            ze = new ZielEinheit(a.getErg().getEinheit());
                            if (ze.getMode() == ZielEinheit.MODE.EINHEIT) {
                                ZielEinheit.PRINTMODE pm = ze.getPrintmode();
                                boolean calc = ze.isCalc();
                                ze = new ZielEinheit();
                                ze.setPrintmode(pm);
                                ze.setCalc(calc);
                            }
                        } catch (Exception e) {}
                        // The first group of modes parses the value and renders it as TeX; the
                        // second only escapes the raw string. Any other mode breaks out and
                        // returns a space.
                        switch (ze.getMode()) {
                            case NORMAL: case EINHEIT: case RATIONAL: case SYMBOL: case FUNCTION: case LAPLACE: case OMEGA: case FREQUENZ: {
                                CalcErgebnis e = parseAnswer(value, erg, ze, true);
                                if (e==null || e instanceof CalcError) return " ";
                                String tex = e.toTex(ze);
                                // An empty TeX result becomes a space, keeping the preview
                                // non-empty.
                                if (tex.length()==0) tex=" ";
                                return tex;
                            }
                            case BOOLSCH: case LONG: case FLOAT: case IP: case HEX: case BIN: case COLOR: case DEG:
                            case DATE: case DATETIME: case TIME: {
                                return Tex.stringToTex(value);
                            }
                        }
                    } catch (Exception e) {
                        return " ";
                    }
                }
                break;
            }
        }
        return (" ");
    }


    /**
     * Parst einen String
     * @param serverEingabe String Eingabe
     * @param wert CalcErgebnis Ergebnis
     * @param ze ZielEinheit
     * @param vorschau boolean
     * @return CalcErgebnis
     */
    public CalcErgebnis parseAnswer(String serverEingabe,CalcErgebnis wert, ZielEinheit ze, boolean vorschau) {
        // Delegates to ScoreTools with null as the final argument.
        return ScoreTools.parseAnswer(serverEingabe, wert, ze, vorschau,null);
    }

    /**
     * alle in der Angabe vorkommenden Antworten eines Beispiels als Liste von Strings
     * @return Liste mit den Antworten
     */
    public List<String> getErgTexte() {
        return ScoreService.getErgTexte(this);
    }

    public InputElement getInputElement()   {
        LettoPlugin pi = angabe.getPlugin();
        // Without a plugin the input is a plain text field.
        if (pi==null) return InputElement.TextField;
        return pi.getInputElement();
    }

    /**
     * Breite des InputFelds in zeichen (für Textfelder und nummerische Eingabefelder)
     * @return Breite in Zeichen
     */
    public int getFieldSize() {
        try {
            // Width follows the type of the first expected result: null gives 5, double, double
            // with unit or long give 10, rational 15, complex 20, and any other type its string
            // length with a minimum of 10 (a 14-character string gives 14). Any exception, such as
            // a null ergebnis or no answers, gives 10.
            CalcErgebnis erg = ergebnis.getErgAnswers().get(0).getErg();
            if (erg==null) return 5;
            else if (erg instanceof CalcDouble || erg instanceof CalcDoubleEinheit || erg instanceof CalcLong) return 10;
            else if (erg instanceof CalcRational) return 15;
            else if (erg instanceof CalcComplex) return 20;
            int n = erg.toString().length();
            return n>10 ? n : 10;
        } catch (Exception e) {return 10;}
    }



    /* Gibt die Klasse für die Hintergrundfarbe zurück. */
    public String getBewertungsColor() {
        if (input==null) return "";
        // A colour class is returned only when the target points (soll) are positive, using the
        // DTO score with a fixed factor of 1.0.
        return input.getSoll().doubleValue()>0 ? ScoreInfo.getColorClassString(input.getScored(),1.0) : "";
    }

    public String getBewertungsImg() {
        // The image uses the input DTO's score, not the local scored field.
        if (input==null) return "";
        return ScoreInfo.getImageName(input.getScored(),1.0);
    }



}
