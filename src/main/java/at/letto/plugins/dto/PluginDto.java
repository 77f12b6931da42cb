package at.letto.plugins.dto;

import at.letto.tools.JSON;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Daten eines Plugins für den Browser (JavaScript-Plugins): Parameter, Konfiguration, Daten */
@Getter @Setter @NoArgsConstructor
public class PluginDto {
    /** Typ des Plugins */
    private String typ = "";
    /** Name des Plugins in der Frage */
    private String name = "";
    /** Nummer des Plugins in der Frage (Teil der DOM-Id) */
    private int nr;
    /** Parameter des Plugin-Aufrufs */
    private String params = "";
    /** Konfiguration des Plugins */
    private String config = "";
    /** true: Plugin ist Teil der Angabe (plugin in grafic) */
    private boolean pig;
    /** true: Plugin zeigt ein Ergebnis an */
    private boolean result;
    /** Daten für das Plugin im Browser */
    private String jsonData = "";

    /** Präfix der DOM-Ids des Plugins im Browser (wird mit dem JSON an das Init-Script übergeben) */
    private String tagName = "";

    /** Präfix der DOM-Ids; ist keines gesetzt, wird es aus Name und Nummer gebildet */
    public String getTagName() {
        if (tagName == null || tagName.isEmpty())
            tagName = "plugin_" + (name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "_")) + "_" + nr;
        return tagName;
    }

    /** dieses Objekt als JSON */
    public String toJson() {
        return JSON.objToJson(this);
    }
}
