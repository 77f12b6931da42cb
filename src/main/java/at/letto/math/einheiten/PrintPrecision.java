package at.letto.math.einheiten;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** Ausgabegenauigkeit einer Zahl */
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class PrintPrecision {

    /** NONE: nicht festgelegt, NORMAL: Standard mit digits gültigen Stellen, SIGNIFICANT: digits gültige Stellen, DECIMALS: digits Nachkommastellen */
    public enum PRECISIONMODE { NONE, NORMAL, SIGNIFICANT, DECIMALS }

    public PRECISIONMODE mode = PRECISIONMODE.NONE;

    public int digits = 0;
}
