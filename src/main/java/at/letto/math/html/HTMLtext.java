/*
 * Leaf holding raw source text, with null stored as an empty string.
 */
package at.letto.math.html;

/** unveränderter Quelltext */
public class HTMLtext extends HTMLnode {

    private final String text;

    public HTMLtext(String text) { this.text = text == null ? "" : text; }

    public String getText() { return text; }
}
