/*
 * Competence entry of a subquestion; parent is the back reference for SubQuestionDTO's "sqKomp"
 * list and is rebuilt by Jackson when reading.
 */
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonBackReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Kompetenz, die einer Teilfrage zugeordnet ist. */
@Getter @Setter @NoArgsConstructor
public class KompetenzSubquestionDTO {
    private int id;
    @JsonBackReference("sqKomp")
    private SubQuestionDTO parent;
    private int idKompetenz;
    private int level;
    private String kompetenz = "";
}
