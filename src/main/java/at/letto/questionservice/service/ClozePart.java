/*
 * Pairs a piece of cloze prompt text with its subquestion render DTO and keeps the subquestion's
 * name, or an empty string when there is no subquestion.
 */
package at.letto.questionservice.service;

import at.letto.question.dto.SubQuestionRenderDTO;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ClozePart {
    private String angabe;
    private SubQuestionRenderDTO sq;
    private String sqName;

    public ClozePart(String angabe, SubQuestionRenderDTO sq) {
        setAngabe(angabe);
        setSq(sq);
        sqName = sq!=null ? sq.getName() : "";
    }
}
