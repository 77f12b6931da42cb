package at.letto.export.dto.questions;

import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.export.dto.FileTransferDto;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.Breite;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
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
    private Map<String, String> jsonMap = new LinkedHashMap<>();
    private Date creationDate;
    private Date lastChange;
    private String copyright = "";
    private List<ExportDatasetV1> datasets = new ArrayList<>();
    private List<ExportSubQuestionV1> subQuestions = new ArrayList<>();
    /** Texte der Frage in der Reihenfolge von QuestionDTO.moodleTexte */
    private List<ExportTextV1> lettoTexte = new ArrayList<>();

    @Getter @Setter @NoArgsConstructor
    public static class ExportSubQuestionV1 {
        private int id;
        private String name = "";
        private String maxima = "";
        private double grade;
        private SQMODE mode;
        private AntwortenMischen shuffleAnswers;
        private Schwierigkeit schwierigkeit;
        private String pluginInfo = "";
        private List<ExportAnswerV1> answers = new ArrayList<>();
        private List<ExportKompetenzV1> kompetenzen = new ArrayList<>();
    }

    @Getter @Setter @NoArgsConstructor
    public static class ExportAnswerV1 {
        private int id;
        private boolean check;
        private double fraction;
        private String format = "";
        private String text = "";
        private String feedback = "";
        private String tolerance = "";
        private String einheit = "";
        private int correctAnswerFormat;
        private int correctAnswerLength;
        private String maxima = "";
        private String answer = "";
    }

    @Getter @Setter @NoArgsConstructor
    public static class ExportKompetenzV1 {
        private int idKompetenz;
        private int level;
        private String kompetenz = "";
    }

    @Getter @Setter @NoArgsConstructor
    public static class ExportDatasetV1 {
        private String name = "";
        private String type = "";
        private String status = "";
        private String einheit = "";
        private String distribution = "";
        private double minimum;
        private double maximum;
        private int decimals;
        private int itemcount;
        private String zahlenbereich = "";
        private int ziffern;
        private String items = "";
    }

    @Getter @Setter @NoArgsConstructor
    public static class ExportTextV1 {
        private String format = "";
        private String text = "";
        private List<ExportFileV1> files = new ArrayList<>();
    }

    @Getter @Setter @NoArgsConstructor
    public static class ExportFileV1 {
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
