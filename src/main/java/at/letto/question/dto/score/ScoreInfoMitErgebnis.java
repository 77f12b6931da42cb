/*
 * Pairs a ScoreInfoDto with per-subquestion result texts; after the no-argument constructor both
 * fields are null, as neither has a default.
 */
package at.letto.question.dto.score;

import at.letto.math.calculate.ScoreInfoDto;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Bewertung einer Frage mit den Ergebnistexten je Teilfrage */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class ScoreInfoMitErgebnis {
    private ScoreInfoDto scoreInfo;
    private List<SqErgebnisseText> ergebnisse;
}
