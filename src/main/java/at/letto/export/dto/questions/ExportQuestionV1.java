/*
 * Plain data holder for one exported question, with Lombok generating getters, setters and a
 * no-argument constructor for Jackson. ExportCategoryV1 nests a list of these for each category.
 * Each text of the question becomes an ExportTextV1, and its files are ExportFileV1 entries. Each
 * file entry carries its content in a FileTransferDto, next to the tag size, alt text, title and
 * style. Datasets and sub-questions reuse the data service DTOs unchanged. Strings start empty and
 * lists start as empty ArrayLists, while boxed flags, enums, dates and questionComment start as
 * null.
 */
package at.letto.export.dto.questions;

import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.export.dto.FileTransferDto;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.Breite;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Export-Format (Version 1) einer Frage, wie es der Kategorie-Upload liest. Es spiegelt QuestionDTO ohne
 * Rückverweise; die Dateien der Texte werden als {@link FileTransferDto} mitgegeben.
 */
@Getter @Setter @NoArgsConstructor
public class ExportQuestionV1 {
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
     * Boxed Boolean, so a missing value stays null, unlike the primitive flags, which default to
     * false.
     */
    private Boolean hidden;
    private String tag = "";
    private Boolean noAutoCorrect;
    private String usecase = "";
    private boolean streng;
    private boolean randomDataset;
    private boolean konstanteMitProzent;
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
    private String licenceKey = "";
    private QuestionCommentDTO questionComment;
    private String md5 = "";
    private String units = "";
    private String questionInfo = "";
    private boolean preCalc;
    /**
     * LinkedHashMap keeps the entries in the order in which they were put.
     */
    private Map<String, String> jsonMap = new LinkedHashMap<>();
    private Date creationDate;
    private Date lastChange;
    private String copyright = "";
    /** Datensätze und Unterfragen im Format des Daten-Services (parent wird beim Abbilden gesetzt) */
    private List<DatasetDefinitionDTO> datasets = new ArrayList<>();
    private List<SubQuestionDTO> subQuestions = new ArrayList<>();
    /** Texte der Frage in der Reihenfolge von QuestionDTO.moodleTexte */
    private List<ExportTextV1> lettoTexte = new ArrayList<>();

    /**
     * One entry of lettoTexte: the text in its format, together with the files that belong to it.
     */
    @Getter @Setter @NoArgsConstructor
    public static class ExportTextV1 {
        private String format = "";
        private String text = "";
        private List<ExportFileV1> files = new ArrayList<>();
    }

    @Getter @Setter @NoArgsConstructor
    public static class ExportFileV1 {
        /**
         * Starts as an empty FileTransferDto, so the holder is never null on a newly constructed
         * entry.
         */
        private FileTransferDto file = new FileTransferDto();
        private String extension = "";
        private int tagWidth;
        private Breite breite;
        private int tagHeight;
        private String tagAlt = "";
        private String tagTitle = "";
        private String tagStyle = "";
    }
}
