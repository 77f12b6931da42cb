package at.letto.data.dto.tests.testAnswer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** eine Einzelantwort (Eingabefeld bzw. Checkbox) */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class TestAnswerDetailDto {
    private String input = "";
    /** Zustand der Checkbox einer Multiple-Choice-Antwort */
    private boolean serverCB;

    public void setInput(String s) { input = s == null ? "" : s; }
}
