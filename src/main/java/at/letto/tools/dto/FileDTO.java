package at.letto.tools.dto;

import at.letto.tools.ENCRYPT;
import lombok.Getter;

/** Eine in einem Bilderdienst abgelegte Bilddatei (z.B. ein Plugin-Bild) mit ihren Anzeigeangaben */
@Getter
public class FileDTO {

    /** Dateiname im Bilderdienst */
    private String filename;
    /** Alternativtext */
    private String alternate = "";
    /** Breite: Prozent der Textbreite (unit "%") oder Pixel (unit "px"); unter 1 heißt volle Breite */
    private double width;
    /** Einheit der Breite: "%" oder "px" */
    private String unit = "%";

    /** Übernimmt die Metadaten des Bildes; ohne Dateinamen wird md5(Inhalt).png verwendet */
    public FileDTO(ImageBase64Dto img) {
        String b64 = img.getBase64Image() == null ? "" : img.getBase64Image();
        filename = img.getFilename() == null || img.getFilename().isBlank() ? ENCRYPT.md5(b64) + ".png" : img.getFilename();
        alternate = img.getAlternate() == null ? "" : img.getAlternate();
        width = img.getWidth();
        if (img.getUnit() != null && !img.getUnit().isBlank()) unit = img.getUnit().trim();
    }

    /** @return die Breite für CSS, z.B. "50%" oder "300px" */
    public String htmlImageWidth() {
        if ("px".equalsIgnoreCase(unit) && width >= 1) return (int) width + "px";
        return (width < 1 ? 100 : (int) width) + "%";
    }

    /** @return die Attribute für ein img-Tag, z.B. style="width:50%;" alt="..." */
    public String imageAttributes() {
        return "style=\"width:" + htmlImageWidth() + ";\" alt=\"" + alternate.replace("\"", "&quot;") + "\"";
    }
}
