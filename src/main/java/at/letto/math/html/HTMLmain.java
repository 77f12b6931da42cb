package at.letto.math.html;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.questionservice.service.HTMLrenderService;
import at.letto.questionservice.service.QuestionCalc;
import at.letto.questionservice.service.dto.HtmlRenderContext;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.TexPrintContext;

import java.util.List;
import java.util.Vector;

/**
 * Wurzel eines geparsten Fragetextes. Gerendert wird mit dem HTMLrenderService des Services.
 */
public class HTMLmain extends HTMLparent {

    /**
     * HTMLrenderService für {@link #toString(HTMLMODE, List, LettoQuestion, VarHash, boolean)}. Die
     * Spring-Bean trägt sich hier ein (dann ist auch ihr texService verfügbar), sonst wird beim
     * ersten Rendern ein eigenes Exemplar angelegt.
     */
    public static HTMLrenderService renderService;

    /** parst text (einziger Modus: GUI), null ergibt einen leeren Baum */
    public HTMLmain(String text, HTMLParser.HTMLPARSEMODE mode) {
        HTMLParser.parse(text, this);
    }

    /**
     * Rendert den Baum mit dem HTMLrenderService.
     * @param mode    Ausgabemodus
     * @param files   Dateien des Fragetextes für [IMGn] und [LINKn], darf null sein
     * @param qc      Frage (Plugins, Teilfragen, Maxima), darf null sein
     * @param vars    Variablen, null: die physikalischen Konstanten
     * @param newline false: br erzeugt erst innerhalb eines td eine Ausgabe
     */
    public String toString(HTMLMODE mode, List<? extends LettoFile> files, LettoQuestion qc, VarHash vars, boolean newline) {
        if (renderService == null) renderService = new HTMLrenderService();
        QuestionCalc q = qc instanceof QuestionCalc c ? c : null;
        ImageService pluginImages = null, images = null;
        if (ServerConfiguration.service != null) {
            pluginImages = ServerConfiguration.service.getPluginImageService();
            images = ServerConfiguration.service.getImageService();
        }
        HtmlRenderContext rc = new HtmlRenderContext(new Vector<>(), mode, files == null ? null : new Vector<>(files),
                q, null, vars, newline, false, new TexPrintContext(), q == null ? null : q.getSchool(), pluginImages, images, null);
        return renderService.renderHTML(this, rc);
    }

    /** Rendert ohne Frage mit Zeilenumbrüchen; nr wird nicht verwendet (-1) */
    public String toString(HTMLMODE mode, List<? extends LettoFile> files, VarHash vars, int nr) {
        return toString(mode, files, null, vars, true);
    }
}
