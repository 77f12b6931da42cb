/*
 * Represents one plugin declared in a question by its type, name and configuration string. Almost
 * every operation is forwarded to the PluginManagerService taken from MicroServiceConfiguration,
 * always with those three values so the manager can route the call. Capability flags, help,
 * version, JavaScript settings and the input element come from the general info the manager
 * reports for the type, and this class requests it again on each call. The static loadPlugins
 * turns a question's plugin definition string into an ordered map of instances keyed by plugin
 * name. Error handling differs per method: some return null or an empty string, others let
 * exceptions propagate.
 */
package at.letto.questionservice.service.plugins;

import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.globalinterfaces.LettoVarHash;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.plugins.PluginInfo;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginConfigDto;
import at.letto.plugins.dto.PluginConfigurationInfoDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginDto;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginRenderDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.enums.InputElement;
import at.letto.plugins.interfaces.PluginService;
import at.letto.plugins.restclient.BasePluginConnectionService;
import at.letto.plugins.restclient.PluginConnectionService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.dto.ImageBase64Dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * In dieser Klasse wird definiert, mit welchem Inputelement das Ergebnis bei diesem
 * Plugin angegeben wird. Zusätzlich kann für dieses Plugin ein eigener Konfigurationsdialog
 * festgelegt werden.
 */
@Data
@NoArgsConstructor
public class QuestionPluginService implements LettoPlugin {

	/**
	 * Page resource and handler name of the configuration dialog. The constructor sets them for
	 * CodeCheck and Plot types and the default-config setters can change them; otherwise they stay
	 * null.
	 */
	private String jsfRessourceConfigDialog;
	private String handlerNameConfigDialog;

	/**
	 * When true, the dialog fields take the generic confPlugin values.
	 */
	private boolean defaultPluginConfig=false;

	private String typ;
	private String name;
	private String config;

	private PluginManagerService pm;

	private String initScripts = "";

	private String tempConfig;
	private String tempTyp;

	public QuestionPluginService(MicroServiceConfiguration microServiceConfiguration, String typ, String name, String config){
		// SourceCode is stored as CodeCheck, so both names map to one plugin type. typ must not be
		// null, because equals is called on it.
		if(typ.equals("SourceCode"))
			typ = "CodeCheck";
		this.typ = typ;
		this.name = name;
		this.config = config;
		this.pm = microServiceConfiguration.getPluginManagerService();
		// config Dialog std Ressource:
		switch (typ) {
			case "CodeCheck":
			case "SourceCode":
				this.jsfRessourceConfigDialog = "codecheck/confCode.xhtml";
				this.handlerNameConfigDialog = "confCode";
				break;
			case "Plot":
				this.jsfRessourceConfigDialog = "confPlugin.xhtml";
				this.handlerNameConfigDialog = "confPlugin";
				break;
		}

	}

	@JsonIgnore
	public PluginGeneralInfo getPluginGeneralInfo(){
		return pm.getPluginGeneralInfo(this.typ);
	}

	public void setDefaultPluginConfig(boolean defConfig) {
		defaultPluginConfig = defConfig;
		// Switching on installs the generic dialog. Switching off keeps whatever dialog values
		// were already set.
		if(defConfig) {
			setJsfRessourceConfigDialog();
			setHandlerNameConfigDialog();
		}
	}

	@JsonIgnore
	public String getWikiHelp() {
		return this.getPluginGeneralInfo().getWikiHelp();
	}

	@JsonIgnore
	@Override
	public boolean isAllowJson() {
		// JSON support follows the math flag of the plugin's general info.
		return this.getPluginGeneralInfo().isMath();
	}

	@JsonIgnore
	@Override
	public boolean isJavaScript() {
		return this.getPluginGeneralInfo().isJavaScript();
	}

	@JsonIgnore
	public String getPluginType(){
		// Yields the Java class text, for example "class
		// at.letto.questionservice.service.plugins.QuestionPluginService", which is the same for
		// every instance whatever its typ.
		return this.getClass().toString();
	}

	@JsonIgnore
	public String getTag(){
		// For name p1, typ Plot and config x this gives [PI p1 Plot "x"].
		return "[PI "+name+" "+typ+" \""+config+"\"]";
	}

	@JsonIgnore
	public String getPluginVersion() {
		return this.pm.getPluginGeneralInfo(this.typ).getVersion();
	}

	public String getPluginImageDescription(String imageParams, LettoQuestion q) {
		return pm.getPluginImageDescription(typ,name,config,imageParams,q.toPluginQuestionDto());
	}

	@Override
	public FileDTO getImage(String params, LettoQuestion q, ImageService imageService) {
		try {
			ImageBase64Dto imageBase64Dto = pm.getImage(imageService, typ, name, config, params, q.toPluginQuestionDto());
			FileDTO fileDTO = new FileDTO(imageBase64Dto);

			// The image is written only when no file of that name exists yet, so repeated requests
			// reuse the stored file. Any exception, including a failed save, makes the method
			// return null.
			if (!imageService.existImage(fileDTO.getFilename())){
				imageService.saveImage(imageBase64Dto.getBase64Image(), fileDTO.getFilename());
			}
			return fileDTO;
		}catch (Exception e){
			return null;
		}
	}


	public BufferedImage getAWTImage(String params, LettoQuestion q, PluginImageResultDto pluginImageResultDto) {
		try {
			// Fetches the image without an ImageService and decodes its Base64 content in memory.
			// Nothing is stored, and errors yield null.
			ImageBase64Dto imageBase64Dto = pm.getImage(typ,name,config,params,q.toPluginQuestionDto());
			return ImageService.base64StringToImg(imageBase64Dto.getBase64Image());
		}catch (Exception e){
			return null;
		}
	}
	@JsonIgnore
	public String getHelp(){
		try {
			// Returns an empty string instead of propagating when the manager call or its info
			// fails.
			return pm.getPluginGeneralInfo(typ).getHelp();
		}catch (Exception e) {
			return "";
		}
	}

	public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {
		try {
			// The math flag decides whether arguments and variables are sent with JSON data.
			// Arguments are converted in order, so the DTO array matches p index for index. Any
			// exception, such as from a null argument, makes the method return null.
			boolean allowJson = pm.getPluginGeneralInfo(this.typ).isMath();
			CalcErgebnisDto[] pArray = new CalcErgebnisDto[p.length];
			for(int i=0; i<p.length; i++){
				pArray[i] = p[i].toCalcErgebnisDto(allowJson);
			}
			CalcErgebnisDto retDto = pm.parserPlugin(this.typ, this.name, this.config, vars.toVarHashDto(allowJson), cp.toCalcParamsDto(), pArray);
			return CalcErgebnis.parse(retDto);
		}catch (Exception e) {
			return null;
		}
	}

	public RechenEinheit parserPluginEinheit(RechenEinheit... p) {
		try {
			String[] pArray = new String[p.length];
			for(int i=0; i<p.length; i++){
				pArray[i] = p[i].toString();
			}
			// Units are sent in their string form, and the reply is parsed back into a numeric
			// unit. On error the result is null.
			String s = pm.parserPluginEinheit(this.typ, this.name, this.config, pArray);
			return new RechenEinheitNumeric(Einheit.parseEinheit(s));
		}catch (Exception e) {
			return null;
		}
	}


	@Override
	public String modifyAngabe(String text, LettoQuestion q) {
		return pm.modifyAngabe(this.typ, this.name, this.config,text, q.toPluginQuestionDto());
	}

	public String modifyAngabeTextkomplett(String text, LettoQuestion q) {
		return pm.modifyAngabeTextkomplett(this.typ, this.name, this.config, text, q.toPluginQuestionDto());
	}

	@Override
	public ScoreInfoDto score(PluginDto pluginDto, String antwort, CalcToleranz toleranz, LettoVarHash varsQuestion, PluginAnswerDto pluginAnswerDto, double grade){
		// Unlike parserPlugin, this method does not catch errors from the manager or from the
		// conversions.
		boolean allowJson = pm.getPluginGeneralInfo(this.typ).isMath();
		PluginScoreInfoDto dto = pm.score(typ, name, config, pluginDto, antwort, toleranz.toDto(), varsQuestion.getVars().toVarHashDto(allowJson), pluginAnswerDto, grade);
		return new ScoreInfoDto(dto);
	}

	public String updatePluginstringJavascript(String pluginDef, String jsResult) {
		return pm.updatePluginstringJavascript(this.typ, this.name, this.config, pluginDef, jsResult);
	}

	public String getAngabe(String s) {
		return pm.getAngabe(this.typ, this.name, this.config, s);
	}

	@Override
	public String getHTML(String s, LettoQuestion lettoQuestion) {
		return pm.getHTML(this.typ, this.name, this.config, s, lettoQuestion.toPluginQuestionDto());
	}

	public String getMaxima(String s, LettoQuestion lettoQuestion, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
		return pm.getMaxima(this.typ, this.name, this.config, s, lettoQuestion.toPluginQuestionDto(), pluginMaximaCalcMode);
	}

	public void generateDatasets(LettoQuestion lettoQuestion) {
		// Each dataset the plugin reports is registered on the question with its name, range, unit
		// and template flag, in list order.
		List<PluginDatasetDto> datasetList = pm.generateDatasets(this.typ, this.name, this.config);
		for(PluginDatasetDto ds : datasetList){
			lettoQuestion.addDataset(ds.getName(), ds.getBereich(), ds.getEinheit(), ds.isUseTemplate());
		}
	}

	@JsonIgnore
	public Vector<String> getVars() {
		return pm.getVars(this.typ, this.name, this.config);
	}

	@JsonIgnore
	public Vector<String[]> getImageTemplates() {
		return pm.getImageTemplates(this.typ, this.name, this.config);
	}

	public List<JavascriptLibrary> javascriptLibraries(){
		return this.pm.getPluginGeneralInfo(this.typ).getJavascriptLibraries();
	}
	public List<JavascriptLibrary> javascriptLibrariesLocal(){
		return this.pm.getPluginGeneralInfo(this.typ).getJavascriptLibrariesLocal();
	}

	@Override
	public PluginDto loadPluginDto(String params, LettoQuestion lettoQuestion, ImageService imageService, int nr) {
		return pm.loadPluginDto(this.typ, this.name, this.config, params, lettoQuestion.toPluginQuestionDto(), nr);
	}

	@Override
	public PluginRenderDto renderLatex(PluginDto pluginDto, String answer, String mode) {
		return pm.renderLatex(this.typ, this.name, this.config, pluginDto, answer, mode);
	}

	@JsonIgnore
	@Override
	public String getInitPluginJS() {
		return pm.getPluginGeneralInfo(this.typ).getInitPluginJS();
	}

	public PluginRenderDto renderPluginResult(boolean tex, PluginDto pluginDto,
											  String antwort, ToleranzDto toleranz,
											  VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) {
		return pm.renderPluginResult(this.typ, this.name, this.config, tex, pluginDto, antwort, toleranz, varsQuestion, answerDto, grade);
	}

	public PluginConfigurationInfoDto configurationInfo(String configurationID, long timeout) {
		return pm.configurationInfo(this.typ, this.name, this.config, configurationID, timeout);
	}

	public PluginConfigDto setConfigurationData(String configurationID, String configuration, PluginQuestionDto questionDto) {
		return pm.setConfigurationData(this.typ, configurationID, configuration, questionDto);
	}

	public String getConfiguration(String configurationID) {
		return pm.getConfiguration(this.typ, configurationID);
	}

	@JsonIgnore
	@Override
	public InputElement getInputElement() {
		// The manager reports the input element as a name. valueOf throws IllegalArgumentException
		// if that name matches no InputElement constant.
		return InputElement.valueOf(pm.getPluginGeneralInfo(this.typ).getInputElement());
	}

	public void setJsfRessourceConfigDialog() {
		// Without default configuration, both no-argument setters clear the dialog fields to empty
		// strings rather than restoring the type-specific values from the constructor.
		jsfRessourceConfigDialog = defaultPluginConfig ? "confPlugin.xhtml":"";
	}

	public void setHandlerNameConfigDialog() {
		handlerNameConfigDialog = defaultPluginConfig ? "confPlugin":"";
	}

	@JsonIgnore
	public PluginHandlerConfig getPluginHandlerConfig() {
		return null;
	}

	@JsonIgnore
	public PluginService getPluginService() {
		PluginConnectionService pc = pm.getPluginConnectionService(typ);
		// Only a BasePluginConnectionService can create a PluginService here. Any other connection
		// service results in null.
		if(pc instanceof BasePluginConnectionService bpc) {
            return bpc.createPluginService(typ, name, config);
        }
		return null;
	}

	/**
	 * A null definition gives an empty map. Entries keep the order of the definition string.
	 */
	public static LinkedHashMap<String, LettoPlugin> loadPlugins(MicroServiceConfiguration msc, String piDef) {
		LinkedHashMap<String, LettoPlugin> pluginHash = new LinkedHashMap<>();
		if(piDef==null)
			return pluginHash;
		// The split removes a closing quote and bracket and the opening bracket of the next entry,
		// so each piece except the last gets "] appended and each piece except the first gets [
		// prepended. For example, [PI a Plot "x"],[PI b Plot "y"] becomes [PI a Plot "x"] and [PI
		// b Plot "y"].
		String[] piDefs = piDef.split("\"(?:\\]\\s*,\\s*\\[|>\\s*,\\s*<)");
		for(int i=0; i<piDefs.length; i++){
			String pd = piDefs[i];
			if(i<piDefs.length-1){
				pd = pd + "\"]";
			}
			if(i>0){
				pd = "[" + pd;
			}
			// Entries written in angle brackets are rewritten to square brackets. With <PI a Plot
			// "x">,<PI b Plot "y">, the first piece becomes <PI a Plot "x"] and then [PI a Plot
			// "x"], and the second becomes [PI b Plot "y"].
			if(pd.startsWith("<"))
				pd = "[" + pd.substring(1);
			if(pd.endsWith(">"))
				pd = pd.substring(0,pd.length()-1) + "]";
			Matcher m = PluginInfo.pluginPatternPI.matcher(pd);
            // A piece that the pattern does not match is skipped. The named groups obj, name and
            // par supply the type, name and configuration.
            if (m.find()) {
				try {
					QuestionPluginService pluginClass = new QuestionPluginService(msc, m.group("obj"), m.group("name"), m.group("par"));
					// A plugin is kept only when the manager reports general info for its type.
					if (pluginClass.getPluginGeneralInfo() != null) {
						// A repeated name replaces the earlier instance but keeps that entry's
						// first position in the LinkedHashMap.
						pluginHash.put(m.group("name"), pluginClass);
					}
				} catch (RuntimeException e) {
					// A RuntimeException, for example from a null type group, is printed and only
					// that entry is dropped.
					e.printStackTrace();
				}
            }
		}
		return pluginHash;
	}

}
