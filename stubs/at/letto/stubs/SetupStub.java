// Stand-in for the setup service (schools and service addresses from stubs/data/setup.json).
package at.letto.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in für den Setup-Service: nennt die Schulen mit der Adresse ihres Daten-Services und die Adresse des
 * Plugin-Services, aus stubs/data/setup.json.
 * GET /api/schulen -> Liste {shortname, name, dataUri}; GET /api/pluginuri -> Adresse des Plugin-Services.
 */
class SetupStub extends StubServer.Handler {

    private final JsonNode setup;

    SetupStub(StubServer server, JsonNode setup) {
        super(server, true);
        this.setup = setup;
    }

    @Override
    Object answer(String path, Map<String, String> query, JsonNode body) {
        switch (path) {
            case "/api/schulen": {
                List<JsonNode> l = new ArrayList<>();
                for (JsonNode s : setup.path("schulen")) {
                    ObjectNode o = s.deepCopy();
                    o.put("dataUri", server.uri(s.path("dataUri").asText()));
                    l.add(o);
                }
                return l;
            }
            case "/api/pluginuri":
                return server.uri(setup.path("pluginUri").asText());
            default:
                throw new StubServer.Fehler("err.notFound");
        }
    }
}
