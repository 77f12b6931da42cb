package at.letto.globalinterfaces;

import at.letto.math.VarHash;

/** Kontext einer Frage (Variable, Maxima-Code, Punkte), den die Berechnung liest */
public interface CalcParamsQuestionInfo {
    long getId();
    VarHash getVars();
    VarHash getMVars();
    VarHash getVarsMaxima();
    String getMaxima();
    String getMaximaDefs();
    String getMoodlemac();
    double getPoints();
    double getSubQuestionPoints(int i);
}
