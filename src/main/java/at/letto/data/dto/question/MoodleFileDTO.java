/*
 * File attached to a question text. parent pairs with MoodleTextDTO's "textFile" list.
 * ExportQuestionMapper_V1Impl fills md5, extension and filename from the transferred file path and
 * does not set inhalt or id.
 */
package at.letto.data.dto.question;

import at.letto.tools.enums.Breite;
import com.fasterxml.jackson.annotation.JsonBackReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Datei (Bild) eines Fragetextes. */
@Getter @Setter @NoArgsConstructor
public class MoodleFileDTO {
    private int id;
    @JsonBackReference("textFile")
    private MoodleTextDTO parent;
    private String md5 = "";
    private String extension = "";
    private String inhalt = "";
    private int tagWidth;
    private Breite breite;
    private int tagHeight;
    private String tagAlt = "";
    private String tagTitle = "";
    private String tagStyle = "";
    private String filename = "";
}
