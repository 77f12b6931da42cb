/*
 * Declares MapStruct conversions in both directions between the stored question DTO tree and the
 * render DTO tree, covering questions, subquestions, answers, competence entries, texts, files and
 * dataset definitions. The top-level question mappings leave the JSON original, the texts, the
 * feedbacks, the hints, the grader info and the first-subquestion and first-answers targets unset,
 * and unmapped targets raise no warning. Every method takes a CycleAvoidingMappingContext as a
 * @Context parameter, which MapStruct hands on to the nested mapping calls, so one context serves
 * the whole graph.
 */
package at.letto.questionservice.service;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.question.dto.AnswerRenderDTO;
import at.letto.question.dto.DatasetrenderDTO;
import at.letto.question.dto.KompetenzSqRenderDTO;
import at.letto.question.dto.QuestionFileDTO;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.QuestionTextDTO;
import at.letto.question.dto.SubQuestionRenderDTO;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface QuestionMapper {

    /**
     * With the default component model the generated implementation is obtained through
     * Mappers.getMapper, and callers reach it as QuestionMapper.service.
     */
    QuestionMapper service = Mappers.getMapper(QuestionMapper.class);

    // Question-DTO -> Render-DTO
    @Mappings({
            // The generated code never sets these targets, so they keep the value a new
            // QuestionRenderDTO starts with.
            @Mapping(target = "jsonOrig",ignore = true),
            @Mapping(target = "questionText",ignore = true),
            @Mapping(target = "generalFeedback",ignore = true),
            @Mapping(target = "correctFeedback",ignore = true),
            @Mapping(target = "partiallyCorrectFeedback",ignore = true),
            @Mapping(target = "incorrectFeedback",ignore = true),
            @Mapping(target = "hints",ignore = true),
            @Mapping(target = "graderinfo",ignore = true),
            @Mapping(target = "firstSubquestion",ignore = true),
            @Mapping(target = "firstAnswers",ignore = true)
    })
    QuestionRenderDTO map(QuestionDTO source, @Context CycleAvoidingMappingContext context);
    SubQuestionRenderDTO map(SubQuestionDTO source, @Context CycleAvoidingMappingContext context);
    AnswerRenderDTO map(AnswerDTO source, @Context CycleAvoidingMappingContext context);
    /**
     * Maps the competence DTO onto a new instance of the same type by copying its properties.
     */
    KompetenzSqRenderDTO map(KompetenzSqRenderDTO source, @Context CycleAvoidingMappingContext context);
    QuestionTextDTO map(MoodleTextDTO source, @Context CycleAvoidingMappingContext context);
    QuestionFileDTO map(MoodleFileDTO source, @Context CycleAvoidingMappingContext context);
    DatasetrenderDTO map(DatasetDefinitionDTO source, @Context CycleAvoidingMappingContext context);

    // Render-DTO -> Question-DTO
    @Mappings({
            // The same targets stay unset when a render DTO is mapped back to a QuestionDTO.
            @Mapping(target = "jsonOrig",ignore = true),
            @Mapping(target = "questionText",ignore = true),
            @Mapping(target = "generalFeedback",ignore = true),
            @Mapping(target = "correctFeedback",ignore = true),
            @Mapping(target = "partiallyCorrectFeedback",ignore = true),
            @Mapping(target = "incorrectFeedback",ignore = true),
            @Mapping(target = "hints",ignore = true),
            @Mapping(target = "graderinfo",ignore = true),
            @Mapping(target = "firstSubquestion",ignore = true),
            @Mapping(target = "firstAnswers",ignore = true)
    })
    QuestionDTO mapDto(QuestionRenderDTO source, @Context CycleAvoidingMappingContext context);
    SubQuestionDTO mapDto(SubQuestionRenderDTO source, @Context CycleAvoidingMappingContext context);
    AnswerDTO mapDto(AnswerRenderDTO source, @Context CycleAvoidingMappingContext context);
    KompetenzSqRenderDTO mapDto(KompetenzSqRenderDTO source, @Context CycleAvoidingMappingContext context);
    MoodleTextDTO mapDto(QuestionTextDTO source, @Context CycleAvoidingMappingContext context);
    MoodleFileDTO mapDto(QuestionFileDTO source, @Context CycleAvoidingMappingContext context);
    DatasetDefinitionDTO mapDto(DatasetrenderDTO source, @Context CycleAvoidingMappingContext context);


    @Named(value = "byteToString")
    static String byteToString(byte[] inhalt) {
        return new String(inhalt);
    }

    @Named(value = "stringToByte")
    static byte[] stringToByte(String inhalt) {
        return inhalt.getBytes();
    }

}
