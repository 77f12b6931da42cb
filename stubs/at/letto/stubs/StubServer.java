// Stand-in server for the four other services (data, setup, login, plugin), for development and tests only.
package at.letto.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in für die vier anderen Services (Daten-, Setup-, Login- und Plugin-Service), nur für Entwicklung und Tests.
 * Startet sie auf localhost (JDK-HttpServer, Jackson):
 * Setup- und Login-Service unter letto.setup.uri / letto.login.uri aus application.properties,
 * Daten- und Plugin-Service unter den Adressen, die stubs/data/setup.json nennt.
 * Einstellungen: -Dletto.stub.settings=Pfad der application.properties (Standard src/main/resources/application.properties),
 * -Dletto.stub.data=Datenordner (Standard stubs/data).
 * Jede Antwort ist die Hülle {"data":..., "msg":""}; Fehler: data=null und msg = Meldungsschlüssel.
 */
public class StubServer {

    static final ObjectMapper JSON = new ObjectMapper();

    final Properties settings;
    final Path data;
    private final boolean freePorts;
    /** konfigurierter Port -> tatsächlicher Server */
    private final Map<Integer, HttpServer> servers = new LinkedHashMap<>();

    /**
     * @param settings  Inhalt der application.properties
     * @param data      Ordner der Datendateien
     * @param freePorts true: jeder Service bekommt einen freien Port (Tests), {@link #uri} nennt die echte Adresse
     */
    public StubServer(Properties settings, Path data, boolean freePorts) {
        this.settings = settings;
        this.data = data;
        this.freePorts = freePorts;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("letto.stub.settings", "src/main/resources/application.properties")))) {
            p.load(in);
        }
        StubServer s = new StubServer(p, Path.of(System.getProperty("letto.stub.data", "stubs/data")), false);
        s.start();
        System.out.println("Stand-ins gestartet: " + s.services);
        Thread.currentThread().join();
    }

    /** Adressen der gestarteten Services */
    final List<String> services = new ArrayList<>();

    public void start() throws IOException {
        JsonNode setup = read("setup.json");
        serve(settings.getProperty("letto.setup.uri"), new SetupStub(this, setup));
        serve(settings.getProperty("letto.login.uri"), new LoginStub(this));
        serve(setup.path("pluginUri").asText(), new PluginStub(this));
        for (JsonNode s : setup.path("schulen")) {
            String d = s.path("dataUri").asText();
            if (!services.contains(d)) serve(d, new DataStub(this));
        }
        servers.values().forEach(HttpServer::start);
    }

    public void stop() {
        servers.values().forEach(s -> s.stop(0));
    }

    private void serve(String uri, Handler h) throws IOException {
        URI u = URI.create(uri);
        HttpServer srv = servers.get(u.getPort());
        if (srv == null) {
            srv = HttpServer.create(new InetSocketAddress("localhost", freePorts ? 0 : u.getPort()), 0);
            servers.put(u.getPort(), srv);
        }
        srv.createContext(u.getPath(), h);
        services.add(uri);
    }

    /** @return die Adresse uri mit dem tatsächlichen Port des Stand-ins */
    public String uri(String uri) {
        URI u = URI.create(uri);
        HttpServer srv = servers.get(u.getPort());
        return srv == null ? uri : uri.replaceFirst(":" + u.getPort() + "(?=/|$)", ":" + srv.getAddress().getPort());
    }

    JsonNode read(String file) throws IOException {
        return JSON.readTree(data.resolve(file).toFile());
    }

    /** Fehler mit Meldungsschlüssel: data=null, msg=key */
    static class Fehler extends RuntimeException {
        Fehler(String key) { super(key); }
    }

    /** Basis der Stand-ins: Anmeldung prüfen, Anfrage lesen, Antwort in die Hülle packen */
    abstract static class Handler implements HttpHandler {
        final StubServer server;
        /** Passwort des Benutzers "user" bei HTTP-Basic (letto.user.user.password) oder null, wenn nicht geprüft wird (auth=false) */
        final String password;

        Handler(StubServer server, boolean auth) {
            this.server = server;
            this.password = auth ? server.settings.getProperty("letto.user.user.password", "") : null;
        }

        /**
         * @param path  Pfad nach der Basisadresse des Services, z.B. "/api/schulen"
         * @param query Parameter der URI
         * @param body  JSON-Inhalt (leeres Objekt bei GET)
         * @return die Daten der Antwort
         */
        abstract Object answer(String path, Map<String, String> query, JsonNode body) throws Exception;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Map<String, Object> res = new LinkedHashMap<>();
            int status = 200;
            try {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String soll = "Basic " + Base64.getEncoder().encodeToString(("user:" + password).getBytes(StandardCharsets.UTF_8));
                if (password != null && !soll.equals(auth)) {
                    status = 401;
                    throw new Fehler("err.unauthorized");
                }
                byte[] in = ex.getRequestBody().readAllBytes();
                JsonNode body = in.length == 0 ? JSON.createObjectNode() : JSON.readTree(in);
                Map<String, String> query = new LinkedHashMap<>();
                String q = ex.getRequestURI().getRawQuery();
                if (q != null) for (String kv : q.split("&")) {
                    String[] p = kv.split("=", 2);
                    query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
                String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
                res.put("data", answer(path, query, body));
                res.put("msg", "");
            } catch (Fehler e) {
                res.put("data", null);
                res.put("msg", e.getMessage());
            } catch (Exception e) {
                status = 500;
                res.put("data", null);
                res.put("msg", e.toString());
            }
            byte[] out = JSON.writeValueAsBytes(res);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }
}
