package at.letto.math.html;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.TexPrintContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

/**
 * Wurzel eines geparsten Fragetextes. Gerendert wird mit dem HTMLrenderService des Services
 * (at.letto.questionservice.service), der über seinen Klassennamen erreicht wird, damit die
 * Bibliothek ohne den Service übersetzt werden kann.
 */
public class HTMLmain extends HTMLparent {

    private static final String RS = "at.letto.questionservice.service.HTMLrenderService";
    private static final String RC = "at.letto.questionservice.service.dto.HtmlRenderContext";
    private static final String QC = "at.letto.questionservice.service.QuestionCalc";

    /**
     * HTMLrenderService für {@link #toString(HTMLMODE, List, LettoQuestion, VarHash, boolean)}. Die
     * Spring-Bean kann sich hier eintragen (dann ist auch ihr texService verfügbar), sonst wird beim
     * ersten Rendern ein eigenes Exemplar angelegt.
     */
    public static Object renderService;

    private static Method render;
    private static Constructor<?> context;
    private static Class<?> qcClass;

    /** parst text im angegebenen Modus, null ergibt einen leeren Baum */
    public HTMLmain(String text, HTMLParser.HTMLPARSEMODE mode) {
        HTMLParser.parse(text, mode, this);
    }

    private static synchronized void init() throws ReflectiveOperationException {
        if (render != null) return;
        Class<?> rs = Class.forName(RS), rc = Class.forName(RC);
        qcClass = Class.forName(QC);
        for (Constructor<?> c : rc.getConstructors()) if (c.getParameterCount() == 13) context = c;
        if (context == null) throw new NoSuchMethodException(RC + " ohne Konstruktor mit allen Feldern");
        if (renderService == null) renderService = rs.getDeclaredConstructor().newInstance();
        render = rs.getMethod("renderHTML", HTMLnode.class, rc);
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
        try {
            init();
            Object q = qcClass.isInstance(qc) ? qc : null;
            String school = null;
            if (q != null) school = (String) qcClass.getMethod("getSchool").invoke(q);
            ImageService pluginImages = null, images = null;
            if (ServerConfiguration.service != null) {
                pluginImages = ServerConfiguration.service.getPluginImageService();
                images = ServerConfiguration.service.getImageService();
            }
            // Felder von HtmlRenderContext: pluginImages, htmlMode, lettoFiles, qc, qp, vars, newline, erg,
            // context, school, pluginImageService, imageService, pluginManagerService
            Object rc = context.newInstance(new Vector<String>(), mode, files == null ? null : new Vector<LettoFile>(files),
                    q, null, vars, newline, false, new TexPrintContext(), school, pluginImages, images, null);
            return (String) render.invoke(renderService, this, rc);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("HTMLrenderService nicht verfügbar", e);
        }
    }

    /** Rendert ohne Frage mit Zeilenumbrüchen; nr wird nicht verwendet (-1) */
    public String toString(HTMLMODE mode, List<? extends LettoFile> files, VarHash vars, int nr) {
        return toString(mode, files, null, vars, true);
    }
}
