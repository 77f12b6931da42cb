/*
 * Root of the render tree. It holds the question settings and three child lists: dataset
 * definitions, subquestions and texts. Each child points back through a Jackson back reference, so
 * the tree is written as JSON without cycles and the parent links are rebuilt on reading. The list
 * and map setters replace null with empty collections, so the helpers below can iterate without
 * null checks. getFirstSubquestion and getFirstAnswers change the tree by adding placeholders.
 * getDatasets turns all datasets into one text for checksums. The Maxima and plugin fields hold
 * the results of the last calculation alongside the data they came from.
 */
package at.letto.question.dto;

import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Frage für die Darstellung (wird als question.json im Cache gespeichert). Die Kinder zeigen über
 * {@code parent} zurück; equals/hashCode sind Objekt-Identität, toString rekursiert nicht.
 * Strings, die ohne Null-Prüfung verwendet werden, sind nie null (Setter wandeln null in "").
 */
@Getter @Setter @NoArgsConstructor
public class QuestionRenderDTO {
    private int id;
    private int idCategory;
    private String name = "";
    private String maxima = "";
    private boolean sendToParser;
    private boolean useSymbolicMode;
    private double punkte;
    private String abzug = "";
    private String abzugMax = "";
    private Boolean hidden;
    private String tag = "";
    private Boolean noAutoCorrect;
    private String usecase = "";
    private Integer orderColumn;
    private boolean streng;
    private boolean randomDataset;
    private boolean konstanteMitProzent;
    private Boolean synchronize;
    private LueckentextMode single;
    private AntwortenMischen shuffleAnswers;
    private String answerNumbering = "";
    private int unitGradingType;
    private double unitPenalty;
    private int showUnits;
    private int unitsLeft;
    private boolean addDocumentsPossible;
    private String maximaAngabe = "";
    private String responseFormat = "";
    private int responseFieldLines;
    private int attachments;
    private QuestionType questionType;
    private String plugins = "";
    /**
     * Managed side of "qDataset". Jackson writes this list and, when reading, sets each
     * DatasetrenderDTO.parent to this question; the same pattern applies to "qSq" and "qText"
     * below.
     */
    @JsonManagedReference("qDataset")
    private List<DatasetrenderDTO> datasetDefinitions = new ArrayList<>();
    @JsonManagedReference("qSq")
    private List<SubQuestionRenderDTO> subQuestions = new ArrayList<>();
    @JsonManagedReference("qText")
    private List<QuestionTextDTO> moodleTexte = new ArrayList<>();
    private String licenceKey = "";
    private int idUser;
    private QuestionKommentarDTO questionComment;
    private String md5 = "";
    private String units = "";
    private String questionInfo = "";
    private boolean preCalc;
    private boolean maximaChanged;
    private boolean pluginChanged;
    /**
     * LinkedHashMap keeps insertion order, so iteration and JSON output follow the order in which
     * entries were added.
     */
    private Map<String, String> jsonMap = new LinkedHashMap<>();
    private Map<String, String> changeLogMap = new LinkedHashMap<>();
    private Date creationDate;
    private Date lastChange;
    private String security = "";
    private String copyright = "";
    private boolean onRamp;

    /** Ergebnis der letzten Maxima-Berechnung (HTML) */
    private String maximaResult = "";
    /** Fehlertext der letzten Maxima-Berechnung */
    private String maximaResultErr = "";
    /** Prüfsumme, zu der {@link #pluginQuestionDto} erzeugt wurde */
    private String pluginChecksum = "";
    /** zuletzt erzeugtes Plugin-DTO der Frage */
    private PluginQuestionDto pluginQuestionDto;

    public void setName(String s)         { name = s == null ? "" : s; }
    public void setMaxima(String s)       { maxima = s == null ? "" : s; }
    public void setMaximaAngabe(String s) { maximaAngabe = s == null ? "" : s; }
    public void setPlugins(String s)      { plugins = s == null ? "" : s; }
    public void setLicenceKey(String s)   { licenceKey = s == null ? "" : s; }
    public void setQuestionInfo(String s) { questionInfo = s == null ? "" : s; }
    /**
     * A null map is replaced by a new empty LinkedHashMap rather than stored, which keeps the
     * insertion-order guarantee.
     */
    public void setJsonMap(Map<String, String> m)      { jsonMap = m == null ? new LinkedHashMap<>() : m; }
    public void setChangeLogMap(Map<String, String> m) { changeLogMap = m == null ? new LinkedHashMap<>() : m; }
    /**
     * A null list becomes a new empty ArrayList. getFirstSubquestion and getDatasets rely on this
     * to call isEmpty or iterate without checks.
     */
    public void setDatasetDefinitions(List<DatasetrenderDTO> l) { datasetDefinitions = l == null ? new ArrayList<>() : l; }
    public void setSubQuestions(List<SubQuestionRenderDTO> l)   { subQuestions = l == null ? new ArrayList<>() : l; }
    public void setMoodleTexte(List<QuestionTextDTO> l)         { moodleTexte = l == null ? new ArrayList<>() : l; }

    /** erste Teilfrage; fehlt sie, wird eine leere angelegt */
    @JsonIgnore
    public SubQuestionRenderDTO getFirstSubquestion() {
        // The placeholder gets this question as its parent and stays in the list, so a later save
        // includes it. @JsonIgnore keeps Jackson from calling this getter while writing JSON,
        // which would otherwise add the placeholder and also emit a "firstSubquestion" property.
        if (subQuestions.isEmpty()) subQuestions.add(new SubQuestionRenderDTO(this));
        return subQuestions.get(0);
    }

    /** Antworten der ersten Teilfrage; mindestens eine (leere) Antwort ist vorhanden */
    @JsonIgnore
    public List<AnswerRenderDTO> getFirstAnswers() {
        // Goes through getFirstSubquestion, so a question with no subquestions ends up with one
        // subquestion holding one empty answer.
        SubQuestionRenderDTO sq = getFirstSubquestion();
        // The new answer gets sq as its parent, matching what JSON reading would set.
        if (sq.getAnswers().isEmpty()) sq.getAnswers().add(new AnswerRenderDTO(sq));
        return sq.getAnswers();
    }

    /** deterministische Beschreibung aller Datensatz-Definitionen (für Prüfsummen) */
    @JsonIgnore
    public String getDatasets() {
        // Each dataset becomes one line, name|zahlenbereich|einheit|items, in list order. For
        // example, name "a", zahlenbereich "Z", einheit "m" and items "1;2" give "a|Z|m|1;2\n". An
        // empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (DatasetrenderDTO d : datasetDefinitions)
            sb.append(d.getName()).append('|').append(d.getZahlenbereich()).append('|')
              .append(d.getEinheit()).append('|').append(d.getItems()).append('\n');
        return sb.toString();
    }
}
