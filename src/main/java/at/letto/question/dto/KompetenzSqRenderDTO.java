/*
 * Ties a competence id and level to a subquestion. parent is the back side of
 * SubQuestionRenderDTO.kompetenzen ("sqKomp"), so it is restored when reading JSON.
 */
package at.letto.question.dto;

import com.fasterxml.jackson.annotation.JsonBackReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Kompetenz einer Teilfrage (Darstellung). */
@Getter @Setter @NoArgsConstructor
public class KompetenzSqRenderDTO {
    private int id;
    @JsonBackReference("sqKomp")
    private SubQuestionRenderDTO parent;
    private int idKompetenz;
    private int level;
    private String kompetenz = "";
}
