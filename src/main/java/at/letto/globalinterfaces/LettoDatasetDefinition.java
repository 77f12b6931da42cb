package at.letto.globalinterfaces;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.ZielEinheit;

/** Definition eines Datensatzes (Variable mit Zahlenbereich und Einheit) */
public interface LettoDatasetDefinition {
    String getName();
    ZielEinheit.COMPLEXMODE getComplexMode();
    String getEinheit();
    String getZahlenbereich();
    int getNumber_of_items();
    CalcErgebnis getWert(int idx);
}
