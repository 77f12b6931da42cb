/*
 * Adapts one InputQuestion to CalcParamsQuestionInfo so scoring code can read its id, points,
 * Maxima text and variable sets. Each variable getter calls QuestionCache again on every call,
 * keyed by the question's dataset, its id and the school given at construction. The Moodle value
 * comes from the config object.
 */
package at.letto.questionservice.service.score;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.VarHash;
import at.letto.questionservice.dto.renderedQuestion.InputQuestion;
import at.letto.questionservice.service.cache.QuestionCache;
import at.letto.tools.LettoConfigDto;

import java.util.Arrays;
import java.util.Vector;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CalcParamsQuestionInfoImpl implements CalcParamsQuestionInfo {

    private InputQuestion q;
    private QuestionCache cache;
    private String school;
    private LettoConfigDto lettoConfigDto;

    @Override
    public long getId() {
        return this.q.getId();
    }

    @Override
    public VarHash getVars() {
        return cache.loadVarsFromCache(this.q.getDataset(), this.q.getId(), this.school);
    }

    @Override
    public VarHash getMVars() {
        return cache.loadMVarsFromCache(this.q.getDataset(), this.q.getId(), this.school);
    }

    @Override
    public VarHash getVarsMaxima() {
        // Unlike the other two loaders, this one also passes the precalc flag of the question's
        // result.
        return cache.loadVarsMaximaFromCache(this.q.getDataset(), this.q.getId(), this.school, this.q.getErgebnis().isPrecalc());
    }

    @Override
    public String getMaxima() {
        return this.q.getErgebnis().getMaxima();
    }

    @Override
    public String getMaximaDefs() {
        String maxDefs = "";
        // When constants carry percent, no Maxima definitions are produced at all.
        if (this.q.getErgebnis().isKonstanteMitProzent()) return "";
        Vector<String> deflist = new Vector<>();
        // These are the candidate constants; any name the question defines itself as a dataset
        // variable is dropped, so its own value is kept.
        deflist.addAll(Arrays.asList("i", "j", "pi", "e"));
        for (LettoDatasetDefinition d : this.q.getErgebnis().getLettoDatasetDefinitions()) {
            for (int i=0; i<deflist.size(); i++) {
                if (deflist.get(i).equals(d.getName())) {
                    // Decrementing i after the removal rechecks the element that shifted into this
                    // slot.
                    deflist.remove(i--);
                }
            }
        }
        // Each remaining name becomes an assignment ended by $; with no dataset definitions the
        // result is i:%i$j:%i$pi:%pi$e:%e$.
        for (String s : deflist) {
            // i und j sind in Maxima reserved => daher muessen diese veraendert werden
            if (s.equals("j")) maxDefs += s + ":%i"; else maxDefs += s + ":%" + s;
            maxDefs += "$";
        }
        return maxDefs;
    }

    @Override
    public String getMoodlemac() {
        return lettoConfigDto.getMoodlemac();
    }

    @Override
    public double getPoints() {
        return this.q.getErgebnis().getPunkte();
    }

    @Override
    public double getSubQuestionPoints(int i) {
        // Returns -1.0 when the subquestion is missing or the index is out of range.
        try {
            return this.q.getErgebnis().getErgSubquestions().get(i).getGrade();
        } catch (Exception e) {
            return -1.0;
        }
    }
}
