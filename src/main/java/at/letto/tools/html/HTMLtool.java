package at.letto.tools.html;

import at.letto.math.html.HTMLentity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hilfsmethoden für HTML/XML-Texte */
public final class HTMLtool {

    private HTMLtool() {}

    /** HTML-Entity &amp;name; &amp;#n; &amp;#xh;, Gruppe 1 ist der Text zwischen &amp; und ; */
    public static final Pattern P_ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);");

    /** Dekodiert XML/HTML-Entities zu Zeichen, &amp;nbsp; wird zum normalen Leerzeichen; null → "" */
    public static String XMLToString(String s) {
        if (s == null) return "";
        if (s.indexOf('&') < 0) return s;
        Matcher m = P_ENTITY.matcher(s);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (m.find()) {
            sb.append(s, pos, m.start());
            String e = m.group(1), r = null;
            try {
                if (e.startsWith("#x") || e.startsWith("#X")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                else for (String[] ent : HTMLentity.HTML_TEX) if (ent[0].equals(e)) { r = ent[3]; break; }
            } catch (RuntimeException ex) { r = null; }
            sb.append(r != null ? r : m.group());
            pos = m.end();
        }
        sb.append(s.substring(pos));
        return sb.toString();
    }

    /** Maskiert &amp; &lt; &gt; und &quot; für XML; null → "" */
    public static String StringToXML(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** HTML-Text (unmaskiert) in der Farbe color */
    public static String colorHtml(String html, String color) {
        return "<span style=\"color:" + color + "\">" + (html == null ? "" : html) + "</span>";
    }

    /** reinen Text maskiert in der Farbe color */
    public static String colorText(String text, String color) {
        return colorHtml(StringToXML(text), color);
    }

    /** HTML-Text (unmaskiert) in rot */
    public static String redText(String text) {
        return colorHtml(text, "red");
    }
}
