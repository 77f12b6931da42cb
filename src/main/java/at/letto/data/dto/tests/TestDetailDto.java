/*
 * One question inside a test. pointsQuestion is a Double, so it can be null.
 */
package at.letto.data.dto.tests;

import at.letto.tools.LicenseKey;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** eine Frage eines Tests mit Datensatz und Punkten */
@Getter @Setter @NoArgsConstructor
public class TestDetailDto {
    private int id;
    private int idQuestion;
    private double points;
    private Double pointsQuestion;
    private String dataset = "";
    private int selektor;
    /**
     * licence is excluded from JSON, so it is never written out and is null after reading.
     */
    @JsonIgnore
    private LicenseKey licence;
}
