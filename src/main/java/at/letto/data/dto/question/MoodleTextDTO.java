/*
 * Middle level of the question graph. parent refers back to QuestionDTO through "qText", and files
 * is the managed "textFile" list whose entries refer back to this text.
 */
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Ein Text der Frage (Index 0 Angabe, 1 allgemeines Feedback, ...) mit seinen Dateien. */
@Getter @Setter @NoArgsConstructor
public class MoodleTextDTO {
    private int id;
    @JsonBackReference("qText")
    private QuestionDTO parent;
    @JsonManagedReference("textFile")
    private List<MoodleFileDTO> files = new ArrayList<>();
    private String format = "";
    private String text = "";
    private String questionText = "";
}
