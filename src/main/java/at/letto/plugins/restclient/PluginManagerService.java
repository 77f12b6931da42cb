/*
 * Contract for every plugin operation of a question: each call identifies the plugin by type, name
 * and configuration and passes question data as DTOs, so an implementation can forward calls to a
 * remote service. Results come back as DTOs or strings, and getPluginConnectionService links a
 * type to the connection that computes it.
 */
package at.letto.plugins.restclient;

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
import at.letto.tools.dto.ImageBase64Dto;

import java.util.List;
import java.util.Vector;

/**
 * Zugriff auf die Plugins einer Frage. Jede Methode bekommt Typ, Name und Konfiguration
 * des Plugins (wie im Tag [PI name typ "config"]) und wirft nur ungeprüfte Exceptions.
 */
public interface PluginManagerService {

    /** @return allgemeine Informationen zum Plugin-Typ, null wenn der Typ unbekannt ist */
    PluginGeneralInfo getPluginGeneralInfo(String typ);

    String getPluginImageDescription(String typ, String name, String config, String imageParams, PluginQuestionDto q);

    /** Bild des Plugins; das ImageService ist das lokale Bildverzeichnis des Aufrufers */
    ImageBase64Dto getImage(ImageService is, String typ, String name, String config, String params, PluginQuestionDto q);

    /**
     * Same as the overload above without a local ImageService; RestPluginManagerService routes
     * that overload here.
     */
    ImageBase64Dto getImage(String typ, String name, String config, String params, PluginQuestionDto q);

    /**
     * Computes one CalcErgebnisDto inside a calculation from the variables, the calculation
     * parameters and the values in p.
     */
    CalcErgebnisDto parserPlugin(String typ, String name, String config, VarHashDto vars, CalcParamsDto cp, CalcErgebnisDto[] p);

    String parserPluginEinheit(String typ, String name, String config, String[] units);

    String modifyAngabe(String typ, String name, String config, String text, PluginQuestionDto q);

    String modifyAngabeTextkomplett(String typ, String name, String config, String text, PluginQuestionDto q);

    /**
     * Receives both the raw answer string and the structured PluginAnswerDto plus the grade, and
     * reports points, status and feedback in PluginScoreInfoDto.
     */
    PluginScoreInfoDto score(String typ, String name, String config, PluginDto pluginDto, String antwort, ToleranzDto toleranz,
                             VarHashDto vars, PluginAnswerDto answer, double grade);

    String updatePluginstringJavascript(String typ, String name, String config, String pluginDef, String jsResult);

    String getAngabe(String typ, String name, String config, String s);

    String getHTML(String typ, String name, String config, String s, PluginQuestionDto q);

    String getMaxima(String typ, String name, String config, String s, PluginQuestionDto q, PluginMaximaCalcModeDto mode);

    /**
     * The list methods return empty collections in the REST implementation when the plugin service
     * cannot be reached.
     */
    List<PluginDatasetDto> generateDatasets(String typ, String name, String config);

    Vector<String> getVars(String typ, String name, String config);

    Vector<String[]> getImageTemplates(String typ, String name, String config);

    /**
     * nr is the plugin's number in the question, the same value PluginDto uses for its DOM id
     * prefix.
     */
    PluginDto loadPluginDto(String typ, String name, String config, String params, PluginQuestionDto q, int nr);

    PluginRenderDto renderLatex(String typ, String name, String config, PluginDto pluginDto, String answer, String mode);

    PluginRenderDto renderPluginResult(String typ, String name, String config, boolean tex, PluginDto pluginDto, String antwort,
                                       ToleranzDto toleranz, VarHashDto vars, PluginAnswerDto answer, double grade);

    /**
     * In the REST implementation timeout is only sent as a body value.
     */
    PluginConfigurationInfoDto configurationInfo(String typ, String name, String config, String configurationID, long timeout);

    /**
     * The configuration calls are keyed by typ and configurationID only, without name or config.
     */
    PluginConfigDto setConfigurationData(String typ, String configurationID, String configuration, PluginQuestionDto q);

    String getConfiguration(String typ, String configurationID);

    /** @return die Verbindung zum Service, der den Typ rechnet, null wenn keiner bekannt ist */
    PluginConnectionService getPluginConnectionService(String typ);
}
