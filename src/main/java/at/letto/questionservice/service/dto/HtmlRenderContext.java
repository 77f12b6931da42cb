/*
 * Bundles everything an HTML rendering pass needs into one Lombok data object: plugin image names,
 * HTML mode, files, the question calculation and print data, variables, two flags, the TeX
 * context, the school, and the image and plugin services. The three fluent methods each build a
 * fresh context that differs from this one in a single value and shares every other reference with
 * it. A caller can therefore render a nested part with another mode, variable set or newline flag
 * while its own context stays unchanged.
 */
package at.letto.questionservice.service.dto;

import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoFile;
import at.letto.math.VarHash;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.questionservice.dto.print.QuestionPrintDto;
import at.letto.questionservice.service.QuestionCalc;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.TexPrintContext;

import java.util.Vector;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HtmlRenderContext {
    // Eigenschaften
    private Vector<String> pluginImages;
    private HTMLMODE htmlMode;
    private Vector<LettoFile> lettoFiles;
    private QuestionCalc qc;
    private QuestionPrintDto qp;
    private VarHash vars;
    private boolean newline;
    private boolean  erg;
    private TexPrintContext context;
    private String school;

    // Services
    private ImageService pluginImageService;
    private ImageService imageService;
    private PluginManagerService pluginManagerService;

    /**
     * Goes through the all-args constructor, so the argument order must match the field order;
     * adding a field means extending all three copy methods, otherwise the new value is silently
     * dropped from every copy.
     */
    public HtmlRenderContext htmlMode(HTMLMODE htmlMode) {
        return new HtmlRenderContext(pluginImages, htmlMode, lettoFiles, qc, qp, vars, newline, erg, context, school, pluginImageService, imageService, pluginManagerService);
    }
    public HtmlRenderContext vars(VarHash vars) {
        return new HtmlRenderContext(pluginImages, htmlMode, lettoFiles, qc, qp, vars, newline, erg, context, school, pluginImageService, imageService, pluginManagerService);
    }
    public HtmlRenderContext newline(boolean newline) {
        return new HtmlRenderContext(pluginImages, htmlMode, lettoFiles, qc, qp, vars, newline, erg, context, school, pluginImageService, imageService, pluginManagerService);
    }
}
