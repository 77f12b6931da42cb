package at.letto.questionservice.dto.score;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.einheiten.ZielEinheit;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Erwartetes Ergebnis einer Antwort-Option */
@Data
@NoArgsConstructor
public class ErgAnswerDto {
    /** Einheit der Antwort, "=" im CaseSensitive-Lückentext, "" bei regulären Ausdrücken */
    private String einheit = "";
    private CalcErgebnis erg;
    private String feedback = "";
    /** Prozent 0..100 */
    private double fraction;
    private String text = "";
    private CalcToleranz toleranz;
    private ZielEinheit zielEinheit;
}
