package at.letto.math.calculate.params;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.einheiten.ZielEinheit.OPTMODE;
import at.letto.math.enums.CALCMODE;
import lombok.Getter;

/**
 * Einstellungen einer Berechnung.
 * optmode: NONE = nur Variablen einsetzen (Zahlen-Literale werden zusammengefasst), NUMERIC/MAXIMA = numerisch rechnen,
 * SYMBOLIC/FULL = zusätzlich einfache symbolische Vereinfachungen.
 * setSymbolicMode ändert dieses Objekt; setOptmode und setCalcMode liefern eine geänderte Kopie,
 * damit ein inline verwendetes cp.setOptmode(..) das ursprüngliche Objekt nicht verändert.
 */
@Getter
public class CalcParams {
    private OPTMODE optmode;
    private CALCMODE calcMode;
    private CalcToleranz toleranz;
    private CalcParamsQuestionInfo questionInfo;
    private boolean symbolicMode;

    public CalcParams(OPTMODE optmode) { this(optmode, CALCMODE.NORMAL); }
    public CalcParams(OPTMODE optmode, CALCMODE calcmode) { this(optmode, calcmode, null, null, true, false); }
    public CalcParams(OPTMODE optmode, CALCMODE calcmode, CalcParamsQuestionInfo qi) { this(optmode, calcmode, null, qi, true, false); }
    public CalcParams(OPTMODE optmode, CALCMODE calcmode, CalcToleranz tol, CalcParamsQuestionInfo qi) { this(optmode, calcmode, tol, qi, true, false); }
    /** functions ist bei allen Aufrufern true und wird nicht ausgewertet */
    public CalcParams(OPTMODE optmode, CALCMODE calcmode, CalcToleranz tol, CalcParamsQuestionInfo qi, boolean functions, boolean symbolicMode) {
        this.optmode = optmode == null ? OPTMODE.NUMERIC : optmode;
        this.calcMode = calcmode == null ? CALCMODE.NORMAL : calcmode;
        this.toleranz = tol == null ? new CalcToleranz() : tol;
        this.questionInfo = qi;
        this.symbolicMode = symbolicMode;
    }

    private CalcParams copy() { return new CalcParams(optmode, calcMode, toleranz, questionInfo, true, symbolicMode); }

    /** ändert dieses Objekt und liefert es zurück */
    public CalcParams setSymbolicMode(boolean symbolicMode) { this.symbolicMode = symbolicMode; return this; }
    /** Kontext-Variablen: werden nicht eingesetzt und von keiner Funktion gebraucht, daher nicht gespeichert */
    public CalcParams setVars(VarHash vars) { return this; }
    /** liefert eine Kopie mit geändertem Optimierungsmodus */
    public CalcParams setOptmode(OPTMODE optmode) { CalcParams c = copy(); c.optmode = optmode; return c; }
    /** liefert eine Kopie mit geändertem Rechenmodus */
    public CalcParams setCalcMode(CALCMODE calcMode) { CalcParams c = copy(); c.calcMode = calcMode; return c; }

    /** true wenn Zahlen und Konstanten numerisch ausgewertet werden */
    public boolean isNumeric() { return optmode != OPTMODE.NONE; }
    /** true wenn symbolisch vereinfacht wird */
    public boolean isSymbolic() { return optmode == OPTMODE.SYMBOLIC || optmode == OPTMODE.FULL; }

    public CalcParamsDto toCalcParamsDto() {
        return new CalcParamsDto(optmode.name(), calcMode.name(), toleranz.toString(), symbolicMode);
    }
}
