/*
 * Holds a plain text value. toString escapes it into a quoted literal the parser can read back.
 * toTex escapes LaTeX special characters inside \text.
 */
package at.letto.math.calculate;

/** Text; toString liefert die Parser-Form mit Anführungszeichen, toStringUnquoted den reinen Text */
public class CalcString extends CalcErgebnis {
    private final String text;
    public CalcString(String text) { this.text = text == null ? "" : text; }
    /**
     * Backslashes are doubled before quotes are escaped. In the other order the backslashes added
     * for quotes would be doubled too. Example: a"b gives "a\"b".
     */
    @Override public String toString() { return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    @Override public String toStringUnquoted() { return text; }
    @Override public String toStringUnquoted(at.letto.math.einheiten.ZielEinheit ze) { return text; }
    @Override public String toTex() {
        // Each LaTeX special character gets a backslash in front, so a_b prints as a\_b.
        return "\\text{" + text.replaceAll("([\\\\{}$&#%_^~])", "\\\\$1") + "}";
    }
}
