/*
 * Root of a student's answer to one question. sqAntworten holds one entry per subquestion, each
 * with a back reference through "sqAntwort". The setter turns null into an empty list, so the list
 * is never null and clone can loop over it. clone produces a deep copy that shares no mutable
 * state with the original.
 */
package at.letto.data.dto.tests.testAnswer;

import at.letto.tools.enums.Score;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Antwort eines Schülers auf eine Frage; equals/hashCode = Objekt-Identität. */
@Getter @Setter @NoArgsConstructor
public class TestAntwortDto implements Cloneable {
    private int idQuestion;
    private int idDetail;
    private int dsNr;
    private String dataset = "";
    private Date timestamp;
    private Score bewertung;
    private double points;
    private boolean manuellScored;
    @JsonManagedReference("sqAntwort")
    private List<TestAntwortSqDto> sqAntworten = new ArrayList<>();

    /**
     * A null argument becomes a new empty list, which keeps the non-null rule for clone and for
     * callers.
     */
    public void setSqAntworten(List<TestAntwortSqDto> l) { sqAntworten = l == null ? new ArrayList<>() : l; }

    /** tiefe Kopie: Teilfragen-Antworten und deren Einzelantworten werden kopiert, die Eltern zeigen auf die Kopie */
    @Override
    public TestAntwortDto clone() {
        try {
            // super.clone copies every field shallowly; the mutable fields are replaced below so
            // the copy shares nothing that can be changed.
            TestAntwortDto c = (TestAntwortDto) super.clone();
            // Date is mutable, so the timestamp is copied; otherwise changing it on one object
            // would change it on the other.
            if (timestamp != null) c.timestamp = (Date) timestamp.clone();
            c.sqAntworten = new ArrayList<>();
            // copy(c) gives each new subquestion answer the clone as its parent, so the back
            // references stay inside the copy.
            for (TestAntwortSqDto sq : sqAntworten) c.sqAntworten.add(sq.copy(c));
            return c;
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable; the checked exception is wrapped
            // so clone can be declared without a throws clause.
            throw new IllegalStateException(e);
        }
    }
}
