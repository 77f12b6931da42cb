/*
 * Runs the question service's jobs end to end through MockMvc on one shared Spring context, with
 * properties that eigenschaften builds from the temp directory and the stub server. The static
 * block creates both before Spring asks for the dynamic properties, so they must exist when the
 * class loads. The BeforeAll upload fills the cache of school "question", and the Order
 * annotations run the tests one after another on that shared cache: later tests rely on questions
 * 11 to 13 and on files that earlier loads left behind. AfterAll stops the stub server and deletes
 * the whole temp tree.
 */
package at.letto.questionservice.controller;

import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.service.cache.QuestionFileCache;
import at.letto.questionservice.service.QuestionCalc;
import at.letto.questionservice.service.QuestionRenderService;
import at.letto.stubs.StubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Die Jobs des Services über die Controller: Import der Beispiel-Kategorie (src/test/resources/export/Elektro.json),
 * Kategoriebaum, Laden, Antwortobjekte, Bewerten und Cache löschen. Der Daten-Service ist der Stand-in aus stubs/.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestionJobsTest extends JobsTestBasis {

    /**
     * Static because the static property method reads it before any test instance exists.
     */
    static final Path TMP;
    static final StubServer STUBS;
    static {
        try {
            TMP = Files.createTempDirectory("questionjobs");
            // Serves the data under stubs/data, resolved against the working directory of the test
            // run.
            STUBS = stubs(Path.of("stubs/data"));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Runs before the application context starts, which is why it and the fields it reads must be
     * static.
     */
    @DynamicPropertySource
    static void props(DynamicPropertyRegistry r) {
        eigenschaften(r, TMP, STUBS);
    }

    /**
     * Folder where imports and rendered files for school "question" land; tests check files in it
     * directly.
     */
    final Path cache = TMP.resolve("pathQuestions/question");
    /**
     * Raw bytes of the sample export, kept so later tests can derive renamed copies of the
     * category.
     */
    byte[] export;
    /**
     * Its fields are changed by reflection in cacheLoeschen and set back in finally, because the
     * context is shared by all tests.
     */
    @Autowired MicroServiceConfiguration mc;

    @BeforeAll
    void importieren() throws Exception {
        export = new ClassPathResource("export/Elektro.json").getInputStream().readAllBytes();
        // The form upload only redirects while the import runs in the background, so the test
        // waits for the category file before it checks the question folders.
        mvc.perform(multipart("/question/open/cat_upload").file(new MockMultipartFile("file", "Elektro.json", "application/json", export)))
                .andExpect(status().is3xxRedirection());
        warte(cache.resolve("Elektro.json"));
        // The sample export must produce folders 11, 12 and 13, each with its question.json.
        for (int id = 11; id <= 13; id++) assertThat(cache.resolve(id + "/question.json")).exists();
    }

    @AfterAll
    void aufraeumen() {
        // The stub server is stopped before its temp data is deleted.
        STUBS.stop();
        FileSystemUtils.deleteRecursively(TMP.toFile());
    }

    @Test @Order(1)
    void importAlsJsonMitBacklink() throws Exception {
        // back is completed with the first body that arrives, while alle records every call so the
        // test can show that only one backlink fired.
        CompletableFuture<String> back = new CompletableFuture<>();
        List<String> alle = new Vector<>();
        // Port 0 lets the system pick a free port, which both backlink URLs then read back.
        HttpServer srv = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        srv.createContext("/back", ex -> {
            alle.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // complete has no effect after the first call, so later bodies land only in alle.
            back.complete(alle.get(alle.size() - 1));
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        srv.start();
        try {
            // ein Backlink an einen nicht eingestellten Host (hier 127.0.0.1 statt localhost) wird nicht aufgerufen
            String json3 = new String(export, StandardCharsets.UTF_8).replaceFirst("\"Elektro\"", "\"Elektro3\"");
            mvc.perform(json(post("/question/api/teacher/cat_upload"), Map.of("importDto", Map.of("file", Map.of("content", json3)),
                    "params", Map.of("backlink", "http://127.0.0.1:" + srv.getAddress().getPort() + "/back"), "transferID", "t-43"))
                    .header("Authorization", "Bearer " + jwt("teacher", "question"))).andExpect(status().isOk());
            // The import itself still happens; only the backlink to the unlisted host is skipped.
            warte(cache.resolve("Elektro3.json"));
            String json = new String(export, StandardCharsets.UTF_8).replaceFirst("\"Elektro\"", "\"Elektro2\"");
            // This upload sends the file base64-encoded under base64Content, where the first one
            // used plain content, and points the backlink at localhost.
            Map<String, Object> req = Map.of("importDto", Map.of("file", Map.of("base64Content", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)))),
                    "params", Map.of("backlink", "http://localhost:" + srv.getAddress().getPort() + "/back"), "transferID", "t-42");
            mvc.perform(json(post("/question/api/teacher/cat_upload"), req).header("Authorization", "Bearer " + jwt("teacher", "question")))
                    .andExpect(status().isOk());
            // The backlink body is the transferID of the request, here "t-42".
            assertThat(back.get(20, TimeUnit.SECONDS)).isEqualTo("t-42");
            for (int i = 0; i < 20 && alle.size() < 2; i++) Thread.sleep(100);
            assertThat(alle).containsExactly("t-42");
            warte(cache.resolve("Elektro2.json"));
            // nur Lehrer dürfen importieren
            mvc.perform(json(post("/question/api/teacher/cat_upload"), req).header("Authorization", "Bearer " + jwt("student", "question")))
                    .andExpect(status().isForbidden());
        } finally {
            // stop(0) closes the server at once without a grace period.
            srv.stop(0);
        }
    }

    @Test @Order(2)
    void kategoriebaum() throws Exception {
        // Two open endpoints and one student endpoint with a JWT must each return the same tree.
        for (MockHttpServletRequestBuilder r : List.of(post("/question/open/cat_loadtree"), get("/question/open/loadQuestionCategories"),
                post("/question/api/student/cat_loadtree").header("Authorization", "Bearer " + jwt("student", "question")))) {
            JsonNode elektro = null;
            // Only the exact name "Elektro" matches, so the renamed imports Elektro2 and Elektro3
            // from the first test are skipped.
            for (JsonNode c : data(r)) if (c.path("name").asText().equals("Elektro")) elektro = c;
            assertThat(elektro).isNotNull();
            // findValuesAsText collects every "name" field at any depth below questions, in
            // document order.
            assertThat(elektro.path("questions").findValuesAsText("name")).containsExactly("Ohm", "Spannung", "Widerstand");
        }
        // The same api path without an Authorization header must answer 401.
        mvc.perform(post("/question/api/student/cat_loadtree")).andExpect(status().isUnauthorized());
    }

    @Test @Order(3)
    void frageLaden() throws Exception {
        // Werte des Datensatzes statt {R} und {U}; andere Datensatznummer, andere Werte
        JsonNode q1 = data(get("/question/open/loadQuestion?idQuestion=11&dsNr=1"));
        JsonNode q2 = data(get("/question/open/loadQuestion?idQuestion=11&dsNr=2"));
        String ds1 = q1.at("/input/dataset").asText(), html1 = q1.at("/angabe/subQuestions/0/htmlText").asText();
        // Dataset text has the form "R=<int> Ohm;U=<number> V", and dsNr 2 must give a different
        // dataset than dsNr 1.
        assertThat(ds1).matches("R=\\d+ Ohm;U=[\\d.]+ V").isNotEqualTo(q2.at("/input/dataset").asText());
        // The regex keeps the digits of R, so "R=47 Ohm;U=4.7 V" gives "47", which the rendered
        // text must contain in place of {R}.
        assertThat(html1).doesNotContain("{R}").contains(ds1.replaceAll("R=(\\d+).*", "$1"))
                .isNotEqualTo(q2.at("/angabe/subQuestions/0/htmlText").asText());
        // gegebener Datensatz, mit Ergebnistext
        Map<String, String> body = Map.of("idQuestion", "11", "dsNr", "1", "dataset", "R=100 Ohm;U=10 V", "token", "");
        // A given dataset replaces the one dsNr would produce; the empty token means school
        // "question".
        JsonNode q = data(json(post("/question/open/loadQuestionByDataset"), body));
        // The literal "10\," is the value followed by a TeX thin space, as the text renders
        // numbers.
        assertThat(q.at("/angabe/subQuestions/0/htmlText").asText()).contains("100").contains("10\\,");
        assertThat(q.at("/input/dataset").asText()).isEqualTo("R=100 Ohm;U=10 V");
        // The _res variant also fills ergebnisseText; here the first answer shows the value 100.
        assertThat(data(json(post("/question/open/loadQuestionByDataset_res"), body)).at("/ergebnisseText/0/antworten/0").asText()).contains("100");
        // Antworten gemischt
        Set<List<String>> reihenfolgen = new HashSet<>();
        // Eight loads of question 12 must yield at least two different answer orders, each still
        // holding the same six answers.
        for (int i = 0; i < 8; i++)
            reihenfolgen.add(data(get("/question/api/student/loadQuestion?idQuestion=12&dsNr=0").header("Authorization", "Bearer " + jwt("student", "question")))
                    .at("/angabe/subQuestions/0/answers").findValuesAsText("text"));
        assertThat(reihenfolgen).hasSizeGreaterThan(1).allSatisfy(l -> assertThat(l).containsExactlyInAnyOrder("Volt", "Ampere", "Ohm", "Watt", "Joule", "Farad"));
        // nicht im Cache: vom Daten-Service (Stand-in, Schule demo)
        JsonNode d = data(json(post("/question/open/loadQuestionByDataset"), Map.of("idQuestion", "102", "dsNr", "0", "dataset", "", "token", jwt("student", "demo"))));
        assertThat(d.at("/angabe/name").asText()).isEqualTo("Einheit der Spannung");
        assertThat(TMP.resolve("pathQuestions/demo/102/question.json")).exists();
    }

    @Test @Order(4)
    void fehlendeAntwortenAnlegen() throws Exception {
        // Each requested answer carries its idTd, which must come back as idDetail in request
        // order.
        JsonNode l = data(json(post("/question/open/load_missing_answers"), Map.of("token", "", "answersToCreate",
                List.of(Map.of("id", 11, "dsNr", 2, "dataset", "", "idTd", 55), Map.of("id", 12, "dsNr", 0, "dataset", "", "idTd", 56)))));
        assertThat(l.findValuesAsText("idDetail")).containsExactly("55", "56");
        // With an empty dataset the service derives one from dsNr 2, so it still matches the
        // dataset format.
        assertThat(l.get(0).path("dataset").asText()).matches("R=\\d+ Ohm;U=[\\d.]+ V");
        // The second entry, question 12, holds all six answer options.
        assertThat(l.get(1).at("/sqAntworten/0/antworten")).hasSize(6);
    }

    @Test @Order(5)
    void bewerten() throws Exception {
        // With R = 100 Ohm and U = 10 V the expected current is I = U/R = 10/100 = 0.1 A = 100 mA.
        String ds = "R=100 Ohm;U=10 V";
        // richtig, falsch, falsche Einheit (Abzug 50 %), leer
        Map<String, Double> faelle = Map.of("100 mA", 1.0, "0.1 A", 1.0, "50 mA", 0.0, "100 V", 0.5, "", 0.0);
        for (var f : faelle.entrySet()) {
            // A null token sends no Authorization header, so the open endpoint is used without
            // login.
            JsonNode r = score("/question/open/score", null, antwort(11, ds, f.getKey()));
            assertThat(r.at("/antwortAufFrage/points").asDouble()).as(f.getKey()).isEqualTo(f.getValue());
        }
        String s = jwt("student", "question");
        // On the student api path the points sit at the top level, not under antwortAufFrage as on
        // the open path.
        assertThat(score("/question/api/student/score", s, antwort(13, "", "Ohm")).path("points").asDouble()).isEqualTo(1.0);
        // Token der Schule demo, Datensatz noch nicht berechnet: die Frage kommt trotzdem aus der Ablage des Services
        assertThat(score("/question/api/student/score", jwt("student", "demo"), antwort(11, "R=200 Ohm;U=10 V", "50 mA")).path("points").asDouble()).isEqualTo(1.0);
        // The wrong answer "1 A" still gets the result text, which holds the correct 100 (mA).
        assertThat(score("/question/open/score_res", null, antwort(11, ds, "1 A")).at("/ergebnisseText/0/antworten/0").asText()).contains("100");
        assertThat(score("/question/api/student/score_res", s, antwort(13, "", "Volt")).at("/antwortAufFrage/points").asDouble()).isEqualTo(0.0);
        // Single-Choice: angehakt wird die Antwort mit dem ursprünglichen Index (Volt = 0)
        Map<String, Object> sc = Map.of("idQuestion", 12, "dataset", "", "sqAntworten",
                List.of(Map.of("sq", "Q0", "antworten", List.of(Map.of("serverCB", true), Map.of("serverCB", false)))));
        // test_score takes the answer under "a" together with a token; with the first option
        // ticked, question 12 scores full points.
        assertThat(score("/question/open/test_score", null, Map.of("token", "", "a", sc)).at("/antwortAufFrage/points").asDouble()).isEqualTo(1.0);
        // unbekannte Frage: die Meldung des Fehlers kommt in der Antwort an
        String m = mvc.perform(json(post("/question/open/test_score"), Map.of("token", jwt("student", "demo"), "a", antwort(999, "", "1 A"))))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // An unknown question 999 yields the error key in the msg field of the response body.
        assertThat(om.readTree(m).path("msg").asText()).isEqualTo("questionNotFound");
    }

    @Test @Order(6)
    void abzugUndAlleBewerten() throws Exception {
        // zweite, andere Eingabe: Abzug 0.25 der Frage
        Map<String, Object> alt = Map.of("idQuestion", 13, "dataset", "", "sqAntworten",
                List.of(Map.of("sq", "Q0", "antworten", List.of(Map.of("input", "Volt")), "ist", 0.0, "origIst", 0.0, "scoreAnzahl", 1)));
        // The new answer has no ist or origIst values, unlike the previous one passed as
        // lastAnswer.
        Map<String, Object> neu = Map.of("idQuestion", 13, "dataset", "", "sqAntworten",
                List.of(Map.of("sq", "Q0", "antworten", List.of(Map.of("input", "Ohm")), "scoreAnzahl", 1)));
        JsonNode r = score("/question/open/test_score_penalty", null, Map.of("token", "", "a", neu, "lastAnswer", om.writeValueAsString(alt)));
        // Full points 1.0 minus the penalty 0.25 for a second, different answer gives 0.75.
        assertThat(r.path("points").asDouble()).isEqualTo(0.75);
        assertThat(r.at("/sqAntworten/0/scored").asText()).isEqualTo("MEHRFACHANTWORT_OK");
        // Mehrfachauswahl unverändert wieder abgegeben: keine weitere Eingabe gezählt
        Map<String, Object> mehrfach = Map.of("idQuestion", 103, "dataset", "", "sqAntworten", List.of(Map.of("sq", "Q0", "scoreAnzahl", 1, "antworten",
                List.of(Map.of("input", "1", "serverCB", true), Map.of("input", "1", "serverCB", true), Map.of("input", "0"), Map.of("input", "0")))));
        // The same object is sent as current and last answer, so nothing changed between them.
        JsonNode w = score("/question/open/test_score_penalty", null, Map.of("token", jwt("student", "demo"), "a", mehrfach, "lastAnswer", om.writeValueAsString(mehrfach)));
        assertThat(w.at("/sqAntworten/0/scoreAnzahl").asInt()).isEqualTo(1);
        // ohne Datensatz: er wird aus der Datensatznummer erzeugt
        JsonNode all = score("/question/open/test_score_all", null, Map.of("token", "", "mode", "beurteilen",
                "a", List.of(Map.of("idQuestion", 11, "dsNr", 3, "dataset", "", "sqAntworten", List.of()), antwort(13, "", "Ohm"))));
        // The first entry has an empty dataset, so one is generated from dsNr 3.
        assertThat(all.get(0).path("dataset").asText()).matches("R=\\d+ Ohm;U=[\\d.]+ V");
        // The first entry has no answers and scores 0.0; "Ohm" for question 13 scores 1.0.
        assertThat(all.findValuesAsText("points")).containsExactly("0.0", "1.0");
    }

    @Test @Order(7)
    void cacheLoeschen() throws Exception {
        String t = jwt("teacher", "question");
        // Loading a dataset writes .qi files beside question.json in the question folder.
        data(get("/question/open/loadQuestion?idQuestion=11&dsNr=1"));
        assertThat(dateien(11)).anyMatch(n -> n.endsWith(".qi")).contains("question.json");
        // clearQuestion false removes only the derived files, so question.json stays.
        data(json(post("/question/api/teacher/question_clear_cache"), Map.of("id", "11", "clearQuestion", "false")).header("Authorization", "Bearer " + t));
        assertThat(dateien(11)).containsExactly("question.json");
        data(get("/question/open/loadQuestion?idQuestion=11&dsNr=1"));
        // Loading again recreates the derived file.
        assertThat(dateien(11)).anyMatch(n -> n.endsWith(".qi"));
        // auch ein nicht offener Service lässt Lehrer den Cache der Schule löschen
        ReflectionTestUtils.setField(mc, "questionOpen", false);
        try {
            data(get("/question/api/teacher/question_clear_cache_all?clearQuestion=true").header("Authorization", "Bearer " + t));
        } finally { ReflectionTestUtils.setField(mc, "questionOpen", true); }
        // clearQuestion true removes the question folders themselves.
        assertThat(cache.resolve("11")).doesNotExist();
    }

    @Test @Order(8)
    void cacheLoeschenMitVerschachtelterFrage() {
        // Frage 1234 liegt unter Frage 123 (123/4): Cache löschen ohne die Fragen leert auch ihre Datensätze
        QuestionFileCache c = new QuestionFileCache(TMP.resolve("ablage").toString(), "question");
        for (int id : new int[]{123, 1234}) {
            c.cacheQuestionRenderDto(frage(id), "", true);
            c.cacheDataset(id, 0, "R=100", "");
        }
        // School "" and clearQuestion false: datasets go, stored questions stay.
        c.clearCache("", false);
        // 1234 must lose its dataset even though its folder sits below that of 123.
        assertThat(c.loadDataset(1234, 0, "")).isNull();
        assertThat(c.loadQuestionRenderDto(1234, "")).isNotNull();
    }

    @Test @Order(9)
    void ergebnisseDerTeilfragen() throws Exception {
        // Single-Choice: die richtige (erste) Antwort, nicht die letzte; Multi-Choice: die richtigen verbunden; Zuordnung: jedes Paar einmal
        assertThat(ergebnis(102)).isEqualTo("Volt");
        // The correct options of a multi-choice question are joined with "|&|".
        assertThat(ergebnis(103)).isEqualTo("Ampere|&|Kilogramm");
        // Each pair of the matching question appears once; the last one has an empty left side.
        assertThat(ergebnis(104)).isEqualTo("Spannung Volt|&|Strom Ampere|&|Widerstand Ohm|&| Watt");
        // ein Bild-Tag ohne Nummer bleibt im Text stehen
        List<Map<String, Object>> fragen = new ArrayList<>();
        // Three questions 14 to 16, each with an unnumbered [IMG] tag and its own feedback text
        // "Feedback <id>".
        for (int id = 14; id <= 16; id++)
            fragen.add(Map.of("id", id, "name", "F" + id, "questionType", "MoodleCloze", "lettoTexte", List.of(Map.of("text", "Schaltung [IMG]: R = [Q0]"),
                    Map.of("text", "Feedback " + id)), "subQuestions", List.of(Map.of("name", "Q0", "mode", "TEXT", "answers", List.of(Map.of("text", "R1", "fraction", 100.0))))));
        // The category is built in memory, and the form upload again only redirects.
        mvc.perform(multipart("/question/open/cat_upload").file(new MockMultipartFile("file", "Bild.json", "application/json",
                om.writeValueAsBytes(Map.of("name", "Bild", "categories", List.of(), "questions", fragen))))).andExpect(status().is3xxRedirection());
        warte(cache.resolve("Bild.json"));
        assertThat(data(get("/question/open/loadQuestion?idQuestion=14&dsNr=0")).at("/angabe/subQuestions/0/htmlText").asText()).contains("Schaltung [IMG]");
        // zwei Fragen mit eigenem Feedback, gleichzeitig gerendert: jede behält ihr Feedback
        List<CompletableFuture<Long>> fehler = new ArrayList<>();
        // Two tasks, each on its own single-thread executor, render question 15 or 16 200 times
        // and count the renders whose feedback is not their own.
        for (int id : new int[]{15, 16}) fehler.add(CompletableFuture.supplyAsync(() -> IntStream.range(0, 200).filter(i -> {
            QuestionCalc qc = new QuestionCalc(rs.loadQuestionRenderDto(id, "question"), "question");
            rs.calcResults(qc, true, false, "question");
            rs.loadTexte(qc);
            return !qc.getFeedback().equals("Feedback " + id);
        }).count(), Executors.newSingleThreadExecutor()));
        // get() waits for each task; any count above zero means one feedback leaked into the other
        // question.
        for (CompletableFuture<Long> f : fehler) assertThat(f.get()).isZero();
    }

    // ---------------------------------------------------------------------------------------------

    @Autowired QuestionRenderService rs;

    /** Ergebnis der ersten Teilfrage einer Frage der Schule demo (Stand-in) */
    String ergebnis(int id) {
        // Loads question id of school demo and computes its results without shuffling options.
        QuestionCalc qc = new QuestionCalc(rs.loadQuestionRenderDto(id, "demo"), "demo");
        rs.calcResults(qc, false, false, "demo");
        // Takes the first subquestion's result in unquoted text form.
        return qc.getErgebnisse().get(0).getSqErgebnis().toStringUnquoted();
    }

    /**
     * Posts body as JSON and adds a Bearer header only when a token is given.
     */
    JsonNode score(String path, String token, Object body) throws Exception {
        MockHttpServletRequestBuilder r = json(post(path), body);
        if (token != null) r.header("Authorization", "Bearer " + token);
        return data(r);
    }

    List<String> dateien(int id) throws Exception {
        // Lists the file names in the question folder; try-with-resources closes the directory
        // stream.
        try (var s = Files.list(cache.resolve(String.valueOf(id)))) { return s.map(p -> p.getFileName().toString()).toList(); }
    }

}
