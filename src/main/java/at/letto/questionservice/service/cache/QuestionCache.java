/*
 * Declares a per-school cache for rendered questions, question infos, variable hashes and
 * datasets, keyed by question id and, for most entries, a dataset string, plus a calculated mark
 * per question so callers can list questions still to compute.
 */
package at.letto.questionservice.service.cache;

import at.letto.math.VarHash;
import at.letto.math.dto.VarHashDto;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.VarhashMode;
import at.letto.questionservice.dto.renderedQuestion.QuestionInfo;
import at.letto.questionservice.service.QuestionCalc;

import java.util.List;

public interface QuestionCache {

    // QuestionInfo decken wir über die FileCache ab.
    void cacheQuestionInfo(QuestionInfo questionInfo, String school);
    QuestionInfo loadQuestionInfoFromCache(String dataset, int id, String school);

    /**
     * In QuestionFileCache, clearHashes also drops the cached variable hashes and the calculated
     * mark when the stored question changes.
     */
    void cacheQuestionRenderDto(QuestionRenderDTO questionRenderDto, String school, boolean clearHashes);
    QuestionRenderDTO loadQuestionRenderDto(int id, String school);

    /**
     * Stores each hash variant that qc holds for this dataset.
     */
    void cacheVarHash(QuestionCalc qc, String dataset, String school);
    void cacheVarHash(String dataset, int idQuestion, String school, VarhashMode art, QuestionCalc qc);
    void cacheMaximaVarHash(QuestionCalc qc, String school);

    void cacheDataset(int idQuestion, int dsNr, String dataset, String school);
    String loadDataset(int idQuestion, int dsNr, String school);

    VarHash loadVarsFromCache(String dataset, int id, String school);
    VarHash loadCVarsFromCache(String dataset, int id, String school);
    VarHash loadMVarsFromCache(String dataset, int id, String school);
    VarHash loadVarsMaximaFromCache(String dataset, int id, String school, boolean precalc);

    /**
     * mode selects which stored hash variant is read.
     */
    VarHashDto loadVarhashDtoFromCache(String dataset, int id, String school, VarhashMode mode);

    /**
     * removeQuestionDtos also removes the stored question itself, not only the data derived from
     * it.
     */
    void clearCache(int idQuestion, String school, boolean removeQuestionDtos);

    void clearCache(String school, boolean removeQuestionDtos);

    // markiert die Aufgabe als berechnet
    void markQuestionCalculated(String school, int id);
    // liefert eine Liste mit allen Aufgaben Ids, welche noch nicht als berechnet markiert wurden.
    List<Integer> loadNotMarkedQuestionIds(String school);

}
