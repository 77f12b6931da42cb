package at.letto.math.plugins;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.html.HTMLtool;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ein Plugin-Tag [PIG ...], [PIT ...]...[/PIT] oder [PIA ...]...[/PIA] in einem Fragetext */
public class PluginInfo {

    /** Plugin-Definition [PI name typ "config"] */
    public static Pattern pluginPatternPI = Pattern.compile("\\[PI\\s+(?<name>[^\\s\\]]+)\\s+(?<obj>[^\\s\\]]+)\\s+\"(?<par>.*)\"\\]", Pattern.DOTALL);

    private static final Pattern P_TAG = Pattern.compile("\\[(?<typ>PIA|PIT|PIG)(?<attr>(?:\\s(?:[^\\]\"\\\\]|\\\\.|\"(?:[^\"\\\\]|\\\\.)*\")*)?)\\]");
    private static final Pattern P_QUOTED = Pattern.compile("^\\s*([^\\s]+)\\s+\"((?:[^\\\\\"]|\\\\\"|\\\\[^\"])*)\"", Pattern.DOTALL);
    private static final Pattern P_PLAIN = Pattern.compile("^\\s*([^\\s]+)\\s*(.*)$", Pattern.DOTALL);

    /** Index von "[" des Tags */
    public int posStart;
    /** Index nach dem Ende des Tags bzw. des schließenden Tags */
    public int posEnd;
    /** Index nach dem öffnenden Tag */
    public int startPluginMsg;
    /** Index des schließenden Tags (ohne schließendes Tag = posEnd) */
    public int endPluginMsg;
    /** PIA, PIT oder PIG */
    public String typ;
    /** Name des Plugins */
    public String name = "";
    /** Parameter des Plugins */
    public String params = "";
    /** Plugin der Frage, null wenn nicht definiert */
    public LettoPlugin pluginObj;

    public String getTyp() { return typ; }
    public String getParams() { return params; }
    public LettoPlugin getPluginObj() { return pluginObj; }

    /**
     * Sucht alle Plugin-Tags im Text, sortiert nach posStart; Tags innerhalb eines PIA-Blocks folgen dem
     * PIA-Eintrag.
     */
    public static List<PluginInfo> searchForPlugins(String text, LettoQuestion q) {
        List<PluginInfo> ret = new Vector<>();
        if (text == null) return ret;
        Matcher m = P_TAG.matcher(text);
        int from = 0;
        while (from < text.length() && m.find(from)) {
            PluginInfo pi = new PluginInfo();
            pi.typ = m.group("typ");
            pi.posStart = m.start();
            String attr = HTMLtool.XMLToString(m.group("attr")).trim();
            boolean leer = attr.endsWith("/");
            if (leer) attr = attr.substring(0, attr.length() - 1).trim();
            Matcher mp = P_QUOTED.matcher(attr);
            if (mp.find()) { pi.name = mp.group(1); pi.params = mp.group(2); }
            else if ((mp = P_PLAIN.matcher(attr)).find()) { pi.name = mp.group(1); pi.params = mp.group(2).trim(); }
            if (q != null && !pi.name.isEmpty()) {
                try { pi.pluginObj = q.getPlugin(pi.name); } catch (RuntimeException e) { pi.pluginObj = null; }
            }
            pi.startPluginMsg = m.end();
            int close = leer ? -1 : text.indexOf("[/" + pi.typ + "]", m.end());
            if (close >= 0) {
                pi.endPluginMsg = close;
                pi.posEnd = close + pi.typ.length() + 3;
            } else {
                pi.endPluginMsg = pi.posEnd = m.end();
            }
            ret.add(pi);
            // im PIA-Block weitersuchen, PIT/PIG-Blöcke enthalten nur Ersatztext
            from = pi.typ.equals("PIA") ? m.end() : pi.posEnd;
        }
        return ret;
    }

    /** HTML-Darstellung des Plugins (PIT: HTML des Plugins, PIG: Bild des Plugins) */
    public String toHtml(LettoQuestion q, boolean dblClick) {
        if (pluginObj == null) return "<br/>Plugin not defined<br/>";
        if ("PIT".equals(typ)) return pluginObj.getHTML(params, q) + "<BR/>";
        if ("PIG".equals(typ)) {
            ImageService imageService = ServerConfiguration.service == null ? null : ServerConfiguration.service.getPluginImageService();
            FileDTO f = pluginObj.getImage(params, q, imageService);
            if (f == null || imageService == null) return "";
            String link = imageService.getURL(f.getFilename());
            if (link == null || link.isEmpty()) return "";
            return String.format("<img class='lettoimage' on%sclick='openImg(\"%s\")' src=\"%s\" alt=\"%s\" style=\"width:%s;\">",
                    dblClick ? "dbl" : "", link, link, f.getAlternate(), f.htmlImageWidth()) + "<BR/>";
        }
        return "";
    }

    /** Alle Plugins der Frage ergänzen der Reihe nach das Maxima-Feld; Fehler lassen das Feld unverändert */
    public static String reloadMaximaFull(LettoQuestion q, String maximaField, PluginMaximaCalcModeDto mode) {
        if (q == null) return maximaField;
        Map<String, LettoPlugin> plugins;
        try { plugins = q.getPluginList(); } catch (RuntimeException e) { return maximaField; }
        if (plugins == null) return maximaField;
        for (LettoPlugin p : plugins.values()) {
            try {
                String r = p.getMaxima(maximaField, q, mode);
                if (r != null && !r.isBlank()) maximaField = r;
            } catch (RuntimeException e) {
                // Feld bleibt unverändert
            }
        }
        return maximaField;
    }
}
