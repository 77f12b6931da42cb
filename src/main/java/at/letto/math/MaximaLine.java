package at.letto.math;

import at.letto.tools.html.HTMLtool;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Eine Zeile (Anweisung) einer Maxima-Sitzung: Eingabe, Ausgabe und allfällige Fehlermeldung
 */
@Getter
@AllArgsConstructor
public class MaximaLine {
    /** Eingabe wie vom Autor geschrieben, ohne abschließendes ; oder $ */
    private final String in;
    /** eindimensionale Ausgabe des Ergebnisses, "" wenn keine Ausgabe, nie null */
    private final String out;
    /** true wenn Maxima (oder der Parser) einen Fehler gemeldet hat */
    private final boolean error;
    /** Fehlermeldung, "" wenn kein Fehler */
    private final String message;

    /** HTML-Darstellung der Zeile mit Nummer */
    public String toHtml(int nr) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div>(%i").append(nr).append(") ").append(html(in)).append("</div>");
        if (error)
            sb.append("<div style='color:red;'>").append(html(message)).append("</div>");
        else if (!out.isEmpty())
            sb.append("<div>(%o").append(nr).append(") ").append(html(out)).append("</div>");
        return sb.toString();
    }

    private static String html(String s) {
        return HTMLtool.StringToXML(s).replace("\n", "<br/>");
    }
}
