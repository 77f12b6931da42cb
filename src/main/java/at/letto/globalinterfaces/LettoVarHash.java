package at.letto.globalinterfaces;

import at.letto.math.VarHash;

/** Liefert die Variablen einer Frage zur Bewertung */
public interface LettoVarHash {
    VarHash getVars();
}
