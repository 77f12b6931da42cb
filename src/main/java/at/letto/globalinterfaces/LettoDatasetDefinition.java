package at.letto.globalinterfaces;

import at.letto.math.einheiten.ZielEinheit;

/** Definition eines Datensatzes (Variable mit Zahlenbereich und Einheit) */
public interface LettoDatasetDefinition {
    String getName();
    ZielEinheit.COMPLEXMODE getComplexMode();
}
