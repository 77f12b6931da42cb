// Stand-in for the data service of the schools (questions, categories, stored test answers from stubs/data).
package at.letto.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in für den Daten-Service der Schulen: Fragen, Kategorien und gespeicherte Testantworten aus
 * stubs/data/&lt;schule&gt;/ (questions/*.json je eine Frage als QuestionDTO, categories.json, testanswers.json).
 * GET /api/{schule}/question/{id}, /api/{schule}/category/{id}/questions, /api/{schule}/category?path=a/b,
 * /api/{schule}/testdetail/{id}/lastanswer. Was es nicht gibt, ergibt data=null.
 */
class DataStub extends StubServer.Handler {

    private static final Pattern PFAD = Pattern.compile("^/api/(?<school>\\w+)/(?<rest>.*)$");

    DataStub(StubServer server) {
        super(server, true);
    }

    @Override
    Object answer(String path, Map<String, String> query, JsonNode body) throws Exception {
        Matcher m = PFAD.matcher(path);
        if (!m.find() || !new File(server.data.toFile(), m.group("school")).isDirectory()) throw new StubServer.Fehler("err.schoolNotFound");
        String school = m.group("school");
        String[] r = m.group("rest").split("/");
        if (r.length == 2 && r[0].equals("question")) {
            JsonNode q = questions(school).get(Integer.parseInt(r[1]));
            if (q == null) throw new StubServer.Fehler("questionNotFound");
            return q;
        }
        if (r.length == 3 && r[0].equals("category") && r[2].equals("questions")) {
            int id = Integer.parseInt(r[1]);
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonNode q : questions(school).values())
                if (q.path("idCategory").asInt() == id) {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("id", q.path("id").asInt());
                    e.put("name", q.path("name").asText());
                    e.put("questionType", q.path("questionType").asText());
                    e.put("idCategory", id);
                    l.add(e);
                }
            return l;
        }
        if (r.length == 1 && r[0].equals("category")) {
            // Pfad Name für Name von der Wurzel (parentId 0) aus verfolgen
            JsonNode cat = null;
            for (String name : query.getOrDefault("path", "").split("/")) {
                if (name.isBlank()) continue;
                int parent = cat == null ? 0 : cat.path("id").asInt();
                cat = null;
                for (JsonNode c : server.read(school + "/categories.json"))
                    if (c.path("parentId").asInt() == parent && c.path("name").asText().equals(name)) cat = c;
                if (cat == null) break;
            }
            if (cat == null) throw new StubServer.Fehler("err.categoryNotFound");
            return cat;
        }
        if (r.length == 3 && r[0].equals("testdetail") && r[2].equals("lastanswer")) {
            // die Antwort mit dem spätesten Zeitstempel (ISO-Text) des Testdetails
            JsonNode last = null;
            for (JsonNode a : server.read(school + "/testanswers.json"))
                if (a.path("idDetail").asText().equals(r[1])
                        && (last == null || a.path("timestamp").asText().compareTo(last.path("timestamp").asText()) > 0)) last = a;
            if (last == null) throw new StubServer.Fehler("err.testAnswerNotFound");
            return last;
        }
        throw new StubServer.Fehler("err.notFound");
    }

    /** @return alle Fragen der Schule nach Id */
    private Map<Integer, JsonNode> questions(String school) throws Exception {
        Map<Integer, JsonNode> qs = new LinkedHashMap<>();
        File[] files = new File(server.data.toFile(), school + "/questions").listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                JsonNode q = StubServer.JSON.readTree(f);
                qs.put(q.path("id").asInt(), q);
            }
        }
        return qs;
    }
}
