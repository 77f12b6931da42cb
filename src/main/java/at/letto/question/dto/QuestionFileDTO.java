/*
 * Describes a file attached to a question text: its md5, extension, content and the attributes for
 * its HTML tag. parent is the back side of QuestionTextDTO.files ("textFile") and is rebuilt when
 * JSON is read.
 */
package at.letto.question.dto;

import at.letto.tools.enums.Breite;
import com.fasterxml.jackson.annotation.JsonBackReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Datei eines Fragetextes; Felder protected, weil QuestionFile sie direkt verwendet. */
@Getter @Setter @NoArgsConstructor
public class QuestionFileDTO {
    protected int id;
    @JsonBackReference("textFile")
    protected QuestionTextDTO parent;
    protected String md5 = "";
    protected String extension = "";
    protected String inhalt = "";
    /** Breite in Prozent bzw. Pixel (siehe breite), 0 = nicht angegeben */
    protected int tagWidth;
    protected Breite breite;
    protected int tagHeight;
    protected String tagAlt = "";
    protected String tagTitle = "";
    protected String tagStyle = "";
    protected String filename = "";

    /**
     * Only the three tag texts map null to "". md5, extension, inhalt and filename keep Lombok
     * setters, so they can be set to null.
     */
    public void setTagAlt(String s)   { tagAlt = s == null ? "" : s; }
    public void setTagTitle(String s) { tagTitle = s == null ? "" : s; }
    public void setTagStyle(String s) { tagStyle = s == null ? "" : s; }
}
