/*
 * Answer to one subquestion. It holds one TestAnswerDetailDto per input field or checkbox, and
 * parent points back to the TestAntwortDto that owns it. The constructors create the given number
 * of empty inputs but do not add the object to the parent's list. The @JsonIgnore getters are
 * computed views, so Jackson neither writes them nor calls getFirstAnswer while writing, which
 * would otherwise add an entry. copy is package-private and is used by TestAntwortDto.clone.
 */
package at.letto.data.dto.tests.testAnswer;

import at.letto.tools.enums.Score;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Antwort auf eine Teilfrage; equals/hashCode = Objekt-Identität. */
@Getter @Setter @NoArgsConstructor
public class TestAntwortSqDto {
    /** Name der Teilfrage */
    private String sq = "";
    private List<TestAnswerDetailDto> antworten = new ArrayList<>();
    @JsonBackReference("sqAntwort")
    private TestAntwortDto parent;
    /** erreichbare Punkte */
    private Double soll;
    /** erreichte Punkte */
    private Double ist;
    /** erreichte Punkte vor einer Lehrerbeurteilung */
    private Double origIst;
    private Score scored;
    private String scoreText = "";
    private String scoreInfo = "";
    private String feedback = "";
    private boolean lehrerScored;
    private int scoreAnzahl;

    /**
     * Fills antworten with anzahlAntworten empty inputs; for example, 3 gives three entries with
     * input "", and 0 or a negative number gives none.
     */
    public TestAntwortSqDto(String sq, int anzahlAntworten, TestAntwortDto parent) {
        this.sq = sq;
        this.parent = parent;
        for (int i = 0; i < anzahlAntworten; i++) antworten.add(new TestAnswerDetailDto());
    }

    public TestAntwortSqDto(String sq, int anzahlAntworten, TestAntwortDto parent, double grade) {
        this(sq, anzahlAntworten, parent);
        // soll takes the subquestion's grade; with the other constructor, soll stays null.
        this.soll = grade;
    }

    /**
     * A null argument becomes an empty list, so the loops in isEmpty, getInput and copy never see
     * null.
     */
    public void setAntworten(List<TestAnswerDetailDto> l) { antworten = l == null ? new ArrayList<>() : l; }

    /** erste Einzelantwort; fehlt sie, wird eine leere angelegt */
    @JsonIgnore
    public TestAnswerDetailDto getFirstAnswer() {
        // This getter changes the list: when the list is empty, it adds an entry, so later calls
        // return the same object.
        if (antworten.isEmpty()) antworten.add(new TestAnswerDetailDto());
        return antworten.get(0);
    }

    /** true, wenn keine Einzelantwort eine Eingabe hat ("0" zählt als leer) */
    @JsonIgnore
    public boolean isEmpty() {
        for (TestAnswerDetailDto a : antworten) {
            String s = a.getInput();
            // Inputs "", "  " and "0" all count as empty, while "0.0" does not. An empty list also
            // returns true.
            if (s != null && !s.isBlank() && !s.equals("0")) return false;
        }
        return true;
    }

    /** Eingaben aller Einzelantworten, getrennt durch "&lt;n&gt;" */
    @JsonIgnore
    public String getInput() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < antworten.size(); i++) {
            // The separator goes only between entries. For example, inputs "3", "" and "x" give
            // "3<n><n>x", and an empty list gives "".
            if (i > 0) sb.append("<n>");
            sb.append(antworten.get(i).getInput());
        }
        return sb.toString();
    }

    /** tiefe Kopie mit neuem Elternobjekt */
    TestAntwortSqDto copy(TestAntwortDto newParent) {
        TestAntwortSqDto c = new TestAntwortSqDto();
        // Double, Score and String values are immutable, so sharing them between original and copy
        // is harmless.
        c.sq = sq; c.parent = newParent; c.soll = soll; c.ist = ist; c.origIst = origIst; c.scored = scored;
        c.scoreText = scoreText; c.scoreInfo = scoreInfo; c.feedback = feedback; c.lehrerScored = lehrerScored; c.scoreAnzahl = scoreAnzahl;
        // Each input gets a new detail object, so editing the copy's inputs leaves the original
        // unchanged.
        for (TestAnswerDetailDto a : antworten) c.antworten.add(new TestAnswerDetailDto(a.getInput(), a.isServerCB()));
        return c;
    }
}
