/*
 * Holds a subquestion name together with its result texts.
 */
package at.letto.question.dto.score;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ergebnistexte (richtige Antworten) einer Teilfrage */
@Getter @Setter @NoArgsConstructor
public class SqErgebnisseText {
    private String sqName = "";
    private List<String> antworten = new ArrayList<>();

    public SqErgebnisseText(String sqName, List<String> antworten) {
        this.sqName = sqName;
        // A null list is replaced by an empty one, so this constructor never leaves antworten
        // null.
        this.antworten = antworten == null ? new ArrayList<>() : antworten;
    }
}
