package at.letto.math.html;

/** Link auf eine Datei [LINKn text] */
public class HTMLlink extends HTMLnode {

    private final String tag;
    private final String attribs;

    public HTMLlink(String tag, String attribs) {
        this.tag = tag;
        this.attribs = attribs == null ? "" : attribs.trim();
    }

    /** LINKn */
    public String getTag() { return tag; }

    /** Linktext, nie null */
    public String getAttribs() { return attribs; }
}
