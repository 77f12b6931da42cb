package at.letto.globalinterfaces;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

/** Ablage von Bildern: lokale Dateien und ihre Web-Adressen */
public interface ImageService {
    /** @return die Web-Adresse der Datei */
    String getURL(String filename);
    /** @return die lokale Datei oder null, wenn sie fehlt */
    File getLocalFile(String filename);
    boolean existImage(String filename);
    /** @return den Inhalt der Datei als Base64 */
    String loadImageBase64(String filename);
    /** Speichert ein Base64-kodiertes Bild unter dem Dateinamen; das Ergebnis wird nicht verwendet */
    String saveImage(String base64, String filename);
    /** @return den md5-Dateinamen des gespeicherten Bildes oder "" bei einem Fehler */
    String saveBase64Image(String base64, String extension);
    /** @return die Dateiendung des Pfades */
    String getExtension(String path);
    /** @return den md5-Dateinamen des von der Adresse geladenen Bildes oder "" bei einem Fehler */
    String saveURLImage(String url);

    /** @return das Bild aus dem Base64-Text (ein "data:...;base64,"-Vorspann ist erlaubt) oder null */
    static BufferedImage base64StringToImg(String base64) {
        if (base64 == null) return null;
        try {
            int i = base64.indexOf("base64,");
            if (i >= 0) base64 = base64.substring(i + 7);
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }
}
