/*
 * Represents a function-call node, printed as name(args) in text and in TeX with special forms for
 * known function names.
 */
package at.letto.math.calculate.symbolic;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.CalcVector;
import at.letto.math.einheiten.ZielEinheit;

import java.util.List;
import java.util.stream.Collectors;

/** Funktionsaufruf name(arg1,arg2,...), z.B. sin(x) oder matrix([1,2],[3,4]) */
public class SymbolFunction extends CalcSymbol {

    public SymbolFunction(String name, List<CalcErgebnis> args) { super(name, args, false); }

    @Override protected String text(ZielEinheit ze) { return name + "(" + argText(ze) + ")"; }

    @Override protected String texForm(ZielEinheit ze) {
        List<String> a = args.stream().map(x -> x.toTex(ze)).collect(Collectors.toList());
        // Without arguments a0 is empty, so for example sqrt prints an empty root.
        String a0 = a.isEmpty() ? "" : a.get(0);
        switch (name) {
            case "sqrt": return "\\sqrt{" + a0 + "}";
            case "abs": return "\\left|" + a0 + "\\right|";
            case "exp": return "e^{" + a0 + "}";
            case "noopt": return a0;
            case "matrix":
                // If every argument is a vector, each becomes a pmatrix row with elements joined
                // by & and rows by a double backslash; otherwise the case falls through and prints
                // as \matrix with its arguments in parentheses.
                if (args.stream().allMatch(x -> x instanceof CalcVector))
                    return args.stream().map(x -> ((CalcVector) x).getElemente().stream().map(y -> y.toTex(ze))
                            .collect(Collectors.joining("&"))).collect(Collectors.joining("\\\\", "\\begin{pmatrix}", "\\end{pmatrix}"));
            case "sin": case "cos": case "tan": case "ln": case "log": case "sinh": case "cosh": case "tanh": case "arg":
            case "min": case "max": case "exp_": return "\\" + name + "\\left(" + String.join(",", a) + "\\right)";
            // Unknown names use \operatorname, with underscores escaped so TeX does not read them
            // as subscripts.
            default: return "\\operatorname{" + name.replace("_", "\\_") + "}\\left(" + String.join(",", a) + "\\right)";
        }
    }
}
