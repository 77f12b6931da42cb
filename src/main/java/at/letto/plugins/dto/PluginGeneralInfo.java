package at.letto.plugins.dto;

import at.letto.tools.JavascriptLibrary;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** allgemeine Informationen eines Plugin-Typs */
@Getter @Setter @NoArgsConstructor
public class PluginGeneralInfo {
    private String typ = "";
    private String version = "";
    private String help = "";
    private String wikiHelp = "";
    /** true: das Plugin verarbeitet Ergebnisse als JSON */
    private boolean math;
    private boolean javaScript;
    private String initPluginJS = "";
    /** Name einer Konstanten von InputElement */
    private String inputElement = "TextField";
    private List<JavascriptLibrary> javascriptLibraries = new ArrayList<>();
    private List<JavascriptLibrary> javascriptLibrariesLocal = new ArrayList<>();
}
