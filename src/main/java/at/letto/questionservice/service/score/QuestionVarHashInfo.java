/*
 * Supplies the variable set used to score one student's answer to a question. getVars builds it
 * lazily on the first call: cached question variables are merged into studentInputs, then the
 * student's results are added, and later calls return that same hash. addStudentInputs only
 * affects the result when it runs before the first getVars call, since it replaces studentInputs,
 * which loadVarHash then extends.
 */
package at.letto.questionservice.service.score;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.globalinterfaces.LettoVarHash;
import at.letto.math.VarHash;
import at.letto.questionservice.service.cache.QuestionCache;
import at.letto.tools.LicenseKey;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
class QuestionVarHashInfo implements LettoVarHash {
    private long idQuestion;
    private String dataset;
    private int selektor;
    private VarHash schuelerErgebnisse;
    private LicenseKey license;
    private VarHash vars;
    private VarHash studentInputs; // {name;value}
    private QuestionCache cache;
    private String school;

    @Override
    public VarHash getVars() {
        // The hash is built only once; changes to studentInputs or schuelerErgebnisse after the
        // first call are not reflected.
        if (this.vars == null) {
            this.vars = new VarHash();
            // zuerst die in der Aufgabe generierten versteckten vars hinzufügen
            VarHash varsQuestion = loadVarHash();
            if (varsQuestion!=null) this.vars.addHashtableCalcErgebnis(varsQuestion);
            // zum Schluss die Ergebnisse des Schuelers hinzufügen
            for (String key : schuelerErgebnisse.keySet())
                this.vars.putGet(this.schuelerErgebnisse, key);
        }
        return this.vars;
    }

    private VarHash loadVarHash() {
        // Cached variables are added into studentInputs itself, so studentInputs is modified in
        // place and the returned hash holds both.
        if (studentInputs == null) studentInputs = new VarHash();
        VarHash erg = this.cache.loadVarsFromCache(this.dataset,(int)this.idQuestion,this.school);
        if (erg!=null) this.studentInputs.addHashtableCalcErgebnis(erg);
        return this.studentInputs;
    }

    /**
     * Übernimmt die ersten Eingaben der Schuelerantwort je Subquestion als studentInputs
     */
    public void addStudentInputs(TestAntwortDto a) {
        // Any earlier studentInputs are discarded, including cached variables already merged in by
        // loadVarHash.
        this.studentInputs = new VarHash();
        for (TestAntwortSqDto sqA : a.getSqAntworten()) {
            this.studentInputs.put(sqA.getSq(),sqA.getFirstAnswer().getInput());
        }
    }
}
