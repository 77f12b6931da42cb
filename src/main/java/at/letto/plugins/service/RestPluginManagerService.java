/*
 * Implements PluginManagerService by posting each call to a plugin service whose base URI comes
 * from the SetupService. Every public method lists its arguments as name/value pairs, call turns
 * them into a JSON body for POST /api/{method} and extracts the typed payload from the DtoAndMsg
 * answer. The REST client is created lazily on first use and then kept, and general type
 * information is cached per type. While no URI is known, call returns null and the list methods
 * return empty vectors.
 */
package at.letto.plugins.service;

import at.letto.globalinterfaces.ImageService;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginConfigDto;
import at.letto.plugins.dto.PluginConfigurationInfoDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginDto;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginRenderDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.restclient.BasePluginConnectionService;
import at.letto.plugins.restclient.PluginConnectionService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.setup.restclient.BaseRestClient;
import at.letto.setup.restclient.SetupService;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.rest.DtoAndMsg;
import com.fasterxml.jackson.databind.JavaType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Leitet jeden Aufruf per REST an den Plugin-Service weiter, dessen Adresse der Setup-Service nennt:
 * POST {pluginUri}/api/{methode} mit den benannten Argumenten als JSON-Objekt, Antwort DtoAndMsg.
 * Ohne erreichbaren Plugin-Service liefern alle Methoden null (bzw. leere Listen): Plugins entfallen dann.
 */
public class RestPluginManagerService implements PluginManagerService {

    /**
     * May be null; then no client is ever built.
     */
    private final SetupService setup;
    /**
     * Volatile so a client set by one thread is seen by others; threads racing on the first call
     * may each build a client, and the later assignment stays.
     */
    private volatile Client client;
    /** allgemeine Infos je Typ, sie ändern sich während der Laufzeit nicht */
    private final Map<String, PluginGeneralInfo> infos = new ConcurrentHashMap<>();

    public RestPluginManagerService(SetupService setup) {
        this.setup = setup;
    }

    /** REST-Client zum Plugin-Service */
    private static class Client extends BaseRestClient {
        Client(String uri) { super(uri, "user", ""); }
        /**
         * Prefixes the method name with /api/, so call("score", ...) posts to {uri}/api/score.
         */
        private <T> DtoAndMsg<T> call(String method, Object body, JavaType data) { return post("/api/" + method, body, data); }
    }

    private Client client() {
        // Retried on every call while no client exists, so a URI that becomes available later is
        // picked up; once set, the client is never replaced.
        if (client == null && setup != null) {
            try {
                String uri = setup.getPluginUri();
                // A null or blank URI leaves client null, and exceptions from the setup lookup are
                // swallowed, so callers get null results instead of errors.
                if (uri != null && !uri.isBlank()) client = new Client(uri);
            } catch (Exception ignored) { }
        }
        return client;
    }

    /** ruft die Methode method mit den Argumenten name1,wert1,name2,wert2,... auf */
    private <T> T call(String method, JavaType data, Object... args) {
        Client c = client();
        if (c == null) return null;
        Map<String, Object> body = new LinkedHashMap<>();
        // Arguments alternate name and value; a trailing name without a value is dropped, and the
        // LinkedHashMap keeps the call order in the JSON, e.g. ("typ","x","nr",3) gives
        // {"typ":"x","nr":3}. Names must be Strings or the cast fails.
        for (int i = 0; i + 1 < args.length; i += 2) body.put((String) args[i], args[i + 1]);
        // Nothing here catches exceptions from post, so they reach the caller.
        DtoAndMsg<T> d = c.call(method, body, data);
        return DtoAndMsg.get(d);
    }

    private <T> T call(String method, Class<T> data, Object... args) {
        // Turns a plain class into the JavaType that the typed call expects.
        return call(method, BaseRestClient.dto(data), args);
    }

    @Override
    public PluginGeneralInfo getPluginGeneralInfo(String typ) {
        // ConcurrentHashMap rejects null keys, so a null type must return before the lookup.
        if (typ == null) return null;
        PluginGeneralInfo info = infos.get(typ);
        if (info == null) {
            info = call("getPluginGeneralInfo", PluginGeneralInfo.class, "typ", typ);
            // Only non-null results are cached, so an unknown type or unreachable service is asked
            // again on the next call.
            if (info != null) infos.put(typ, info);
        }
        return info;
    }

    @Override
    public String getPluginImageDescription(String typ, String name, String config, String imageParams, PluginQuestionDto q) {
        // The imageParams argument is sent under the key "params".
        return call("getPluginImageDescription", String.class, "typ", typ, "name", name, "config", config, "params", imageParams, "q", q);
    }

    @Override
    public ImageBase64Dto getImage(ImageService is, String typ, String name, String config, String params, PluginQuestionDto q) {
        // The local ImageService is ignored; the image always comes from the remote service.
        return getImage(typ, name, config, params, q);
    }

    @Override
    public ImageBase64Dto getImage(String typ, String name, String config, String params, PluginQuestionDto q) {
        return call("getImage", ImageBase64Dto.class, "typ", typ, "name", name, "config", config, "params", params, "q", q);
    }

    @Override
    public CalcErgebnisDto parserPlugin(String typ, String name, String config, VarHashDto vars, CalcParamsDto cp, CalcErgebnisDto[] p) {
        return call("parserPlugin", CalcErgebnisDto.class, "typ", typ, "name", name, "config", config, "vars", vars, "cp", cp, "p", p);
    }

    @Override
    public String parserPluginEinheit(String typ, String name, String config, String[] units) {
        return call("parserPluginEinheit", String.class, "typ", typ, "name", name, "config", config, "units", units);
    }

    @Override
    public String modifyAngabe(String typ, String name, String config, String text, PluginQuestionDto q) {
        return call("modifyAngabe", String.class, "typ", typ, "name", name, "config", config, "text", text, "q", q);
    }

    @Override
    public String modifyAngabeTextkomplett(String typ, String name, String config, String text, PluginQuestionDto q) {
        return call("modifyAngabeTextkomplett", String.class, "typ", typ, "name", name, "config", config, "text", text, "q", q);
    }

    @Override
    public PluginScoreInfoDto score(String typ, String name, String config, PluginDto pluginDto, String antwort, ToleranzDto toleranz,
                                    VarHashDto vars, PluginAnswerDto answer, double grade) {
        // grade is boxed into the map, and null arguments are still put in under their names.
        return call("score", PluginScoreInfoDto.class, "typ", typ, "name", name, "config", config, "pluginDto", pluginDto,
                "antwort", antwort, "toleranz", toleranz, "vars", vars, "answer", answer, "grade", grade);
    }

    @Override
    public String updatePluginstringJavascript(String typ, String name, String config, String pluginDef, String jsResult) {
        return call("updatePluginstringJavascript", String.class, "typ", typ, "name", name, "config", config,
                "pluginDef", pluginDef, "jsResult", jsResult);
    }

    @Override
    public String getAngabe(String typ, String name, String config, String s) {
        // s is sent as "params" here and in getHTML.
        return call("getAngabe", String.class, "typ", typ, "name", name, "config", config, "params", s);
    }

    @Override
    public String getHTML(String typ, String name, String config, String s, PluginQuestionDto q) {
        return call("getHTML", String.class, "typ", typ, "name", name, "config", config, "params", s, "q", q);
    }

    @Override
    public String getMaxima(String typ, String name, String config, String s, PluginQuestionDto q, PluginMaximaCalcModeDto mode) {
        // Here s is the Maxima field and is sent under "maxima".
        return call("getMaxima", String.class, "typ", typ, "name", name, "config", config, "maxima", s, "q", q, "mode", mode);
    }

    @Override
    public List<PluginDatasetDto> generateDatasets(String typ, String name, String config) {
        // Requests a Vector of PluginDatasetDto so the JSON array is read with typed elements;
        // null from an unreachable service becomes an empty list.
        List<PluginDatasetDto> l = call("generateDatasets", BaseRestClient.dto(Vector.class, PluginDatasetDto.class), "typ", typ, "name", name, "config", config);
        return l != null ? l : new Vector<>();
    }

    @Override
    public Vector<String> getVars(String typ, String name, String config) {
        Vector<String> v = call("getVars", BaseRestClient.dto(Vector.class, String.class), "typ", typ, "name", name, "config", config);
        return v != null ? v : new Vector<>();
    }

    @Override
    public Vector<String[]> getImageTemplates(String typ, String name, String config) {
        // Each template is read as a String array.
        Vector<String[]> v = call("getImageTemplates", BaseRestClient.dto(Vector.class, String[].class), "typ", typ, "name", name, "config", config);
        return v != null ? v : new Vector<>();
    }

    @Override
    public PluginDto loadPluginDto(String typ, String name, String config, String params, PluginQuestionDto q, int nr) {
        return call("loadPluginDto", PluginDto.class, "typ", typ, "name", name, "config", config, "params", params, "q", q, "nr", nr);
    }

    @Override
    public PluginRenderDto renderLatex(String typ, String name, String config, PluginDto pluginDto, String answer, String mode) {
        // The answer argument is sent under "antwort", the same key score uses.
        return call("renderLatex", PluginRenderDto.class, "typ", typ, "name", name, "config", config, "pluginDto", pluginDto,
                "antwort", answer, "mode", mode);
    }

    @Override
    public PluginRenderDto renderPluginResult(String typ, String name, String config, boolean tex, PluginDto pluginDto, String antwort,
                                              ToleranzDto toleranz, VarHashDto vars, PluginAnswerDto answer, double grade) {
        // Same keys as score, plus the tex flag.
        return call("renderPluginResult", PluginRenderDto.class, "typ", typ, "name", name, "config", config, "tex", tex,
                "pluginDto", pluginDto, "antwort", antwort, "toleranz", toleranz, "vars", vars, "answer", answer, "grade", grade);
    }

    @Override
    public PluginConfigurationInfoDto configurationInfo(String typ, String name, String config, String configurationID, long timeout) {
        // timeout goes into the request body only; it does not limit this HTTP call.
        return call("configurationInfo", PluginConfigurationInfoDto.class, "typ", typ, "name", name, "config", config,
                "configurationID", configurationID, "timeout", timeout);
    }

    @Override
    public PluginConfigDto setConfigurationData(String typ, String configurationID, String configuration, PluginQuestionDto q) {
        return call("setConfigurationData", PluginConfigDto.class, "typ", typ, "configurationID", configurationID,
                "configuration", configuration, "q", q);
    }

    @Override
    public String getConfiguration(String typ, String configurationID) {
        return call("getConfiguration", String.class, "typ", typ, "configurationID", configurationID);
    }

    @Override
    public PluginConnectionService getPluginConnectionService(String typ) {
        Client c = client();
        // A connection is returned only when a client exists and the service knows the type; the
        // info lookup also fills the cache. The connection is built from the client's URI.
        return c == null || getPluginGeneralInfo(typ) == null ? null : new BasePluginConnectionService(c.getUri());
    }
}
