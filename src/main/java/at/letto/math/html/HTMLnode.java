/*
 * Base class of all parsed question-text nodes, with two stateless static helpers: XMLAttr
 * rewrites raw HTML attributes as quoted XML attributes, and replaceVarsXHTML substitutes {name}
 * placeholders from a VarHash.
 */
package at.letto.math.html;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Basisklasse aller Knoten eines geparsten Fragetextes */
public abstract class HTMLnode {

    /**
     * Group 1 is the name; groups 2, 3 and 4 hold a double-quoted, single-quoted or bare value,
     * and all three are null for a valueless attribute.
     */
    private static final Pattern P_ATTR = Pattern.compile("([^\\s=/]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");
    private static final Pattern P_VAR = Pattern.compile("\\{([a-zA-Z]+[a-zA-Z0-9_]*)\\}");

    /**
     * Macht HTML-Attribute zu wohlgeformten XML-Attributen, z.B. " width=100 checked" →
     * " width=\"100\" checked=\"checked\"". Ein nicht leeres Ergebnis beginnt mit einem Leerzeichen.
     */
    public static String XMLAttr(String attr) {
        if (attr == null || attr.trim().isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        Matcher m = P_ATTR.matcher(attr);
        while (m.find()) {
            // A valueless attribute repeats its name, e.g. checked gives checked="checked".
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(1);
            // Escapes bare ampersands but keeps entities such as &amp; or &#38;, then escapes
            // quotes and <, so the value fits inside double quotes.
            v = v.replaceAll("&(?!(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);)", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            sb.append(' ').append(m.group(1)).append("=\"").append(v).append('"');
        }
        return sb.toString();
    }

    /** Ersetzt {name} durch den Wert der Variablen name aus vars, alles andere bleibt unverändert */
    public static String replaceVarsXHTML(String text, VarHash vars) {
        // Without a brace no placeholder can match, so the text is returned as is.
        if (text == null || vars == null || text.indexOf('{') < 0) return text;
        Matcher m = P_VAR.matcher(text);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (m.find()) {
            sb.append(text, pos, m.start());
            String r = m.group();
            try {
                // Unknown names, null results or lookup exceptions keep the original {name};
                // string results are inserted without quotes.
                if (vars.containsKey(m.group(1))) {
                    CalcErgebnis e = vars.getErgebnis(m.group(1));
                    if (e != null) r = e instanceof CalcString ? e.toStringUnquoted() : e.toString();
                }
            } catch (RuntimeException ex) { r = m.group(); }
            sb.append(r);
            pos = m.end();
        }
        sb.append(text.substring(pos));
        return sb.toString();
    }
}
