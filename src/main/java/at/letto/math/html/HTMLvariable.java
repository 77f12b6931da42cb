package at.letto.math.html;

import java.util.regex.Pattern;

/** Variable {name} oder {name;einheit} */
public class HTMLvariable extends HTMLnode {

    /** trennt "name;einheit" in die Gruppen var und einheit */
    public static final Pattern P_VAREINHEIT = Pattern.compile("^\\s*(?<var>[^;]+?)\\s*;\\s*(?<einheit>.*?)\\s*$", Pattern.DOTALL);

    private final String var;

    public HTMLvariable(String var) { this.var = var == null ? "" : var; }

    /** Text zwischen den Klammern */
    public String getVar() { return var; }
}
