/*
 * Groups the variable tables of one question for one dataset number. Its eight tables carry the
 * same names as the eight VarhashMode constants, in a plain form and a _txt form.
 */
package at.letto.question.dto;

import at.letto.math.dto.VarHashDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** alle Variablen-Tabellen einer Frage für einen Datensatz */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class VarHashes {
    private int idQuestion;
    private int dsNr;
    private VarHashDto vars;
    private VarHashDto cvars;
    private VarHashDto maxima;
    private VarHashDto mvars;
    private VarHashDto vars_txt;
    private VarHashDto cvars_txt;
    private VarHashDto maxima_txt;
    private VarHashDto mvars_txt;
}
