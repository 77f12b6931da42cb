/*
 * Leaf for a value with unit; the constructor evaluates it once through the shared ParserCache
 * with an empty VarHash in numeric mode, so rendering later reads the stored result and target
 * unit.
 */
package at.letto.math.html;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;

/** Wert mit Einheit {wert,einheit}, der Wert wird beim Parsen berechnet */
public class HTMLwert extends HTMLnode {

    private final String wert;
    private final String einheit;
    private final CalcErgebnis e;
    private final ZielEinheit ze;

    /** berechnet den Wert, wirft eine Exception, wenn Wert oder Einheit nicht lesbar sind */
    public HTMLwert(String wert, String einheit) {
        this.wert = wert.trim();
        this.einheit = einheit == null ? "" : einheit.trim();
        // An empty unit gives a default ZielEinheit, otherwise the unit text is the target.
        this.ze = this.einheit.isEmpty() ? new ZielEinheit() : new ZielEinheit(this.einheit);
        // Value and unit are joined with a space, e.g. "5" and "mA" give "5 mA".
        String ausdruck = this.einheit.isEmpty() ? this.wert : this.wert + " " + this.einheit;
        this.e = ParserCache.getCache().calculate(ausdruck, new VarHash(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
        if (e == null) throw new IllegalArgumentException("Wert nicht lesbar: " + ausdruck);
    }

    public String getWert() { return wert; }
    public String getEinheit() { return einheit; }
    public CalcErgebnis getE() { return e; }
    public ZielEinheit getZe() { return ze; }
}
