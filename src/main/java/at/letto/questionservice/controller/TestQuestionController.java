/*
 * Serves the test-taking endpoints under /question/open/. They load a question with a given
 * dataset, create missing answers, and score single, penalised or multiple answers. Unlike the
 * open routes of QuestionController, none of these handlers checks isQuestionOpen. Instead, each
 * handler reads a token string from its request body and turns it into a LettoToken with the
 * configured JWT secret. It then delegates to QuestionRenderService or ScoreService through the
 * shared ResponseToolsObject.
 */
package at.letto.questionservice.controller;

import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.questionservice.dto.score.AntwortMitErgebnis;
import at.letto.question.dto.score.AntwortMitToken;
import at.letto.question.dto.score.CreateAnswersDto;
import at.letto.question.dto.score.ScoreMultipleQuestions;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.security.QuestionSecret;
import at.letto.questionservice.service.QuestionRenderService;
import at.letto.questionservice.service.preview.PreviewService;
import at.letto.questionservice.service.score.ScoreService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class TestQuestionController {

    @Autowired QuestionSecret      questionSecret;
    @Autowired
    QuestionRenderService  questionService;
    @Autowired
    PreviewService previewService;
    @Autowired
    ScoreService scoreService;

    @Autowired
    MicroServiceConfiguration mc;

    private ResponseToolsObject r = new ResponseToolsObject("Questionservice", "TestQuestionController");

    @PostMapping("/question/open/loadQuestionByDataset")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<QuestionWithAnswer>> loadTestQuestionByDataset(@RequestBody Map<String,String> vals) {
        // "idQuestion" and "dsNr" must be present and numeric, or parseInt throws before the
        // service runs; "dataset" and "token" may be absent and then are null.
        int idQuestion = Integer.parseInt(vals.get("idQuestion"));
        int dsNr       = Integer.parseInt(vals.get("dsNr"));
        String dataset = vals.get("dataset");
        String token   = vals.get("token");
        // Unlike QuestionController.loadQuestionById, the dataset and a token built from the body
        // are passed instead of "" and null.
        return r.getResponse(QuestionRenderService::loadQuestion,questionService,idQuestion,dsNr,dataset,loadToken(token));
    }

    @PostMapping("/question/open/loadQuestionByDataset_res")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<QuestionWithAnswer>>  loadTestQuestionByDatasetWithResult(@RequestBody Map<String,String> vals) {
        int idQuestion = Integer.parseInt(vals.get("idQuestion"));
        int dsNr       = Integer.parseInt(vals.get("dsNr"));
        String dataset = vals.get("dataset");
        String token   = vals.get("token");
        // Same inputs as the endpoint above; only the service method differs,
        // loadQuestionWithErgebnisse instead of loadQuestion.
        return r.getResponse(QuestionRenderService::loadQuestionWithErgebnisse,questionService,idQuestion,dsNr,dataset,loadToken(token));
    }

    @PostMapping("/question/open/load_missing_answers")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<List<TestAntwortDto>>> loadQuestionAnswers(@RequestBody CreateAnswersDto ans) {
        // The list of answers to create and the token both come from the CreateAnswersDto body;
        // the service returns one TestAntwortDto list for them.
        return r.getResponse(QuestionRenderService::loadQuestionAnswers, questionService, ans.getAnswersToCreate(), loadToken(ans.getToken()));
    }

    @PostMapping("/question/open/test_score")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<AntwortMitErgebnis>> score(@RequestBody AntwortMitToken dto) {
        String token = dto.getToken();
        LettoToken lettoToken = loadToken(token);
        // dto.getA() is the answer being scored, and the token was decoded from the same body, so
        // no login session is involved.
        return r.getResponse(ScoreService::score,scoreService,AnswerMode.beurteilen,dto.getA(),false, lettoToken);
    }

    @PostMapping("/question/open/test_score_penalty")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<TestAntwortDto>> scorePenalty(@RequestBody AntwortMitToken dto) {
        String token = dto.getToken();
        LettoToken lettoToken = loadToken(token);
        // Also passes dto.getLastAnswer() so the service can take the previous answer into
        // account, and returns the scored TestAntwortDto.
        return r.getResponse(ScoreService::scorePenalty,scoreService,AnswerMode.beurteilen,dto.getA(),false,dto.getLastAnswer(),lettoToken);
    }

    @PostMapping("/question/open/test_score_all")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<List<TestAntwortDto>>> scoreAll(@RequestBody ScoreMultipleQuestions dto) {
        String token = dto.getToken();
        LettoToken lettoToken = loadToken(token);
        // The whole ScoreMultipleQuestions body is handed on, so the service reads the individual
        // answers from it itself.
        return r.getResponse(ScoreService::scoreAll,scoreService,dto,lettoToken);
    }


    /** Builds a LettoToken from the token string using the configured JWT secret */
    private LettoToken loadToken(String token) {
        // Unlike loadToken() below, nothing here catches a failure from the constructor, so such a
        // failure happens before any service call.
        return new LettoToken(token, mc.getJwtSecret());
    }

    /**
     * Returns the LettoToken held as the authentication's details, or null when there is no
     * authentication or the details are of another type.
     */
    private LettoToken loadToken() {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return (LettoToken)authentication.getDetails();
        } catch (Exception e) {return null;}
    }

    /**
     * Returns the school of the context's LettoToken, or "" on any failure.
     */
    private String loadSchool() {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return ((LettoToken)authentication.getDetails()).getSchool();
        } catch (Exception e) {return "";}
    }

}
