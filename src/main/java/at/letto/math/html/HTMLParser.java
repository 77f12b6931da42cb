/*
 * Turns a question text into HTMLnode children of a root HTMLparent. run() walks the string one
 * character at a time and hands '{', '$', '&', '[' and '<' to recognisers; each one either
 * consumes input and adds a node, returning true, or returns false so the character is kept as
 * text. A stack of Frames holds the open elements, and text gathers in the top frame's buffer
 * until it is flushed as an HTMLtext. Formulas between dollars are parsed by a nested parser in
 * formula mode. Any RuntimeException or StackOverflowError replaces the root's children with the
 * whole text as one HTMLtext.
 */
package at.letto.math.html;

import at.letto.tools.html.HTMLtool;

import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zerlegt einen Fragetext (HTML aus dem Editor mit eingebetteten Markierungen) in einen Knotenbaum.
 * Der Parser wirft nie eine Exception: Markierungen, die er nicht lesen kann, bleiben Text.
 */
public class HTMLParser {

    /** Parse-Modus */
    public enum HTMLPARSEMODE {
        /** vollständiges Editor-Markup */
        GUI
    }

    /**
     * These elements never get a frame, so whatever follows them becomes a sibling, not a child.
     */
    private static final Set<String> VOID = Set.of("br", "img", "hr", "input", "meta", "link", "col", "source",
            "area", "base", "wbr", "param", "embed", "track");
    /**
     * Either bracket type is accepted on each side, so "[IMG3>" matches as well; group 1 is for
     * example "IMG3" or "Q12".
     */
    private static final Pattern P_IMGQ = Pattern.compile("[<\\[]\\s*(IMG[0-9]+|Q[0-9]+)\\s*[>\\]]");
    /**
     * "[LINK2 hier klicken]" gives group 1 "LINK2" and group 2 "hier klicken"; the text may not
     * contain brackets or newlines.
     */
    private static final Pattern P_LINK = Pattern.compile("\\[\\s*(LINK[0-9]+)(?:\\s+([^\\[\\]\\n]*))?\\]");
    /**
     * The lookahead needs whitespace, ']' or '/' after the name, so "[listings]" is not a tag.
     */
    private static final Pattern P_BRACKET = Pattern.compile("\\[(/?)(listing|PIA|PIT|PIG|newpage)(?=[\\s\\]/])", Pattern.CASE_INSENSITIVE);
    private static final Pattern P_TAG = Pattern.compile("<(/?)([A-Za-z][A-Za-z0-9]*)(?=[\\s>/])");
    private static final Pattern P_IDENT = Pattern.compile("^[a-zA-Z]+[a-zA-Z0-9_]*$");
    /**
     * "{1.5e3, kW}" gives group 1 "1.5e3" and group 2 "kW"; the unit may not start with a digit, a
     * space, ',' or ';'.
     */
    private static final Pattern P_WERT = Pattern.compile("^\\s*([-+]?[0-9]+(?:\\.[0-9]+)?(?:[eE][-+]?[0-9]+)?)\\s*,\\s*([^0-9\\s,;].*?)\\s*$", Pattern.DOTALL);

    /** offenes Element beim Parsen */
    private static final class Frame {
        final HTMLparent node;
        final String name;      // Name des Elements, null für die Wurzel
        final boolean bracket;  // [listing], [PIA] ... statt <tag>
        /**
         * True inside any listing, inherited by nested frames; dollar signs there stay plain text.
         */
        final boolean listing;
        final StringBuilder text = new StringBuilder();
        Frame(HTMLparent node, String name, boolean bracket, boolean listing) {
            this.node = node; this.name = name; this.bracket = bracket; this.listing = listing;
        }
    }

    private final String s;
    /**
     * True only in the nested parser for $...$, which stops a '$' inside a formula from being read
     * as a formula.
     */
    private final boolean formel;
    private final Vector<Frame> stack = new Vector<>();
    private int pos = 0;

    private HTMLParser(String s, HTMLparent root, boolean formel) {
        this.s = s;
        this.formel = formel;
        // The root frame sits at index 0 and is never popped, since run() and closeTag() both stop
        // above it.
        stack.add(new Frame(root, null, false, false));
    }

    /** Parst text in die Unterknoten von root; wirft nie eine Exception */
    public static void parse(String text, HTMLparent root) {
        if (text == null || text.isEmpty()) return;
        try {
            new HTMLParser(text, root, false).run();
        } catch (RuntimeException | StackOverflowError e) {
            // Partly built nodes are thrown away first, so the fallback text is the only child.
            root.getNodes().clear();
            root.getNodes().add(new HTMLtext(text));
        }
    }

    private Frame top() { return stack.lastElement(); }

    private void flush() {
        Frame f = top();
        if (f.text.length() > 0) {
            f.node.getNodes().add(new HTMLtext(f.text.toString()));
            f.text.setLength(0);
        }
    }

    private void add(HTMLnode n) {
        // Flushing first keeps pending text ahead of the new node.
        flush();
        top().node.getNodes().add(n);
    }

    private void run() {
        int n = s.length();
        while (pos < n) {
            char c = s.charAt(pos);
            boolean done = false;
            switch (c) {
                case '{': done = brace(); break;
                // dollar() runs only outside formulas and listings, thanks to short-circuit
                // evaluation.
                case '$': done = !formel && !top().listing && dollar(); break;
                case '&': done = entity(); break;
                case '[': done = imgQ() || link() || bracketTag(); break;
                // imgQ() must come before htmlTag(), otherwise "<IMG1>" would become an element
                // named "img1".
                case '<': done = imgQ() || comment() || htmlTag(); break;
                default:
            }
            if (!done) top().text.append(s.charAt(pos++));
        }
        // Elements still open at the end are closed implicitly, and each frame's remaining text is
        // flushed into its own element.
        while (stack.size() > 1) { flush(); stack.remove(stack.size() - 1); }
        flush();
    }

    /** {=formel}, {name}, {name;einheit}, {wert,einheit} */
    private boolean brace() {
        if (s.startsWith("{=", pos)) {
            // Braces are counted, so "{=a{b}c}" gives the formula "a{b}c"; without a balanced '}'
            // the '{' stays text.
            int depth = 0;
            for (int i = pos; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '{') depth++;
                else if (c == '}' && --depth == 0) {
                    add(new HTMLcalculate(s.substring(pos + 2, i)));
                    pos = i + 1;
                    return true;
                }
            }
            return false;
        }
        int end = s.indexOf('}', pos + 1);
        if (end < 0) return false;
        String inner = s.substring(pos + 1, end);
        // Nested braces, tags, newlines or blank content mean this is no placeholder.
        if (inner.indexOf('{') >= 0 || inner.indexOf('<') >= 0 || inner.indexOf('\n') >= 0 || inner.trim().isEmpty()) return false;
        String dec = HTMLtool.XMLToString(inner);
        Matcher m = HTMLvariable.P_VAREINHEIT.matcher(dec);
        // The name is the "var" group of HTMLvariable.P_VAREINHEIT when that finds a match, else
        // the whole trimmed decoded text.
        String name = m.find() ? m.group("var") : dec.trim();
        HTMLnode node = null;
        // HTMLvariable receives the raw, undecoded text; a name that is not an identifier is tried
        // as a value with a unit instead.
        if (P_IDENT.matcher(name).matches()) node = new HTMLvariable(inner);
        else if ((m = P_WERT.matcher(dec)).find()) {
            try {
                node = new HTMLwert(m.group(1), m.group(2));
            } catch (RuntimeException e) {
                // Wert oder Einheit nicht lesbar: bleibt Text
            }
        }
        if (node == null) return false;
        add(node);
        pos = end + 1;
        return true;
    }

    /** $formel$, $$ ist ein leere Formel (Dollarzeichen), ein $ ohne Partner ist ein HTMLdollar */
    private boolean dollar() {
        int end = s.indexOf('$', pos + 1);
        String inner = end < 0 ? null : s.substring(pos + 1, end);
        // With no closing '$', or with a tag inside as in "$a<b>c$", only one HTMLdollar is
        // emitted and pos moves by one, so a later '$' can still open a formula. "$$" gives an
        // empty formula.
        if (inner == null || P_TAG.matcher(inner).find() || P_BRACKET.matcher(inner).find()) {
            add(new HTMLdollar());
            pos++;
            return true;
        }
        HTMLformel f = new HTMLformel();
        // Errors in the nested parse propagate to the catch in parse().
        new HTMLParser(inner, f, true).run();
        add(f);
        pos = end + 1;
        return true;
    }

    private boolean entity() {
        // region() plus lookingAt() anchors the match at pos.
        Matcher m = HTMLtool.P_ENTITY.matcher(s).region(pos, s.length());
        if (!m.lookingAt()) return false;
        add(new HTMLentity(m.group(1)));
        pos = m.end();
        return true;
    }

    /** [IMGn], <IMGn>, [Qn], <Qn> auch mit Leerzeichen */
    private boolean imgQ() {
        Matcher m = P_IMGQ.matcher(s).region(pos, s.length());
        if (!m.lookingAt()) return false;
        String t = m.group(1);
        add(t.startsWith("IMG") ? new HTMLimage(t) : new HTMLquestion(t));
        pos = m.end();
        return true;
    }

    /** [LINKn] oder [LINKn text] */
    private boolean link() {
        Matcher m = P_LINK.matcher(s).region(pos, s.length());
        if (!m.lookingAt()) return false;
        add(new HTMLlink(m.group(1), m.group(2)));
        pos = m.end();
        return true;
    }

    /** Ende eines Tags (">" oder "]") ausserhalb von Anführungszeichen suchen, -1 wenn keines */
    private int tagEnd(int from, char close) {
        // q holds the open quote character. Brackets honour only double quotes and backslash
        // escapes, tags honour both quote kinds, and a bare '<' ends the tag search with -1.
        char q = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (q != 0) {
                if (c == '\\' && close == ']') i++;
                else if (c == q) q = 0;
            } else if (c == '"' || (c == '\'' && close == '>')) q = c;
            else if (c == close) return i;
            else if (c == '<' && close == '>') return -1;
        }
        return -1;
    }

    /** [listing ...], [/listing], [newpage], [PIA ...] ... [/PIA], [PIT ...] ... [/PIT], [PIG .../] */
    private boolean bracketTag() {
        Matcher m = P_BRACKET.matcher(s).region(pos, s.length());
        if (!m.lookingAt()) return false;
        String name = m.group(2).toLowerCase(Locale.ROOT);
        // listing and newpage are kept lower case, the PI names upper case.
        if (!name.equals("listing") && !name.equals("newpage")) name = name.toUpperCase(Locale.ROOT);
        int end = tagEnd(m.end(), ']');
        if (end < 0) return false;
        String attr = s.substring(m.end(), end).trim();
        if (!m.group(1).isEmpty()) return closeTag(name, true, end);
        if (name.equals("newpage")) {
            // "[newpage x]" is rejected and stays text.
            if (!attr.isEmpty()) return false;
            add(new HTMLtag(name, ""));
            pos = end + 1;
            return true;
        }
        boolean empty = attr.endsWith("/");
        if (empty) attr = attr.substring(0, attr.length() - 1).trim();
        HTMLtag t = new HTMLtag(name, attr);
        add(t);
        pos = end + 1;
        // Container nur, wenn ein schließendes Tag folgt
        if (!empty && s.toLowerCase(Locale.ROOT).indexOf("[/" + name.toLowerCase(Locale.ROOT) + "]", pos) >= 0)
            stack.add(new Frame(t, name, true, name.equals("listing") || top().listing));
        return true;
    }

    /** schließt das passende offene Element; ein unpassendes Ende wird übergangen */
    private boolean closeTag(String name, boolean bracket, int end) {
        // The search runs from the innermost frame outwards, and bracket and HTML frames only
        // match their own kind.
        for (int i = stack.size() - 1; i > 0; i--) {
            Frame f = stack.get(i);
            if (f.bracket == bracket && name.equals(f.name)) {
                // Every frame above the match, and the match itself, is popped and flushed.
                while (stack.size() > i) { flush(); stack.remove(stack.size() - 1); }
                break;
            }
            // An HTML end tag never closes anything outside an open bracket element.
            if (f.bracket && !bracket) break;
        }
        // An end tag with no match is still consumed and adds no node.
        pos = end + 1;
        return true;
    }

    /** <!-- Kommentar --> wird entfernt */
    private boolean comment() {
        if (!s.startsWith("<!--", pos)) return false;
        int end = s.indexOf("-->", pos + 4);
        // An unterminated comment swallows the rest of the text.
        pos = end < 0 ? s.length() : end + 3;
        return true;
    }

    /** HTML-Element, Endtag oder leeres Element */
    private boolean htmlTag() {
        Matcher m = P_TAG.matcher(s).region(pos, s.length());
        if (!m.lookingAt()) return false;
        int end = tagEnd(m.end(), '>');
        if (end < 0) return false;
        String name = m.group(2).toLowerCase(Locale.ROOT);
        if (!m.group(1).isEmpty()) return closeTag(name, false, end);
        String attr = s.substring(m.end(), end).trim();
        boolean empty = attr.endsWith("/");
        if (empty) attr = attr.substring(0, attr.length() - 1).trim();
        HTMLtag t = new HTMLtag(name, attr);
        add(t);
        pos = end + 1;
        if (empty || VOID.contains(name)) return true;
        if (name.equals("script") || name.equals("style")) {
            // Script and style content is kept raw as one text node up to the first "</name",
            // matched case-insensitively.
            int e = s.toLowerCase(Locale.ROOT).indexOf("</" + name, pos);
            if (e < 0) e = s.length();
            if (e > pos) t.getNodes().add(new HTMLtext(s.substring(pos, e)));
            // Skips past the '>' of the end tag, or to the end of the text if there is none.
            int close = s.indexOf('>', e);
            pos = close < 0 ? s.length() : close + 1;
            return true;
        }
        stack.add(new Frame(t, name, false, name.equals("listing") || top().listing));
        return true;
    }
}
