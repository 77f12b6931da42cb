/*
 * Exposes the question service's REST endpoints for loading a question, scoring answers, listing
 * the questions of a category, clearing caches, producing TeX and loading the category tree. Most
 * operations come in pairs. The /open/ variant first asks MicroServiceConfiguration whether open
 * access is enabled and answers 403 if it is not. The /api/ or /session/ variant has no such check
 * in this class. Handlers delegate by method reference to QuestionRenderService, ScoreService or
 * CategoryService through the shared ResponseToolsObject. The caller's context comes from the
 * Spring Security context via loadToken and loadSchool, which fall back to null and an empty
 * string.
 */
package at.letto.questionservice.controller;

import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.questionservice.dto.score.AntwortMitErgebnis;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.security.QuestionSecret;
import at.letto.questionservice.service.CategoryService;
import at.letto.questionservice.service.QuestionRenderService;
import at.letto.questionservice.service.dto.Category;
import at.letto.questionservice.service.preview.PreviewService;
import at.letto.questionservice.service.score.ScoreService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class QuestionController {
    @Autowired QuestionSecret      questionSecret;
    @Autowired QuestionRenderService  questionService;
    @Autowired CategoryService categoryService;
    @Autowired PreviewService previewService;
    @Autowired ScoreService   scoreService;
    @Autowired MicroServiceConfiguration mc;

    /**
     * Shared helper tagged with service and controller name; each handler that gets past its gate
     * routes the service call through it to obtain the ResponseEntity holding a DtoAndMsg.
     */
    private ResponseToolsObject r = new ResponseToolsObject("Questionservice", "QuestionController");

    @Operation(summary = "Laden einer Frage über die ID der Frage, dsNr = 0-39 und wählt aus, welche Zahlenwerte eingesetzt werden")
    @GetMapping("/question/open/loadQuestion")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<QuestionWithAnswer>> loadQuestionById(@RequestParam Integer idQuestion,
                                                                          @RequestParam Integer dsNr) {
        // Gate for open routes: when open access is off, the service is never called and the raw
        // string "Forbidden" is returned with status 403, outside the DtoAndMsg body the signature
        // declares.
        if(!mc.isQuestionOpen()) return new ResponseEntity("Forbidden", HttpStatus.FORBIDDEN);
        // Passes an empty dataset string and a null token, unlike the dataset endpoints of
        // TestQuestionController, which supply both from the request body.
        return r.getResponse(QuestionRenderService::loadQuestion,questionService,idQuestion,dsNr,"",null);
    }

    @Operation(summary = "Laden einer Frage über die ID der Frage, dsNr = 0-39 und wählt aus, welche Zahlenwerte eingesetzt werden")
    @GetMapping("/question/api/student/loadQuestion")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<QuestionWithAnswer>> loadQuestionByIdToken(@RequestParam Integer idQuestion,
                                                                               @RequestParam Integer dsNr) {
        // Same call as the open route, with no gate check; the token is still passed as null
        // rather than taken from loadToken().
        return r.getResponse(QuestionRenderService::loadQuestion,questionService,idQuestion,dsNr,"",null);
    }

    @Operation(summary = "Beurteilen einer Frage, ohne gültig Token wird auf question verwiesen")
    @PostMapping("/question/open/score")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<AntwortMitErgebnis>> score_open(@RequestBody TestAntwortDto dto) {
        if(!mc.isQuestionOpen()) return new ResponseEntity("Forbidden", HttpStatus.FORBIDDEN);
        // Scores in AnswerMode.beurteilen with the flag false; on this open route no one may be
        // logged in, so loadToken() can hand the service a null token.
        return r.getResponse(ScoreService::score,scoreService,AnswerMode.beurteilen,dto,false, loadToken());
    }

    @Operation(summary = "Beurteilen einer Frage, ohne gültig Token wird auf question verwiesen")
    @PostMapping("/question/api/student/score")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<TestAntwortDto>> score_token(@RequestBody TestAntwortDto dto) {
        // Uses scoreQuestionservice instead of score, so this route returns the scored
        // TestAntwortDto rather than an AntwortMitErgebnis.
        return r.getResponse(ScoreService::scoreQuestionservice,scoreService,AnswerMode.beurteilen,dto,false, loadToken());
    }

    @Operation(summary = "Beurteilen einer Frage",hidden = true)
    @PostMapping("/question/open/score_res")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<AntwortMitErgebnis>> scoreWithResultsOpen(@RequestBody TestAntwortDto dto) {
        if(!mc.isQuestionOpen()) return new ResponseEntity("Forbidden", HttpStatus.FORBIDDEN);
        // Same as the token route below except that the last argument is "" here and "question"
        // there.
        return r.getResponse(ScoreService::scoreWithResults,scoreService,AnswerMode.beurteilen,dto,false, loadToken(),"");
    }

    @Operation(summary = "Beurteilen einer Frage",hidden = true)
    @PostMapping("/question/api/student/score_res")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<AntwortMitErgebnis>> scoreWithResultsToken(@RequestBody TestAntwortDto dto) {
        return r.getResponse(ScoreService::scoreWithResults,scoreService,AnswerMode.beurteilen,dto,false, loadToken(),"question");
    }

    @Operation(summary = "Laden aller Fragen aus dem Ordner über ID des Ordners. Offener Endpoint, wenn Konfigurarion OFEN",hidden = true)
    @GetMapping("/question/open/questions_in_cat")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<List<QuestionListDTO>>> loadQuestionsInCategoryGet(@RequestParam Integer idCat) {
        if(!mc.isQuestionOpen()) return new ResponseEntity("Forbidden", HttpStatus.FORBIDDEN);
        // The token may be null here because open routes can be reached without a login.
        return r.getResponse(QuestionRenderService::loadQuestionsInCategory,questionService,idCat, loadToken());
    }

    @Operation(summary = "Beurteilen einer Frage, Session-Geschützt",hidden = true)
    @GetMapping("/question/session/teacher/questions_in_cat")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<List<QuestionListDTO>>> loadQuestionsInCategoryGetToken(@RequestParam Integer idCat) {
        return r.getResponse(QuestionRenderService::loadQuestionsInCategory,questionService,idCat, loadToken());
    }

    @Operation(summary = "Laden aller Fragen aus dem Ordner. Offener Endpoint, wenn Konfigurarion OFEN",hidden = true)
    @GetMapping("/question/open/questions_in_path")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<List<QuestionListDTO>>> loadQuestionsInCategoryGet(@RequestParam String path) {
        if(!mc.isQuestionOpen()) return new ResponseEntity("Forbidden", HttpStatus.FORBIDDEN);
        // Overload of the idCat handler chosen by the String parameter type; the separate routes
        // keep the two Spring mappings apart.
        return r.getResponse(QuestionRenderService::loadQuestionsInCategory,questionService,path, loadToken());
    }

    @Operation(summary = "Beurteilen einer Frage, geschützt durch Session",hidden = true)
    @GetMapping("/question/session/teacher/questions_in_path")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<List<QuestionListDTO>>> loadQuestionsInCategoryGetToken(@RequestParam String path) {
        return r.getResponse(QuestionRenderService::loadQuestionsInCategory,questionService,path, loadToken());
    }

    @Operation(summary = "Löschen des Caches für eine Frage",hidden = true)
    @PostMapping("/question/api/teacher/question_clear_cache")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<String>> clearCacheQuestion(@RequestBody Map<String,String> val) {
        // Body values arrive as strings. A missing or non-numeric "id" throws
        // NumberFormatException before the service runs. Boolean.parseBoolean maps a missing key,
        // or anything but a case-insensitive "true", to false: "TRUE" gives true, "yes" gives
        // false.
        int     id = Integer.parseInt(val.get("id"));
        boolean clearQuestion = Boolean.parseBoolean(val.get("clearQuestion"));
        // The school comes from the caller's token, not from the body, so the clear is applied to
        // the caller's school; without a usable token loadSchool yields "".
        return r.getResponse(QuestionRenderService::clearCache,questionService,id,loadSchool(),clearQuestion);
    }

    @Operation(summary = "Löschen des gesamten Fragencaches für eine Schule",hidden = true)
    @GetMapping("/question/api/teacher/question_clear_cache_all")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<String>> clearCacheQuestionAll(@RequestParam Boolean clearQuestion) {
        return r.getResponse(QuestionRenderService::clearCacheAll,questionService,loadSchool(),clearQuestion);
    }

    @Operation(summary = "Laden des TeX-Codes für eine Frage")
    @PostMapping("/question/auth/user/question_load_tex")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<String>> loadTexCode(@RequestBody Map<String,String> val) {
        // "id", "dsNr" and "idTd" must be present and numeric or parseInt throws; "mode" and
        // "school" are passed on as they are and may be null.
        int     id       = Integer.parseInt(val.get("id"));
        int     dsNr     = Integer.parseInt(val.get("dsNr"));
        String  mode     = val.get("mode");
        int     idTd     = Integer.parseInt(val.get("idTd"));
        // Unlike the cache endpoints, the school here is taken from the request body, not from the
        // token.
        String  school   = val.get("school");
        return r.getResponse(QuestionRenderService::prepareTex,questionService,id,dsNr,mode,idTd,school);
    }

    @Operation(summary = "Laden des Kategoriebaumes des Frageservices")
    @GetMapping("/question/open/loadQuestionCategories")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<List<Category>>> loadCategories() {
        if(!mc.isQuestionOpen()) return new ResponseEntity("Forbidden", HttpStatus.FORBIDDEN);
        return r.getResponse(CategoryService::loadCategories,categoryService);
    }

    /**
     * Reads the LettoToken stored as the authentication's details. Any exception yields null: a
     * missing authentication gives a NullPointerException, and details of another type give a
     * ClassCastException. Callers must therefore accept a null token.
     */
    private LettoToken loadToken() {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return (LettoToken)authentication.getDetails();
        } catch (Exception e) {return null;}
    }

    /**
     * Same lookup as loadToken but returns the token's school; any failure gives "" instead of
     * null.
     */
    private String loadSchool() {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return ((LettoToken)authentication.getDetails()).getSchool();
        } catch (Exception e) {return "";}
    }

}
