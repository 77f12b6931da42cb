/*
 * Holds the expected results of one question: dataset definitions, Maxima text and constants,
 * scoring settings and a list of ErgSubquestionDto entries.
 */
package at.letto.questionservice.dto.score;

import at.letto.math.VarHash;
import at.letto.questionservice.service.LettoDataset;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/** Erwartete Ergebnisse einer Frage, wird in der QuestionInfo (.qi-Datei) gecacht */
@Data
@NoArgsConstructor
public class ErgQuestionDto {
    private List<LettoDataset> lettoDatasetDefinitions = new ArrayList<>();
    private String maxima = "";
    /**
     * The only reference field without a default, so it is null until set.
     */
    private VarHash maximaConst;
    private boolean useSymbolicMode;
    private double unitPenalty;
    private boolean konstanteMitProzent;
    private String dataset = "";
    private int id;
    private boolean precalc;
    /** Abzug in Prozent, z.B. "25.0%", oder "" */
    private String abzug = "";
    private double punkte;
    private boolean streng;
    private List<ErgSubquestionDto> ergSubquestions = new ArrayList<>();
}
