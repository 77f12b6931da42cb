/*
 * mapDto copies the export's scalar fields one by one into a new QuestionDTO. It then attaches the
 * export's existing dataset and subquestion objects, reassigning their parent. Each text and file
 * is built as a new object through the two private map overloads, which set the parent links. A
 * null export gives null, and null lists are skipped. Fields the export does not supply keep their
 * defaults, for example idUser, orderColumn, synchronize, changeLogMap, security and onRamp.
 */
package at.letto.data.mapper;

import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.questions.ExportQuestionV1.ExportFileV1;
import at.letto.export.dto.questions.ExportQuestionV1.ExportTextV1;

import java.util.LinkedHashMap;

/**
 * Baut aus einer exportierten Frage einen vollständigen QuestionDTO-Graphen; jedes Kind bekommt seinen parent
 * (Datensätze und Unterfragen liegen schon als DTOs des Daten-Services vor und werden übernommen).
 * Dateien: der Pfad (nach dem Speichern "/images/xx/&lt;md5&gt;") liefert md5 und Dateinamen.
 */
public class ExportQuestionMapper_V1Impl implements ExportQuestionMapper_V1 {

    @Override
    public QuestionDTO mapDto(ExportQuestionV1 e) {
        if (e == null) return null;
        QuestionDTO q = new QuestionDTO();
        q.setId(e.getId());
        q.setIdCategory(e.getIdCategory());
        q.setName(e.getName());
        q.setMaxima(e.getMaxima());
        q.setSendToParser(e.isSendToParser());
        q.setUseSymbolicMode(e.isUseSymbolicMode());
        q.setPunkte(e.getPunkte());
        q.setAbzug(e.getAbzug());
        q.setAbzugMax(e.getAbzugMax());
        q.setHidden(e.getHidden());
        q.setTag(e.getTag());
        q.setNoAutoCorrect(e.getNoAutoCorrect());
        q.setUsecase(e.getUsecase());
        q.setStreng(e.isStreng());
        q.setRandomDataset(e.isRandomDataset());
        q.setKonstanteMitProzent(e.isKonstanteMitProzent());
        q.setSingle(e.getSingle());
        q.setShuffleAnswers(e.getShuffleAnswers());
        q.setAnswerNumbering(e.getAnswerNumbering());
        q.setUnitGradingType(e.getUnitGradingType());
        q.setUnitPenalty(e.getUnitPenalty());
        q.setShowUnits(e.getShowUnits());
        q.setUnitsLeft(e.getUnitsLeft());
        q.setAddDocumentsPossible(e.isAddDocumentsPossible());
        q.setMaximaAngabe(e.getMaximaAngabe());
        q.setResponseFormat(e.getResponseFormat());
        q.setResponseFieldLines(e.getResponseFieldLines());
        q.setAttachments(e.getAttachments());
        q.setQuestionType(e.getQuestionType());
        q.setPlugins(e.getPlugins());
        q.setLicenceKey(e.getLicenceKey());
        q.setQuestionComment(e.getQuestionComment());
        q.setMd5(e.getMd5());
        q.setUnits(e.getUnits());
        q.setQuestionInfo(e.getQuestionInfo());
        q.setPreCalc(e.isPreCalc());
        // The map is copied, so later changes to the question's jsonMap do not reach the export
        // object. If it is null, the default empty map stays.
        if (e.getJsonMap() != null) q.setJsonMap(new LinkedHashMap<>(e.getJsonMap()));
        q.setCreationDate(e.getCreationDate());
        q.setLastChange(e.getLastChange());
        q.setCopyright(e.getCopyright());
        // The dataset objects are reused, not copied, and their parent is overwritten with q; the
        // export's list therefore now holds children of this question.
        if (e.getDatasets() != null) for (DatasetDefinitionDTO d : e.getDatasets()) {
            d.setParent(q);
            q.getDatasetDefinitions().add(d);
        }
        // Subquestions are handled the same way: the same instances, re-parented to q, in their
        // original order.
        if (e.getSubQuestions() != null) for (SubQuestionDTO sq : e.getSubQuestions()) {
            sq.setParent(q);
            q.getSubQuestions().add(sq);
        }
        // Texts are appended in export order, which keeps each text at its position in the list.
        if (e.getLettoTexte() != null) for (ExportTextV1 t : e.getLettoTexte()) q.getMoodleTexte().add(map(t, q));
        return q;
    }

    private MoodleTextDTO map(ExportTextV1 e, QuestionDTO parent) {
        MoodleTextDTO t = new MoodleTextDTO();
        t.setParent(parent);
        t.setFormat(e.getFormat());
        t.setText(e.getText());
        if (e.getFiles() != null) for (ExportFileV1 f : e.getFiles()) t.getFiles().add(map(f, t));
        return t;
    }

    private MoodleFileDTO map(ExportFileV1 e, MoodleTextDTO parent) {
        MoodleFileDTO f = new MoodleFileDTO();
        f.setParent(parent);
        f.setTagWidth(e.getTagWidth());
        f.setBreite(e.getBreite());
        f.setTagHeight(e.getTagHeight());
        f.setTagAlt(e.getTagAlt());
        f.setTagTitle(e.getTagTitle());
        f.setTagStyle(e.getTagStyle());
        FileTransferDto ft = e.getFile();
        // A missing FileTransferDto or path becomes "", which ends with md5 "" and filename ""
        // unless a transferred filename exists.
        String path = ft == null || ft.getFilePath() == null ? "" : ft.getFilePath();
        // The name is the last path segment; a path without '/' gives lastIndexOf -1, so the whole
        // path is used.
        String name = path.substring(path.lastIndexOf('/') + 1);
        String ext = e.getExtension() == null ? "" : e.getExtension();
        int dot = name.lastIndexOf('.');
        // Example: the path "/images/ab/abc123.png" gives name "abc123.png" and dot 6, so md5 is
        // "abc123" and, if the export extension is empty, the extension is "png". A leading dot
        // (dot 0) or no dot makes the whole name the md5.
        if (dot > 0) {
            if (ext.isEmpty()) ext = name.substring(dot + 1);
            f.setMd5(name.substring(0, dot));
        } else f.setMd5(name);
        f.setExtension(ext);
        // A non-empty filename from the transfer wins; otherwise the last path segment, including
        // its extension, is used.
        String filename = ft != null && ft.getFilename() != null && !ft.getFilename().isEmpty() ? ft.getFilename() : name;
        f.setFilename(filename);
        return f;
    }
}
