package at.letto.tools.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ein Bild als Base64-Text mit seinen Metadaten (Antwort des Plugin-Services) */
@Getter @Setter @NoArgsConstructor
public class ImageBase64Dto {
    /** Bildinhalt als Base64 */
    private String base64Image;
    /** Dateiname, leer: wird aus dem Inhalt gebildet */
    private String filename;
    /** Breite: Prozent der Textbreite (unit "%") oder Pixel (unit "px") */
    private double width;
    /** Einheit der Breite: "%" oder "px" */
    private String unit;
    /** Alternativtext */
    private String alternate;
}
