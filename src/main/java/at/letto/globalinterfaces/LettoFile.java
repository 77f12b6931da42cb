package at.letto.globalinterfaces;

/** Eine Datei (meist ein Bild) einer Frage */
public interface LettoFile {
    String getFilename();
    String getImgTag();
    String getLinkWeb(int nr, String attribs);
    String getImageWeb(boolean dblClick);
    String getInhalt();
    String getImgSizeTex();
    String getTmpFile();
}
