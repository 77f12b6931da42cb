package at.letto.math.calculate;

/** Element eines geparsten Ausdrucks (ParserCache.getCalcable): der Ausdrucksbaum aus CalcErgebnis-Knoten */
public interface CalcCalcable {
}
