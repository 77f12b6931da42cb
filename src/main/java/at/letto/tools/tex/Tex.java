package at.letto.tools.tex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/** Hilfsmethoden für die TeX-Ausgabe */
public final class Tex {

    private Tex() {}

    /** Text für den TeX-Textmodus maskieren */
    public static String stringToTex(String s) {
        return stringToTex(s, false);
    }

    /**
     * Text für TeX maskieren.
     * @param listing true: der Text steht in einem lstlisting (verbatim), es wird nichts maskiert
     */
    public static String stringToTex(String s, boolean listing) {
        if (s == null) return "";
        if (listing) return s.replace('\u00a0', ' ');
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\textbackslash{}"); break;
                case '{': case '}': case '$': case '&': case '#': case '%': case '_':
                    sb.append('\\').append(c); break;
                case '^': sb.append("\\^{}"); break;
                case '~': sb.append("\\~{}"); break;
                case '<': sb.append("\\textless{}"); break;
                case '>': sb.append("\\textgreater{}"); break;
                case '\u00a0': sb.append('~'); break;
                case '\u20ac': sb.append("\\euro{}"); break;
                case '\u00b0': sb.append("\\textdegree{}"); break;
                case '\u00b5': sb.append("\\textmu{}"); break;
                case '\u03a9': sb.append("$\\Omega$"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Legt ein base64-kodiertes Bild als neue Datei im temporären Verzeichnis (java.io.tmpdir) an.
     * @return absoluter Pfad der Datei, "" bei einem Fehler
     */
    public static String saveTmpImg(String base64, TexPrintContext ctx, String ext) {
        try {
            File f = File.createTempFile("img", ext == null ? ".jpg" : ext);
            Files.write(f.toPath(), Base64.getMimeDecoder().decode(base64 == null ? "" : base64));
            return f.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
