/*
 * Runs the service with preRender on and a temporary storage folder, uploads the example category
 * through cat_upload and waits for the background timer to write 40 .qi and .ds files per
 * question. It then checks that each question is computed once and that later loads come from the
 * cache. It also checks that a failing question does not stop the rest and that QuestionFileCache
 * lists the unmarked ids of a school. A last test checks that cache loads leave no files open. All
 * tests share one context and one temp folder, and @DirtiesContext discards the context
 * afterwards.
 */
package at.letto.questionservice.controller;

import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.VarhashMode;
import at.letto.questionservice.service.QuestionCacheService;
import at.letto.questionservice.service.cache.QuestionFileCache;
import at.letto.tools.ENCRYPT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.management.UnixOperatingSystemMXBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Mit letto.question.preRender=true rechnet der Hintergrund-Timer die 40 Datensätze einer gespeicherten Frage vor. */
@SpringBootTest(properties = "letto.question.preRender=true")
@AutoConfigureMockMvc
@DirtiesContext
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PreRenderTest extends JobsTestBasis {

    static Path tmp;

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry r) throws Exception {
        tmp = Files.createTempDirectory("prerender");
        // No StubServer here, only storage and log folders.
        eigenschaften(r, tmp, null);
    }

    @AfterAll
    void aufraeumen() {
        FileSystemUtils.deleteRecursively(tmp.toFile());
    }

    @Test
    void datensaetzeImHintergrund() throws Exception {
        // die Frage 11 der Beispielkategorie und 19 Kopien (Fragen 30-48), zweimal importiert: jeder Import läuft in
        // einem eigenen Thread, beide speichern Fragen in derselben Millisekunde
        ObjectNode cat = (ObjectNode) om.readTree(new ClassPathResource("export/Elektro.json").getInputStream());
        // Keeps only the first question by removing index 2 before 1, so the indexes don't shift.
        // It then adds 19 copies with ids 30 to 48 and their own names.
        ArrayNode fragen = cat.withArray("questions");
        fragen.remove(2);
        fragen.remove(1);
        for (int id = 30; id < 49; id++) fragen.add(((ObjectNode) fragen.get(0).deepCopy()).put("id", id).put("name", "Ohm" + id));
        // Uploads the same category twice; each upload answers with a redirect.
        for (int n = 0; n < 2; n++)
            mvc.perform(multipart("/question/open/cat_upload").file(new MockMultipartFile("file", "Elektro.json", "application/json", om.writeValueAsBytes(cat))))
                    .andExpect(status().is3xxRedirection());
        for (JsonNode f : fragen) {
            Path d = tmp.resolve("pathQuestions/question/" + f.get("id").asInt());
            // Polls each question folder up to 600 × 100 ms, about 60 s, until 40 .qi files exist.
            // Exactly 40 afterwards means the double import added no extra files.
            for (int i = 0; i < 600 && anzahl(d, ".qi") < 40; i++) Thread.sleep(100);
            assertThat(anzahl(d, ".qi")).as(d.toString()).isEqualTo(40);
        }
        Path dir = tmp.resolve("pathQuestions/question/11");
        assertThat(anzahl(dir, ".ds")).isEqualTo(40);
        // jede Frage wird nur einmal vorberechnet: ein weiterer Timer-Lauf (alle 5 s) schreibt die Datensätze nicht neu
        long geschrieben = Files.getLastModifiedTime(dir.resolve("0_11.ds")).toMillis();
        Thread.sleep(6000);
        assertThat(Files.getLastModifiedTime(dir.resolve("0_11.ds")).toMillis()).isEqualTo(geschrieben);
        // spätere Aufrufe kommen aus dem Cache: ein geänderter Fragetext wirkt sich nicht aus
        Path q = dir.resolve("question.json");
        // Edits the stored question.json on disk. Dataset 7 must still show the old text, so it is
        // served from the precomputed files, and the count stays at 40.
        Files.writeString(q, Files.readString(q).replace("Strom I", "Strom X"));
        String html = mvc.perform(get("/question/open/loadQuestion?idQuestion=11&dsNr=7")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(html).contains("Strom I").doesNotContain("Strom X");
        assertThat(anzahl(dir, ".qi")).isEqualTo(40);
    }

    /**
     * Used to store a question directly, without the upload.
     */
    @Autowired QuestionCacheService cacheService;

    @Test
    void fehlerhafteFrageHaeltDasVorberechnenNichtAuf() throws Exception {
        // Frage 60 ohne Fragetyp scheitert beim Rechnen; die danach hochgeladene Frage 61 wird trotzdem vorberechnet
        cacheService.addQuestionToStorage(frage(60), null);
        // Question 60 holds only an id, so computing it fails; question 61 is uploaded after it.
        ObjectNode cat = (ObjectNode) om.readTree(new ClassPathResource("export/Elektro.json").getInputStream());
        ArrayNode fragen = cat.withArray("questions");
        fragen.remove(2);
        fragen.remove(1);
        ((ObjectNode) fragen.get(0)).put("id", 61);
        mvc.perform(multipart("/question/open/cat_upload").file(new MockMultipartFile("file", "Elektro.json", "application/json", om.writeValueAsBytes(cat))))
                .andExpect(status().is3xxRedirection());
        Path d = tmp.resolve("pathQuestions/question/61");
        for (int i = 0; i < 600 && anzahl(d, ".qi") < 40; i++) Thread.sleep(100);
        assertThat(anzahl(d, ".qi")).isEqualTo(40);
    }

    @Test
    void nichtMarkierteFragenEinerSchule() {
        // Schule s1 statt der Basisadresse; Frage 1234 liegt unter der markierten Frage 123 (s1/123/4)
        QuestionFileCache c = new QuestionFileCache(tmp.resolve("ablage").toString(), "question");
        // Question 123 is stored for school s1 and not yet marked.
        c.cacheQuestionRenderDto(frage(123), "s1", true);
        assertThat(c.loadNotMarkedQuestionIds("s1")).containsExactly(123);
        c.cacheQuestionRenderDto(frage(1234), "s1", true);
        // Marking 123 must not hide 1234, whose folder lies below 123's, so only 1234 remains.
        c.markQuestionCalculated("s1", 123);
        assertThat(c.loadNotMarkedQuestionIds("s1")).containsExactly(1234);
    }

    @Test
    void ablageSchliesstGeleseneDateien() throws Exception {
        // je 100 Mal Frage, Frage-Info, Datensatz und Variablen laden lässt keine Dateien offen
        QuestionFileCache c = new QuestionFileCache(tmp.resolve("ablage").toString(), "question");
        // Stores question 77 and dataset 0 for the base school (empty string). Empty JSON files
        // for the info and variable caches are written next to them, named by the md5 of the id.
        c.cacheQuestionRenderDto(frage(77), "", true);
        c.cacheDataset(77, 0, "R=100", "");
        String ordner = c.getQuestionFolder("", 77), key = ENCRYPT.md5("" + 77);
        for (String endung : new String[]{".qi", "_vars.var", "_cvars.var"}) Files.writeString(Path.of(ordner + key + endung), "{}");
        // Each loader runs 100 times. Fewer than 50 new open descriptors means the loads close
        // their files.
        for (Runnable laden : List.<Runnable>of(() -> c.loadQuestionRenderDto(77, ""), () -> c.loadQuestionInfoFromCache("", 77, ""),
                () -> c.loadDataset(77, 0, ""), () -> c.loadVarsFromCache("", 77, ""), () -> c.loadVarhashDtoFromCache("", 77, "", VarhashMode.cvars))) {
            long vorher = offeneDateien();
            for (int i = 0; i < 100; i++) laden.run();
            assertThat(offeneDateien()).isLessThan(vorher + 50);
        }
    }

    static long offeneDateien() {
        // Needs a JVM with com.sun.management.UnixOperatingSystemMXBean; the cast fails on
        // platforms without it, such as Windows.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    static long anzahl(Path dir, String endung) throws Exception {
        // A missing folder counts as zero, so the polling loops can start before the timer creates
        // it.
        if (!Files.isDirectory(dir)) return 0;
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(endung)).count(); }
    }
}
