/*
 * One named value of dataset number dsNr, given as plain text and as TeX. All strings start as "".
 */
package at.letto.question.dto.datasetResults;


import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Wert eines Datensatzes */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class DatasetItem {
    private int dsNr;
    private String name = "";
    private String value = "";
    private String tex = "";
}
