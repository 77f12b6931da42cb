/*
 * Contract that each question plugin implements. The image and plugin-data methods receive the
 * question and an ImageService for reading or storing images. The text methods rework question
 * text, HTML or the Maxima field for the given question. score grades an answer using a tolerance,
 * the question's variables and a grade passed in by the caller.
 */
package at.letto.globalinterfaces;

import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginRenderDto;
import at.letto.plugins.enums.InputElement;
import at.letto.tools.dto.FileDTO;

/** Ein Plugin einer Frage (Bild, HTML, Javascript, Bewertung) */
public interface LettoPlugin {
    String getTyp();
    String getName();
    String getConfig();
    boolean isAllowJson();
    boolean isJavaScript();
    FileDTO getImage(String params, LettoQuestion q, ImageService imageService);
    String modifyAngabe(String text, LettoQuestion q);
    ScoreInfoDto score(PluginDto pluginDto, String antwort, CalcToleranz toleranz, LettoVarHash varsQuestion, PluginAnswerDto pluginAnswerDto, double grade);
    String getHTML(String s, LettoQuestion q);
    PluginDto loadPluginDto(String params, LettoQuestion q, ImageService imageService, int nr);
    PluginRenderDto renderLatex(PluginDto pluginDto, String answer, String mode);
    String getInitPluginJS();
    InputElement getInputElement();
    /** @return das um den Maxima-Code des Plugins erweiterte Maxima-Feld */
    String getMaxima(String s, LettoQuestion q, PluginMaximaCalcModeDto mode);
}
