/*
 * Holds the scale of a slider answer: a label and a numeric value for each end, with defaults
 * "Min."/0 and "Max."/100. The string constructor reads a definition such as "Kalt:-10;Warm:40"
 * into min "Kalt", minVal -10, max "Warm", maxVal 40.
 */
package at.letto.questionservice.service;

import at.letto.tools.rest.MsgException;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SchieberSetting {

    String min = "Min.";
    double minVal = 0;
    String max = "Max.";
    double maxVal = 100;

    public SchieberSetting(String inp) {
        if (inp == null || inp.isEmpty()) return;
        String[] x = inp.split(";");
        // Input without exactly one ";" keeps all defaults without an error. Malformed halves
        // raise MsgException only after both are checked.
        if (x.length != 2) return;
        String errMsg = "";
        try {
            Paar p = new Paar(x[0]);
            if (p.name != null) {
                min = p.name;
                minVal = p.val;
            } else errMsg = "Fehlerhafte Minimalwert-Definition: ("+x[0]+") ";
            p = new Paar(x[1]);
            if (p.name != null) {
                max = p.name;
                maxVal = p.val;
            } else errMsg = errMsg + "Fehlerhafte Maximalwert-Definition: ("+x[1]+") ";
        }
        catch (Exception e) {
            throw new MsgException("Fehlerhafte Definition der Schiebereinstellungen!");
        }
        if (!errMsg.isEmpty()) throw new MsgException("Fehlerhafte Definition der Schiebereinstellungen!!");
    }

    /**
     * Splits one "label:value" half at ":". A missing or non-numeric value sets name to null,
     * which the outer constructor treats as an error. Text after a second ":" is ignored, so
     * "a:1:2" gives a and 1.
     */
    class Paar {
        String name = "";
        double val = 0;

        public Paar(String inp ) {
            String[] s1 = inp.split(":");
            try {
                name = s1[0];
                val = Double.parseDouble(s1[1]);
            } catch (Exception e) {
                name = null;
            }
        }
    }
}
