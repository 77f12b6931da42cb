package at.letto.globalinterfaces;

import at.letto.math.VarHash;
import at.letto.tools.tex.TexPrintContext;

/** Eine Teilfrage, die sich selbst als XHTML, Cloze-XML oder TeX ausgibt */
public interface LettoSubQuestion {
    String getName();
    String toXHTML(String tag);
    String toClozeXML();
    String toTex(TexPrintContext context, VarHash vars);
}
