/*
 * Runs the REST clients for setup, data, login and plugins against a StubServer that is started
 * once for the class from application.properties and the files under stubs/data. The setup client
 * is the entry point: it lists the schools, whose data URI feeds the data client, and it is handed
 * to the plugin manager. Every address is passed through stubs.uri. Tests check the answers for
 * known ids, and the null results for unknown ids, wrong passwords and wrong secrets.
 */
package at.letto.setup.restclient;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.login.restclient.RestLoginService;
import at.letto.math.dto.ToleranzDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.restclient.BasePluginConnectionService;
import at.letto.plugins.service.RestPluginManagerService;
import at.letto.security.LettoToken;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.stubs.StubServer;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import static org.assertj.core.api.Assertions.assertThat;

/** Die REST-Clients gegen die Stand-ins aus stubs/ (auf freien Ports) */
class RestClientsTest {

    /**
     * Shared by all tests: start sets these fields before any test runs, and stop shuts the server
     * down after the last one.
     */
    static StubServer stubs;
    static Properties p = new Properties();
    static SetupService setup;
    static String pw;

    @BeforeAll
    static void start() throws Exception {
        try (InputStream in = RestClientsTest.class.getResourceAsStream("/application.properties")) {
            // These properties supply the service URIs, the user password and both secrets used
            // below.
            p.load(in);
        }
        stubs = new StubServer(p, Path.of("stubs/data"), true);
        stubs.start();
        pw = p.getProperty("letto.user.user.password");
        setup = new RestSetupService(stubs.uri(p.getProperty("letto.setup.uri")), "user", pw);
    }

    @AfterAll
    static void stop() {
        stubs.stop();
    }

    @Test
    void datenServiceUeberSetup() {
        // The data service address is not configured directly but taken from the setup entry of
        // the school with short name demo, and orElseThrow fails the test if that entry is
        // missing.
        ServiceSchuleDto demo = setup.getSchulen().stream().filter(s -> s.getShortname().equals("demo")).findFirst().orElseThrow();
        RestLettoDataService ds = new RestLettoDataService(demo.getDataUri(), "user", pw, "demo");

        QuestionDTO q = DtoAndMsg.get(ds.question.loadQuestion(101));
        assertThat(q.getName()).isEqualTo("Ohmsches Gesetz");
        // extracting("name") reads that property from each definition, and containsExactly also
        // fixes the order R then U.
        assertThat(q.getDatasetDefinitions()).extracting("name").containsExactly("R", "U");
        assertThat(q.getSubQuestions().get(0).getMode()).isEqualTo(SQMODE.CALCULATED);
        // Loaded sub-questions must point back to the very question object returned.
        assertThat(q.getSubQuestions().get(0).getParent()).isSameAs(q);
        assertThat(q.getSubQuestions().get(0).getAnswers().get(0).getEinheit()).isEqualTo("mA");
        assertThat(DtoAndMsg.get(ds.question.loadQuestion(106)).getPlugins()).startsWith("[PI k1 Kreis \"2.5 cm\"]");
        // jede Beispielfrage passt zu QuestionDTO
        assertThat(java.util.stream.IntStream.rangeClosed(101, 106)).allMatch(id -> DtoAndMsg.get(ds.question.loadQuestion(id)) != null);
        // unbekannte Id: keine Daten -> QuestionRenderService wirft questionNotFound
        assertThat(DtoAndMsg.get(ds.question.loadQuestion(999))).isNull();
        // A wrong password leaves getData null instead of throwing.
        assertThat(new RestLettoDataService(demo.getDataUri(), "user", "falsch", "demo").question.loadQuestion(101).getData()).isNull();

        assertThat(DtoAndMsg.get(ds.category.loadCategoryByPath("Physik/Elektrotechnik")).getId()).isEqualTo(2);
        assertThat(DtoAndMsg.get(ds.category.loadCategoryByPath("Physik/Chemie"))).isNull();
        // Category 2, the id found by path above, holds questions 101 to 105 in that order, so 106
        // is not among them.
        assertThat(DtoAndMsg.get(ds.question.loadQuestionsInCategory(2, -1))).extracting("id").containsExactly(101, 102, 103, 104, 105);

        TestAntwortDto ta = ds.td.loadLastTestAntwort(501).getData();
        assertThat(ta.getPoints()).isEqualTo(1.0);
        assertThat(ta.getSqAntworten().get(0).getAntworten().get(0).getInput()).isEqualTo("25.5 mA");
        assertThat(ds.td.loadLastTestAntwort(999).getData()).isNull();
    }

    @Test
    void loginMitTempToken() {
        RestLoginService ls = new RestLoginService(stubs.uri(p.getProperty("letto.login.uri")), "user", pw);
        String secret = p.getProperty("letto.jwt.secret");
        // Two secrets are in play: the server secret goes with the exchange request, and a wrong
        // one gives null, while the JWT secret checks the token that comes back.
        LettoToken t = new LettoToken(ls.jwtTokenFromTempToken("demo-lehrer-temp", p.getProperty("letto.server.secret")), secret);
        assertThat(t.isValid()).isTrue();
        assertThat(t.getUsername()).isEqualTo("lehrer");
        assertThat(t.getSchool()).isEqualTo("demo");
        assertThat(t.getRoles()).containsExactly("teacher");
        assertThat(ls.jwtTokenFromTempToken("unbekannt", p.getProperty("letto.server.secret"))).isNull();
        assertThat(ls.jwtTokenFromTempToken("demo-lehrer-temp", "falsch")).isNull();

        // jwtRefresh takes the current token and the JWT secret and returns a new token for the
        // same user and roles.
        LettoToken neu = ls.jwtRefresh(t, secret);
        assertThat(neu.getUsername()).isEqualTo("lehrer");
        assertThat(neu.getRoles()).containsExactly("teacher");
    }

    @Test
    void pluginService() throws Exception {
        RestPluginManagerService pm = new RestPluginManagerService(setup);
        assertThat(pm.getPluginGeneralInfo("Kreis").isJavaScript()).isFalse();
        assertThat(pm.getPluginGeneralInfo("Unbekannt")).isNull();
        assertThat(pm.getPluginConnectionService("Kreis")).isInstanceOf(BasePluginConnectionService.class);

        // With r = 2.5 cm the page must show d = 2·2.5 = 5 cm and U = π·5 ≈ 15.71 cm.
        assertThat(pm.getHTML("Kreis", "k1", "2.5 cm", "U", null)).contains("r = 2.5 cm", "d = 5 cm", "U = 15.71 cm");

        ImageBase64Dto img = pm.getImage("Kreis", "k1", "2.5 cm", "w=40", null);
        // The DTO reports the requested width w=40, while the decoded PNG itself is 200 pixels
        // wide.
        assertThat(img.getWidth()).isEqualTo(40.0);
        assertThat(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(img.getBase64Image()))).getWidth()).isEqualTo(200);

        ToleranzDto tol = new ToleranzDto(0.01, "RELATIV", "");
        // "19,6", written with a decimal comma, lies about 0.2% from π·2.5² ≈ 19.63, inside the 1%
        // relative tolerance, and earns all 2.0 points; 15.7, the circumference, scores FALSCH
        // with 0.
        PluginScoreInfoDto ok = pm.score("Kreis", "k1", "2.5 cm", null, "19,6", tol, null, null, 2.0);
        assertThat(ok.getStatus()).isEqualTo(Score.OK);
        assertThat(ok.getPunkteIst()).isEqualTo(2.0);
        PluginScoreInfoDto falsch = pm.score("Kreis", "k1", "2.5 cm", null, "15.7", tol, null, null, 2.0);
        assertThat(falsch.getStatus()).isEqualTo(Score.FALSCH);
        assertThat(falsch.getPunkteIst()).isEqualTo(0.0);
    }
}
