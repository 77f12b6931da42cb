/*
 * Dataset definition of a question. parent pairs with QuestionDTO's "qDataset" list, so Jackson
 * omits it on output and restores it on input.
 */
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonBackReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Vector;

/** Datensatz-Definition einer Frage. */
@Getter @Setter @NoArgsConstructor
public class DatasetDefinitionDTO {
    private int id;
    @JsonBackReference("qDataset")
    private QuestionDTO parent;
    private String status = "";
    private String name = "";
    private String type = "";
    private String einheit = "";
    private String distribution = "";
    private double minimum;
    private double maximum;
    private int decimals;
    private int itemcount;
    private String zahlenbereich = "";
    private int ziffern;
    private String items = "";
    /**
     * Unlike the string fields, this has no default, so it stays null until it is set.
     */
    private Vector<String> dataset_items;
}
