/*
 * Shared base for the Spring job tests. It points all storage and log paths at a temporary folder
 * and can start a StubServer that the setup and login service URIs are redirected to. It also
 * creates signed JWTs and sends JSON requests through MockMvc, expecting OK with an empty msg.
 * Subclasses call eigenschaften from a @DynamicPropertySource method, so the paths are set before
 * the context starts.
 */
package at.letto.questionservice.controller;

import at.letto.question.dto.QuestionRenderDTO;
import at.letto.stubs.StubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Gemeinsames der Job-Tests: Ablage im Temp-Ordner, Stand-ins, Tokens und JSON-Anfragen */
abstract class JobsTestBasis {

    /**
     * Injected by the Spring test context of the subclass.
     */
    @Autowired MockMvc mvc;
    /**
     * Key material used by jwt to sign the test tokens.
     */
    @Value("${letto.jwt.secret}") String secret;
    final ObjectMapper om = new ObjectMapper();

    /** startet die Stand-ins mit den Daten aus daten auf freien Ports */
    static StubServer stubs(Path daten) throws Exception {
        Properties p = new Properties();
        // The StubServer is configured from the same application.properties on the classpath and
        // is started before it is returned, so its URIs can be read right away.
        try (InputStream in = new ClassPathResource("application.properties").getInputStream()) { p.load(in); }
        StubServer s = new StubServer(p, daten, true);
        s.start();
        return s;
    }

    /** Ablage, Logs und (wenn stubs != null) die Adressen der Stand-ins */
    static void eigenschaften(DynamicPropertyRegistry r, Path tmp, StubServer stubs) {
        // Each path and log property gets its own subfolder named after the key, e.g.
        // letto.pathQuestions becomes tmp/pathQuestions.
        for (String k : new String[]{"pathQuestions", "pathImages", "pathImagesPlugins", "pathProjekte", "logfile.login", "logfile.error", "logfile.start"})
            r.add("letto." + k, () -> tmp.resolve(k).toString());
        // Without a StubServer, only the folders are set.
        if (stubs == null) return;
        // stubs.uri turns the configured service address into the address the StubServer actually
        // serves.
        r.add("letto.setup.uri", () -> stubs.uri("http://localhost:9092/setup"));
        r.add("letto.login.uri", () -> stubs.uri("http://localhost:9093/login"));
    }

    String jwt(String role, String school) {
        // Token for user u1 with one role and a school claim, valid for ten minutes (600000 ms)
        // and signed HS256 with the UTF-8 bytes of the secret. Keys.hmacShaKeyFor needs at least
        // 256 bits, so the secret must be at least 32 bytes long.
        return Jwts.builder().subject("u1").claim("username", "u1").claim("school", school).claim("roles", List.of(role))
                .issuer("login-service").audience().add("LeTTo").and().expiration(new Date(System.currentTimeMillis() + 600000))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)), Jwts.SIG.HS256).compact();
    }

    /**
     * Serialises the body with the shared ObjectMapper into a JSON request body.
     */
    MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder r, Object body) throws Exception {
        return r.contentType("application/json").content(om.writeValueAsString(body));
    }

    /** data der Antwort; die Meldung muss leer sein */
    JsonNode data(MockHttpServletRequestBuilder r) throws Exception {
        // Reads the response as UTF-8. path() yields a missing node instead of null, so asText()
        // gives an empty string when msg is absent.
        JsonNode n = om.readTree(mvc.perform(r).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        assertThat(n.path("msg").asText()).isEmpty();
        return n.path("data");
    }

    /**
     * Request body with one answer input for subquestion Q0 of the given question and dataset.
     */
    static Map<String, Object> antwort(int id, String dataset, String input) {
        return Map.of("idQuestion", id, "dataset", dataset, "sqAntworten", List.of(Map.of("sq", "Q0", "antworten", List.of(Map.of("input", input)))));
    }

    /** leere Frage mit der Id id */
    static QuestionRenderDTO frage(int id) {
        QuestionRenderDTO q = new QuestionRenderDTO();
        q.setId(id);
        return q;
    }

    static void warte(Path p) throws InterruptedException {
        // Polls up to 200 times at 100 ms, about 20 s, then fails if the file still does not
        // exist.
        for (int i = 0; i < 200 && !Files.exists(p); i++) Thread.sleep(100);
        assertThat(p).exists();
    }
}
