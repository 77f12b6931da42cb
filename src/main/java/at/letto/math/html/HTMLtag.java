/*
 * Element node holding a tag name, trimmed attribute text and children, plus static helpers used
 * while rendering: isKnownTag decides whether a name counts as an element, getLang maps a listing
 * language to a name for the listings package, and htmlTagToTex wraps already rendered content in
 * LaTeX for common inline and block elements.
 */
package at.letto.math.html;

import java.util.Locale;
import java.util.Set;

/** HTML-Element oder Klammer-Tag ([listing], [newpage], [PIA], [PIT], [PIG]) mit Unterknoten */
public class HTMLtag extends HTMLparent {

    /**
     * Lowercase names split from one space-separated string; lookups lowercase their argument, so
     * "TD" is known too. Apart from listing, no bracket tag such as PIA is in the set.
     */
    private static final Set<String> KNOWN = Set.of(("a abbr address area article aside audio b base bdi bdo big blockquote body br button "
            + "canvas caption center cite code col colgroup data datalist dd del details dfn dialog div dl dt em embed fieldset "
            + "figcaption figure font footer form h1 h2 h3 h4 h5 h6 head header hr html i iframe img input ins kbd label legend li "
            + "link listing main map mark menu meta meter nav noscript object ol optgroup option output p param picture pre progress q "
            + "rp rt ruby s samp script section select small source span strike strong style sub summary sup svg table tbody td "
            + "template textarea tfoot th thead time title tr track tt u ul var video wbr").split(" "));

    private final String tag;
    private final String text;

    /**
     * @param tag  Name des Elements
     * @param text Attributtext (ohne abschließendes /)
     */
    public HTMLtag(String tag, String text) {
        this.tag = tag;
        // Null becomes "", so getText never returns null.
        this.text = text == null ? "" : text.trim();
    }

    /** Name des Elements, HTML-Elemente klein, PIA/PIG/PIT groß */
    public String getTag() { return tag; }

    /** Attributtext, nie null */
    public String getText() { return text; }

    /** true für HTML-Elemente und listing */
    public static boolean isKnownTag(String tag) {
        return tag != null && KNOWN.contains(tag.toLowerCase(Locale.ROOT));
    }

    /**
     * Sprache eines Listings aus dem Attributwert (führendes Wort).
     * @param tex true: Name für das TeX-Paket listings, sonst der Name in Kleinbuchstaben
     */
    public static String getLang(String lang, boolean tex) {
        // One leading quote is stripped so a quoted value still matches; only the leading run of
        // letters, digits, + and # counts, e.g. "c++ linenumbers" gives "c++".
        String l = lang == null ? "" : lang.trim().replaceAll("^[\"']", "");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[A-Za-z0-9+#]+").matcher(l);
        l = m.find() ? m.group().toLowerCase(Locale.ROOT) : "";
        String r;
        switch (l) {
            case "java": r = "Java"; break;
            case "cpp": case "c++": r = "C++"; break;
            case "python": case "py": r = "Python"; break;
            case "sql": r = "SQL"; break;
            case "html": r = "HTML"; break;
            case "xml": r = "XML"; break;
            case "vhdl": r = "VHDL"; break;
            case "matlab": r = "Matlab"; break;
            case "bash": case "sh": r = "bash"; break;
            case "php": r = "PHP"; break;
            case "pascal": r = "Pascal"; break;
            // Any unrecognized or empty language falls back to C.
            default: r = "C";
        }
        // Without tex the name is lowercased, e.g. "C++" stays "c++" and "Java" becomes "java".
        return tex ? r : r.toLowerCase(Locale.ROOT);
    }

    /** TeX für Elemente, die der Renderer nicht selbst behandelt; sub ist der gerenderte Inhalt */
    public static String htmlTagToTex(String tag, String attr, String sub) {
        // A null tag is treated as "" and ends in the default branch, which returns sub unchanged.
        switch (tag == null ? "" : tag.toLowerCase(Locale.ROOT)) {
            case "b": case "strong": return "\\textbf{" + sub + "}";
            case "i": case "em": case "cite": case "var": return "\\textit{" + sub + "}";
            case "u": case "ins": return "\\underline{" + sub + "}";
            case "sup": return "\\textsuperscript{" + sub + "}";
            case "sub": return "\\textsubscript{" + sub + "}";
            case "code": case "tt": case "kbd": case "samp": return "\\texttt{" + sub + "}";
            case "center": return "\n\\begin{center}" + sub + "\\end{center}\n";
            case "blockquote": return "\n\\begin{quote}" + sub + "\\end{quote}\n";
            case "hr": return "\n\n\\noindent\\rule{\\textwidth}{0.4pt}\n\n";
            case "div": return "\n\n" + sub + "\n\n";
            // These elements are dropped together with their rendered content.
            case "script": case "style": case "input": case "audio": case "video": case "source": case "iframe": case "head":
            case "title": case "meta": case "link": case "button": case "select": case "textarea": case "canvas": case "svg":
                return "";
            // Unlisted elements such as span or p contribute only their content.
            default: return sub;
        }
    }
}
