package at.letto.math.html;

import at.letto.globalinterfaces.LettoFile;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.Tex;

/** eingebettete Datei [IMGn], n ist der Index in der Dateiliste des Fragetextes */
public class HTMLimage extends HTMLnode {

    private final String tag;

    public HTMLimage(String tag) { this.tag = tag; }

    /** IMGn */
    public String getTag() { return tag; }

    /** TeX-Code, der die Datei f einbindet: Bilder mit \includegraphics, andere Dateien als Name */
    public String fileTex(HTMLMODE mode, LettoFile f) {
        if (f == null) return "";
        String name = f.getFilename() == null ? "" : f.getFilename();
        if (!name.toLowerCase().matches(".*\\.(png|jpe?g|gif|pdf|svg|bmp|eps)$"))
            return "\\texttt{" + Tex.stringToTex(name) + "}";
        String path = f.getTmpFile();
        if (path == null || path.isEmpty()) path = name;
        String size = f.getImgSizeTex();
        return "\\includegraphics" + (size == null ? "" : size) + "{" + path.replace('\\', '/') + "}";
    }
}
