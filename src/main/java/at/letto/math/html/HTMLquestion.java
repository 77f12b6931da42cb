package at.letto.math.html;

/** Platzhalter [Qn] einer Teilfrage, tag ist Qn */
public class HTMLquestion extends HTMLnode {

    private final String tag;

    public HTMLquestion(String tag) { this.tag = tag == null ? "" : tag; }

    public String getTag() { return tag; }
}
