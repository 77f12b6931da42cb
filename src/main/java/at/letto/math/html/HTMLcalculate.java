package at.letto.math.html;

/** Berechnung {=formel}, formel ist der Text zwischen {= und } inkl. Präfix und Einheit */
public class HTMLcalculate extends HTMLnode {

    private final String formel;

    public HTMLcalculate(String formel) { this.formel = formel == null ? "" : formel; }

    public String getFormel() { return formel; }
}
