package at.letto.data.mapper;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.export.dto.questions.ExportQuestionV1;

/** Abbildung des Export-Formats V1 auf QuestionDTO; Implementierung: {@link ExportQuestionMapper_V1Impl} */
public interface ExportQuestionMapper_V1 {
    QuestionDTO mapDto(ExportQuestionV1 q);
}
