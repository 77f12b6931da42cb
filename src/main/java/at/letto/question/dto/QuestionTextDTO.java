/*
 * One text of a question together with its attached files. parent is the back side of
 * QuestionRenderDTO.moodleTexte ("qText"), and files is the managed side of "textFile", so each
 * file's parent is set on reading. lettoFiles is both transient and JSON-ignored, so it is left
 * out of serialisation and must be rebuilt after loading.
 */
package at.letto.question.dto;

import at.letto.globalinterfaces.LettoFile;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Text einer Frage (Index 0 Angabe, 1 allgemeines Feedback ...) mit seinen Dateien. */
@Getter @Setter @NoArgsConstructor
public class QuestionTextDTO {
    private int id;
    @JsonBackReference("qText")
    private QuestionRenderDTO parent;
    @JsonManagedReference("textFile")
    private List<QuestionFileDTO> files = new ArrayList<>();
    private String format = "";
    private String text = "";
    private String questionText = "";
    /** beim Rendern erzeugte Dateien mit Bild-Service; nicht serialisiert */
    @JsonIgnore
    private transient Vector<LettoFile> lettoFiles = new Vector<>();

    /**
     * Used when a text is created directly under a known question, so parent is set without JSON
     * reading.
     */
    public QuestionTextDTO(QuestionRenderDTO parent) {
        this.parent = parent;
    }

    /**
     * text and files map null to "" or an empty list. format and questionText keep their plain
     * Lombok setters.
     */
    public void setText(String s)   { text = s == null ? "" : s; }
    public void setFiles(List<QuestionFileDTO> l) { files = l == null ? new ArrayList<>() : l; }
}
