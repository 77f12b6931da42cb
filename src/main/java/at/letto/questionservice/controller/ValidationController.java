/*
 * Provides two open endpoints for input preview: one turns the supplied value info into a TeX
 * string, the other validates a list of input value infos. Each handler first compares the
 * request's secret with QuestionSecret using !=. When that test is true, it answers HTTP 200 with
 * an empty-string DtoAndMsg instead of calling PreviewService.
 */
package at.letto.questionservice.controller;

import at.letto.question.dto.validation.ParseInputDto;
import at.letto.question.dto.validation.ValidationAnswerDto;
import at.letto.question.dto.validation.ValidationFormDto;
import at.letto.questionservice.security.QuestionSecret;
import at.letto.questionservice.service.QuestionRenderService;
import at.letto.questionservice.service.preview.PreviewService;
import at.letto.questionservice.service.score.ScoreService;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class ValidationController {

    @Autowired QuestionSecret questionSecret;
    @Autowired QuestionRenderService questionService;
    @Autowired PreviewService previewService;
    @Autowired ScoreService   scoreService;

    private ResponseToolsObject r = new ResponseToolsObject("Questionservice", "ValidationController");

    @PostMapping("/question/open/question_parse_eingabe")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<String>> parseEingabeTex(@RequestBody ParseInputDto input) {
        // A rejected secret is not signalled by an error status: the caller gets 200 OK with an
        // empty DtoAndMsg, just like a successful call with empty content.
        if (input.getSecret() != questionSecret.getQuestionSecret()) return ResponseEntity.ok(new DtoAndMsg(""));
        return r.getResponse(PreviewService::parseEingabeTex,previewService,input.getValInfo());
    }

    @PostMapping(value = "/question/open/question_validate_eingabe")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<List<ValidationAnswerDto>>> validateEingabe(@RequestBody ValidationFormDto input) {
        if (input.getSecret() != questionSecret.getQuestionSecret()) return ResponseEntity.ok(new DtoAndMsg(""));
        // The same secret test guards validation; when it passes, the whole list of value infos
        // goes to PreviewService.validateInput, which returns one list of ValidationAnswerDto.
        return r.getResponse(PreviewService::validateInput,previewService,input.getValInfos());
    }

}
