/*
 * Checks the HTML pages, session login, category queries, TeX export, input parsing and a computed
 * and a plugin question through MockMvc. The static block copies stubs/data into the temp
 * directory, appends a stored answer with detail 503 to demo/testanswers.json and starts the stub
 * server on that copy, so the data under stubs/data stays unchanged. The tests have no set order,
 * so each test that needs an imported category uploads it itself, and tests that change fields of
 * MicroServiceConfiguration by reflection restore them in finally. The helpers at the end fetch
 * pages and read attributes such as data-service, data-token and the CSRF value from the HTML with
 * a regex.
 */
package at.letto.questionservice.controller;

import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.stubs.StubServer;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Seiten, Sitzungs-Login, Fragen einer Kategorie des Daten-Services, TeX, Eingabeprüfung sowie eine Frage mit
 * Maxima-Feld (PreCalc, echtes Maxima) und eine mit Plugin. Die Stand-ins aus stubs/ laufen im Test, ihre Daten
 * sind eine Kopie von stubs/data mit einer gespeicherten Antwort samt Datensatz (Testdetail 503).
 */
@SpringBootTest(properties = "letto.jwt.refreshTime=3600000") // jeder Token läuft bald ab: die Sitzungsseite erneuert ihn
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QuestionPagesJobsTest extends JobsTestBasis {

    static final Path TMP;
    static final StubServer STUBS;
    static {
        try {
            TMP = Files.createTempDirectory("questionpages");
            Path daten = TMP.resolve("stubdata");
            FileSystemUtils.copyRecursively(Path.of("stubs/data"), daten);
            Path antworten = daten.resolve("demo/testanswers.json");
            // The regex replaces the closing bracket at the end of the JSON array with a new
            // element plus "]", so the file must end with that bracket; with R = 500 Ohm and U =
            // 10 V the stored 20 mA is right (10/500 = 0.02 A).
            Files.writeString(antworten, Files.readString(antworten).replaceFirst("\\]\\s*$", ",{\"idDetail\": 503, \"idQuestion\": 101, \"dsNr\": 0,"
                    + " \"dataset\": \"R=500 Ohm;U=10 V\", \"timestamp\": \"2026-12-01T08:00:00.000+00:00\", \"points\": 1.0,"
                    + " \"sqAntworten\": [{\"sq\": \"Q0\", \"antworten\": [{\"input\": \"20 mA\"}]}]}]"));
            STUBS = stubs(daten);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry r) {
        eigenschaften(r, TMP, STUBS);
    }

    /**
     * Cache folder of school "question", where the open uploads land.
     */
    final Path cache = TMP.resolve("pathQuestions/question");
    @Autowired MicroServiceConfiguration mc;

    @AfterAll
    void aufraeumen() {
        STUBS.stop();
        FileSystemUtils.deleteRecursively(TMP.toFile());
    }

    @Test
    void seiten() throws Exception {
        // Open upload without a session, so no CSRF value is sent.
        hochladen("/question/open/cat_upload", null, "Elektro", "/question/open");
        String seite = html(get("/question/open"), null);
        // By default the page shows no delete links and no question ids.
        assertThat(seite).contains("href=\"/question/open?path=Elektro\"", "href=\"/question/open?path=Elektro/Ohm\"", "action=\"/question/open/cat_upload\"")
                .doesNotContain("delcat", "[11]");
        // path wählt Kategorie und Frage; die Seite lädt die Frage über ihren data-service
        for (String url : List.of("/question/open?path=Elektro/Ohm", "/question/open/cat_main?path=Elektro/Ohm")) {
            seite = html(get(url), null);
            assertThat(seite).contains("<h2>Elektro</h2>", "<h3>Ohm</h3>", "data-id=\"11\"", "href=\"/question/open?path=Elektro/Spannung\"");
            // Follows the page's own data-service URL with its data-id, as the page script would.
            JsonNode q = data(get(attr(seite, "data-service") + "?idQuestion=" + attr(seite, "data-id") + "&dsNr=0"));
            assertThat(q.at("/angabe/subQuestions/0/htmlText").asText()).startsWith("R = $").doesNotContain("{R}");
        }
        // A category alone selects no question, so there is no data-id.
        assertThat(html(get("/question/open?path=Elektro"), null)).contains("<h2>Elektro</h2>").doesNotContain("data-id");
        // Löschlinks und Ids ein und wieder aus
        umschalten("/question/open", null);
        seite = html(get("/question/open"), null);
        assertThat(seite).contains("href=\"/question/open/delcat/Elektro\"", "[11]", "[12]");
        umschalten("/question/open", null);
        assertThat(html(get("/question/open"), null)).doesNotContain("delcat", "[11]");
        // Deleting a category is a GET that redirects back to the list.
        mvc.perform(get("/question/open/delcat/Elektro")).andExpect(redirectedUrl("/question/open"));
        assertThat(cache.resolve("Elektro.json")).doesNotExist();
        // ein alter Link auf die gelöschte Kategorie zeigt die Seite ohne Auswahl
        assertThat(html(get("/question/open?path=Elektro/Ohm"), null)).contains("<h1>Fragen</h1>").doesNotContain("Elektro", "data-id");
        assertThat(html(get("/question/open/login_err"), null)).contains("Login fehlgeschlagen");
    }

    @Test
    void sitzungsLogin() throws Exception {
        // An unknown token sends the user to the error page.
        mvc.perform(get("/question/open/login_with_token?token=gibtsnicht")).andExpect(redirectedUrl("/question/open/login_err"));
        // Login-Service ohne Adresse: Fehlerseite statt Sitzungsbereich
        Object uri = ReflectionTestUtils.getField(mc, "loginServiceUri");
        ReflectionTestUtils.setField(mc, "loginServiceUri", "");
        ReflectionTestUtils.setField(mc, "loginService", null);
        try {
            mvc.perform(get("/question/open/login_with_token?token=demo-lehrer-temp")).andExpect(redirectedUrl("/question/open/login_err"));
        } finally { ReflectionTestUtils.setField(mc, "loginServiceUri", uri); }
        mvc.perform(get("/question/session/teacher/index")).andExpect(redirectedUrl("/question/open/login_err"));
        var login = mvc.perform(get("/question/open/login_with_token?token=demo-lehrer-temp"))
                .andExpect(redirectedUrl("/question/session/teacher/index")).andReturn();
        // getSession(false) returns the session of the login request without creating a new one.
        MockHttpSession s = (MockHttpSession) login.getRequest().getSession(false);
        assertThat(s).isNotNull();
        // Hochladen mit dem CSRF-Token des Formulars (ohne Token: abgewiesen)
        mvc.perform(multipart("/question/session/teacher/cat_upload").file(datei("Sitzung")).session(s))
                .andExpect(redirectedUrl("/question/open/login_err"));
        hochladen("/question/session/teacher/cat_upload", s, "Sitzung", "/question/session/teacher/index");
        // die Seite trägt das JWT der Sitzung; mit ihm lädt sie die Frage über /api/student/loadQuestion
        String alt = attr(html(get("/question/session/teacher/index"), s), "data-token");
        assertThat(alt).startsWith("eyJ");
        // jede Seite erneuert den bald ablaufenden Token über den Login-Service (seine Ablaufzeit zählt in Sekunden)
        Thread.sleep(1000);
        String seite = html(get("/question/session/teacher/index?path=Sitzung/Widerstand"), s);
        String token = attr(seite, "data-token");
        assertThat(token).startsWith("eyJ").isNotEqualTo(alt);
        // The login server writes its log into the temp directory, where the refresh entry must
        // appear.
        assertThat(Files.readString(TMP.resolve("logfile.login"))).contains("REFRESH(login) OK user: lehrer");
        assertThat(seite).contains("href=\"/question/session/teacher/index?path=Sitzung/Ohm\"", "<h3>Widerstand</h3>");
        // The page's token alone grants access to the data-service of the page.
        assertThat(data(get(attr(seite, "data-service") + "?idQuestion=13&dsNr=0").header("Authorization", "Bearer " + token))
                .at("/angabe/name").asText()).isEqualTo("Widerstand");
        umschalten("/question/session/teacher/index", s);
        assertThat(html(get("/question/session/teacher/index"), s)).contains("href=\"/question/session/teacher/delcat/Sitzung\"", "[13]");
        umschalten("/question/session/teacher/index", s);
        mvc.perform(get("/question/session/teacher/delcat/Sitzung").session(s)).andExpect(redirectedUrl("/question/session/teacher/index"));
        assertThat(html(get("/question/session/teacher/index"), s)).doesNotContain("Sitzung", "delcat", "[13]");
        // Fragenlisten in der Sitzung (Schule demo des Logins)
        assertThat(data(get("/question/session/teacher/questions_in_cat?idCat=4").session(s)).findValuesAsText("name")).containsExactly("Kreisfläche");
        assertThat(data(get("/question/session/teacher/questions_in_path?path=Physik/Elektrotechnik").session(s))).hasSize(5);
        // eine beendete Sitzung fällt beim nächsten Login aus der Liste der Sitzungen
        s.invalidate();
        mvc.perform(get("/question/open/login_with_token?token=demo-lehrer-temp")).andExpect(redirectedUrl("/question/session/teacher/index"));
        assertThat(Files.readString(TMP.resolve("logfile.login"))).contains("LOGOUT(Session expired) - user: lehrer Session-ID:" + s.getId());
    }

    @Test
    void fragenEinerKategorie() throws Exception {
        String t = "Bearer " + jwt("teacher", "demo");
        // Category 2 of school demo holds questions 101 to 105 in this order.
        assertThat(data(get("/question/open/questions_in_cat?idCat=2").header("Authorization", t)).findValuesAsText("id"))
                .containsExactly("101", "102", "103", "104", "105");
        assertThat(data(get("/question/open/questions_in_path?path=Mathematik/Geometrie").header("Authorization", t)).findValuesAsText("name"))
                .containsExactly("Kreisfläche");
        // An existing path with no questions yields an empty list.
        assertThat(data(get("/question/open/questions_in_path?path=Mathematik/Algebra").header("Authorization", t))).isEmpty();
        // ein fester Daten-Service (letto_default_dataservice) fragt jede Schule für sich
        ReflectionTestUtils.setField(mc, "defaultDataService", STUBS.uri("http://localhost:9091/data"));
        try {
            assertThat(data(get("/question/open/questions_in_cat?idCat=2").header("Authorization", t))).hasSize(5);
            // A token of another school must not receive the demo questions.
            assertThat(mvc.perform(get("/question/open/questions_in_cat?idCat=2").header("Authorization", "Bearer " + jwt("teacher", "andere")))
                    .andReturn().getResponse().getContentAsString()).doesNotContain("101");
        } finally { ReflectionTestUtils.setField(mc, "defaultDataService", ""); }
    }

    @Test
    void texEinerFrage() throws Exception {
        String t = "Bearer " + jwt("student", "demo");
        // Datensatz der letzten gespeicherten Antwort, ihre Eingabe und die Punkte
        String tex = data(json(post("/question/auth/user/question_load_tex"), Map.of("id", "101", "dsNr", "3", "mode", "", "idTd", "503", "school", "demo"))
                .header("Authorization", t)).asText();
        // The stored input 20 mA appears boxed, and full points are shown as "1 / 1 Punkte".
        assertThat(tex).contains("R = $500\\,\\mathrm{\\Omega }$", "U = $10\\,\\mathrm{V}$", "\\fbox{20 mA}", "1 / 1 Punkte");
        // ohne Antwort: Datensatz dsNr, leeres Feld; Plugin-Bild als Datei img/.. mit Base64-Zeile
        tex = data(json(post("/question/auth/user/question_load_tex"), Map.of("id", "106", "dsNr", "0", "mode", "", "idTd", "0", "school", "demo"))
                .header("Authorization", t)).asText();
        // The plugin image is referenced under img/ with an IMG comment line, and no raw [PI tag
        // remains.
        assertThat(tex).contains("\\includegraphics[width=0.3\\textwidth]{img/plugin_k1_", "\\fbox{", "%IMG plugin_k1_").doesNotContain("[PI");
        tex = data(json(post("/question/auth/user/question_load_tex"), Map.of("id", "103", "dsNr", "0", "mode", "", "idTd", "0", "school", "demo"))
                .header("Authorization", t)).asText();
        // Multi-choice options are rendered as an itemize list with empty boxes.
        assertThat(tex).contains("\\begin{itemize}", "\\item[$\\square$] Kilogramm");
        // Without an Authorization header the auth path answers 401.
        mvc.perform(json(post("/question/auth/user/question_load_tex"), Map.of("id", "101"))).andExpect(status().isUnauthorized());
    }

    @Test
    void eingabePruefen() throws Exception {
        // Validation info for a numeric physical input in mA.
        Map<String, Object> vi = Map.of("calcDoubleEinheit", true, "numeric", true, "calcNumber", true, "calcPhysical", true, "einheit", "mA");
        Map<String, Object> ok = Map.of("input", "25.5 mA", "validationInfo", vi, "eh", "mA", "name", "a");
        Map<String, Object> syntax = Map.of("input", "3+*", "validationInfo", vi, "eh", "mA", "name", "b");
        // With secret 1234 the input comes back as TeX with a thin space before the unit.
        assertThat(data(json(post("/question/open/question_parse_eingabe"), Map.of("secret", 1234, "valInfo", ok))).asText()).isEqualTo("25.5\\,\\mathrm{mA}");
        JsonNode fehler = data(json(post("/question/open/question_validate_eingabe"), Map.of("secret", 1234, "valInfos", List.of(ok, syntax))));
        // Only failing entries are returned, here the one named "b".
        assertThat(fehler.findValuesAsText("name")).containsExactly("b");
        assertThat(fehler.get(0).path("error").asText()).contains("SYNTAXFEHLER");
        // With any other secret, such as 1, the answer is empty.
        assertThat(data(json(post("/question/open/question_parse_eingabe"), Map.of("secret", 1, "valInfo", ok))).asText()).isEmpty();
        // Validation with the wrong secret returns an empty JSON string rather than a list.
        assertThat(data(json(post("/question/open/question_validate_eingabe"), Map.of("secret", 1, "valInfos", List.of(syntax))))).hasToString("\"\"");
    }

    @Test
    void maximaUndPlugin() throws Exception {
        mvc.perform(multipart("/question/open/cat_upload").file(new MockMultipartFile("file", "Maxima.json", "application/json",
                new ClassPathResource("export/Maxima.json").getInputStream().readAllBytes()))).andExpect(status().is3xxRedirection());
        warte(cache.resolve("Maxima.json"));
        // PreCalc: Maxima rechnet P = U^2/R mit den Werten des Datensatzes
        Map<String, String> body = Map.of("idQuestion", "21", "dsNr", "0", "dataset", "R=50 Ohm;U=10 V", "token", "");
        // P = U²/R = 10²/50 = 100/50 = 2 W.
        JsonNode q = data(json(post("/question/open/loadQuestionByDataset_res"), body));
        assertThat(q.at("/angabe/subQuestions/0/htmlText").asText()).contains("R = $50\\,\\mathrm{\\Omega }$", "U = $10\\,\\mathrm{V}$");
        assertThat(q.at("/ergebnisseText/0/antworten/0").asText()).contains("2\\,\\mathrm{W}");
        // 2000 mW equals 2 W and scores full; 3 W scores nothing.
        for (var f : Map.of("2 W", 1.0, "2000 mW", 1.0, "3 W", 0.0).entrySet())
            assertThat(data(json(post("/question/open/score"), antwort(21, "R=50 Ohm;U=10 V", f.getKey()))).at("/antwortAufFrage/points").asDouble())
                    .as(f.getKey()).isEqualTo(f.getValue());
        // ein Parser-Subfeld (":...") mit Syntaxfehler bricht die Rechnung ab und beendet dabei die Maxima-Sitzung
        Set<Long> vorher = ProcessHandle.current().children().map(ProcessHandle::pid).collect(Collectors.toSet());
        data(json(post("/question/open/loadQuestionByDataset"), Map.of("idQuestion", "22", "dsNr", "0", "dataset", "", "token", "")));
        // No child process started by the failing calculation may still be alive.
        assertThat(ProcessHandle.current().children().filter(p -> p.isAlive() && !vorher.contains(p.pid()))).isEmpty();
        // Plugin-Tags: Text und Bild vom Plugin-Stand-in, die PLUGIN-Teilfrage bewertet er
        String t = jwt("student", "demo");
        JsonNode sq = data(json(post("/question/open/loadQuestionByDataset"), Map.of("idQuestion", "106", "dsNr", "0", "dataset", "", "token", t)))
                .at("/angabe/subQuestions/0");
        String html = sq.path("htmlText").asText();
        // pluginInfo "k2:Fläche;": Parameter sind der Teil nach dem ";" (leer), nicht der Button-Text
        assertThat(om.readTree(sq.path("pluginDto").asText()).path("params").asText()).isEqualTo("input;");
        assertThat(html).contains("Kreis k1: r = 2.5 cm, d = 5 cm, U = 15.71 cm", "<img class='lettoimage'").doesNotContain("[PI");
        // Plugin images are written as PNG files into the demo plugin image folder.
        assertThat(TMP.resolve("pathImagesPlugins/demo")).isDirectoryContaining(p -> p.toString().endsWith(".png"));
        // With r = 2.5 cm the area is π · 2.5² ≈ 19.63, which the plugin scores with 2 points; 25
        // scores none.
        for (var f : Map.of("19.63", 2.0, "25", 0.0).entrySet())
            assertThat(data(json(post("/question/open/test_score"), Map.of("token", t, "a", antwort(106, "", f.getKey())))).at("/antwortAufFrage/points").asDouble())
                    .as(f.getKey()).isEqualTo(f.getValue());
    }

    // ---------------------------------------------------------------------------------------------

    MockMultipartFile datei(String name) throws Exception {
        // Renames the sample category so each test can import it under its own name.
        String json = new String(new ClassPathResource("export/Elektro.json").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new MockMultipartFile("file", name + ".json", "application/json", json.replaceFirst("\"Elektro\"", "\"" + name + "\"").getBytes(StandardCharsets.UTF_8));
    }

    /** lädt die Beispielkategorie unter name über das Formular der Seite hoch (mit dessen CSRF-Token) */
    void hochladen(String url, MockHttpSession s, String name, String zurueck) throws Exception {
        // With a session, the CSRF value is first read from the form on the return page.
        var r = multipart(url).file(datei(name));
        if (s != null) r.session(s).param("_csrf", attr(html(get(zurueck), s), "name=\"_csrf\" value"));
        // The upload redirects back to the page while the import runs in the background.
        mvc.perform(r).andExpect(redirectedUrl(zurueck));
        // der Import läuft im Hintergrund und liest am Ende den Baum der Seite neu
        String seite = "";
        // Polls up to 200 × 100 ms = 20 seconds until the page links to the new category.
        for (int i = 0; i < 200 && !seite.contains("?path=" + name + "\""); i++) {
            Thread.sleep(100);
            seite = html(get(zurueck), s);
        }
        assertThat(seite).contains("?path=" + name + "\"");
    }

    void umschalten(String seite, MockHttpSession s) throws Exception {
        // Session pages end in /index; the toggle routes sit one level above it.
        String basis = seite.replaceFirst("/index$", "");
        for (String t : List.of("toogleRemove", "toogleIds")) {
            var r = get(basis + "/" + t);
            if (s != null) r.session(s);
            // Each toggle flips its setting and redirects back to the page it came from.
            mvc.perform(r).andExpect(redirectedUrl(seite));
        }
    }

    String html(MockHttpServletRequestBuilder r, MockHttpSession s) throws Exception {
        if (s != null) r.session(s);
        // Requires status 200 and returns the page as UTF-8 text.
        return mvc.perform(r).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    static String attr(String html, String name) {
        // name goes into the regex as is; the first match wins and a missing attribute gives "".
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(html);
        return m.find() ? m.group(1) : "";
    }

}
