/*
 * Root of the question graph that the data service delivers and ExportQuestionMapper_V1Impl
 * builds. Each of the three managed lists (datasets "qDataset", subquestions "qSq", texts "qText")
 * pairs with a parent back reference in the child type. Jackson therefore writes the children
 * without their parent and sets parent again when reading. The lists and maps start empty, so
 * callers can add to them without null checks.
 */
package at.letto.data.dto.question;

import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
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
 * Frage, wie sie der Daten-Service liefert. Die Kinder (Unterfragen, Datensätze, Texte) zeigen über
 * {@code parent} zurück; equals/hashCode bleiben Objekt-Identität, damit nichts über die Eltern rekursiert.
 */
@Getter @Setter @NoArgsConstructor
public class QuestionDTO {
    private int id;
    private int idCategory;
    private String name = "";
    private String maxima = "";
    private boolean sendToParser;
    private boolean useSymbolicMode;
    private double punkte;
    private String abzug = "";
    private String abzugMax = "";
    /**
     * hidden, noAutoCorrect and synchronize are Boolean wrappers, so null is a third state besides
     * true and false. The mapper copies hidden and noAutoCorrect unchanged but never sets
     * synchronize.
     */
    private Boolean hidden;
    private String tag = "";
    private Boolean noAutoCorrect;
    private String usecase = "";
    /**
     * orderColumn is also a wrapper and stays null unless it is set; the export mapper does not
     * set it.
     */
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
    @JsonManagedReference("qDataset")
    private List<DatasetDefinitionDTO> datasetDefinitions = new ArrayList<>();
    @JsonManagedReference("qSq")
    private List<SubQuestionDTO> subQuestions = new ArrayList<>();
    @JsonManagedReference("qText")
    private List<MoodleTextDTO> moodleTexte = new ArrayList<>();
    private String licenceKey = "";
    private int idUser;
    /**
     * The mapper copies this reference straight from the export object, so both objects share the
     * same comment instance.
     */
    private QuestionCommentDTO questionComment;
    private String md5 = "";
    private String units = "";
    private String questionInfo = "";
    private boolean preCalc;
    private boolean maximaChanged;
    private boolean pluginChanged;
    /**
     * LinkedHashMap keeps the insertion order of the keys. The mapper fills jsonMap from a copy of
     * the export's map and leaves changeLogMap empty.
     */
    private Map<String, String> jsonMap = new LinkedHashMap<>();
    private Map<String, String> changeLogMap = new LinkedHashMap<>();
    private Date creationDate;
    private Date lastChange;
    private String security = "";
    private String copyright = "";
    private boolean onRamp;
}
