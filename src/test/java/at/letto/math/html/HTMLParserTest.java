/*
 * Checks how HTMLmain in GUI mode splits question text into a list of nodes. The node kinds are
 * plain text, {var} and {=formula} placeholders, {value, unit} literals, $…$ formulas, bracket
 * tags for images, questions, links and plugins, entities and nested HTML tags. One test covers
 * which markup becomes which node, one that malformed markup stays literal text, and one how tags
 * nest into a tree.
 */
package at.letto.math.html;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class HTMLParserTest {

    /**
     * Parses in GUI mode and returns only the top-level nodes.
     */
    private static List<HTMLnode> parse(String s) {
        return new HTMLmain(s, HTMLParser.HTMLPARSEMODE.GUI).getNodes();
    }

    /**
     * Casts to HTMLtext, so the test fails if the node has another type.
     */
    private static String text(HTMLnode n) {
        return ((HTMLtext) n).getText();
    }

    @Test
    void markupBecomesNodes() {
        // In {U;V} the unit follows the semicolon. {= marks a calculation, and the = is not part
        // of getFormel.
        List<HTMLnode> n = parse("Die Spannung ist {U;V}, der Strom {=U/R;mA}.");
        assertThat(n).hasSize(5);
        assertThat(text(n.get(0))).isEqualTo("Die Spannung ist ");
        assertThat(((HTMLvariable) n.get(1)).getVar()).isEqualTo("U;V");
        assertThat(text(n.get(2))).isEqualTo(", der Strom ");
        assertThat(((HTMLcalculate) n.get(3)).getFormel()).isEqualTo("U/R;mA");
        assertThat(text(n.get(4))).isEqualTo(".");

        // Inside $…$ the text is split again, and the braces of \frac{a}{b} become the variables a
        // and b. The spaces between the bracket tags are text nodes at indexes 1 and 3. The
        // entity, link, the spaced < IMG3 > and the calculation follow without gaps, and the inner
        // {x} stays part of the formula.
        n = parse("$U_1=\\frac{a}{b}$ [IMG0] [Q1]&nbsp;[LINK2 Skript]< IMG3 >{=f({x})}");
        HTMLformel f = (HTMLformel) n.get(0);
        assertThat(f.getNodes()).extracting(Object::getClass).containsExactly(HTMLtext.class, HTMLvariable.class, HTMLvariable.class);
        assertThat(text(f.getNodes().get(0))).isEqualTo("U_1=\\frac");
        assertThat(((HTMLvariable) f.getNodes().get(2)).getVar()).isEqualTo("b");
        assertThat(((HTMLimage) n.get(2)).getTag()).isEqualTo("IMG0");
        assertThat(((HTMLquestion) n.get(4)).getTag()).isEqualTo("Q1");
        assertThat(((HTMLentity) n.get(5)).getTag()).isEqualTo("nbsp");
        assertThat(((HTMLlink) n.get(6)).getTag()).isEqualTo("LINK2");
        assertThat(((HTMLlink) n.get(6)).getAttribs()).isEqualTo("Skript");
        assertThat(((HTMLimage) n.get(7)).getTag()).isEqualTo("IMG3");
        assertThat(((HTMLcalculate) n.get(8)).getFormel()).isEqualTo("f({x})");

        // {2.5, kOhm}, a number with a known unit, becomes a value node that carries both a parsed
        // unit and a target unit.
        HTMLwert w = (HTMLwert) parse("{2.5, kOhm}").get(0);
        assertThat(w.getWert()).isEqualTo("2.5");
        assertThat(w.getEinheit()).isEqualTo("kOhm");
        assertThat(w.getE()).isNotNull();
        assertThat(w.getZe()).isNotNull();
    }

    @Test
    void unreadableMarkupStaysText() {
        // Each string holds only markup that does not parse. Examples are an unclosed calculation,
        // a bare number, code or TeX in braces, an unknown unit, a second number where a unit
        // belongs, lone < and &, an unclosed plugin tag, tags without a number and an entity
        // broken by a space. Each must come back as one text node equal to the input.
        for (String s : new String[]{"{=1/(", "{12} und { x++; } und {\\rm V} und {5,xyz} und {1,2}", "a < b & c [PIT p", "[IMGx] [LINK] [Q]", "5 &euro ;"}) {
            List<HTMLnode> n = parse(s);
            assertThat(n).as(s).hasSize(1);
            assertThat(text(n.get(0))).isEqualTo(s);
        }
        // A null text gives an empty list.
        assertThat(parse(null)).isEmpty();
        // ein $ ohne Partner ist ein Dollarzeichen, $$ eine leere Formel
        assertThat(parse("5 $ Preis")).extracting(Object::getClass).containsExactly(HTMLtext.class, HTMLdollar.class, HTMLtext.class);
        List<HTMLnode> n = parse("$$");
        assertThat(((HTMLformel) n.get(0)).getNodes()).isEmpty();
        // kein Formelende über ein Tag hinweg
        assertThat(parse("$a<b>x</b>$")).extracting(Object::getClass)
                .containsExactly(HTMLdollar.class, HTMLtext.class, HTMLtag.class, HTMLdollar.class);
        // {=1/(} wird zur Berechnung, die beim Rendern fehlschlägt
        assertThat(((HTMLcalculate) parse("{=1/(}").get(0)).getFormel()).isEqualTo("1/(");
    }

    @Test
    void tagsBuildTheTree() {
        // Tag names are lower-cased and attributes are kept as the tag text. BR has no children,
        // and an unclosed td takes in what follows up to </tr>. The stray </i> and the comment
        // produce no nodes, which leaves three. A script body stays raw text, including < and {x}.
        List<HTMLnode> n = parse("<P class=\"x\">a<BR>b</p><table><tr><td>1<td>2</tr></table></i><!-- weg --><script>if (a<b) {x}</script>");
        HTMLtag p = (HTMLtag) n.get(0);
        assertThat(p.getTag()).isEqualTo("p");
        assertThat(p.getText()).isEqualTo("class=\"x\"");
        assertThat(p.getNodes()).extracting(Object::getClass).containsExactly(HTMLtext.class, HTMLtag.class, HTMLtext.class);
        assertThat(((HTMLtag) p.getNodes().get(1)).getNodes()).isEmpty();
        HTMLtag tr = (HTMLtag) ((HTMLtag) n.get(1)).getNodes().get(0);
        assertThat(tr.getNodes()).hasSize(1); // nicht geschlossenes td umschließt das folgende
        assertThat(n).hasSize(3);
        HTMLtag script = (HTMLtag) n.get(2);
        assertThat(text(script.getNodes().get(0))).isEqualTo("if (a<b) {x}");

        // Inside a listing, the unpaired $ stays in the text while {y} still becomes a variable.
        // [newpage] is a tag of its own. A quoted PIA parameter may contain ], PIT holds its own
        // text, and PIG closes itself.
        n = parse("<pre>[listing lang=\"java\"]int $x; {y}<br/>[/listing]</pre>[newpage][PIA p1 \"a]b\"]x[PIT p2 \"y\"]t[/PIT][PIG g \"z\"/][/PIA]");
        HTMLtag listing = (HTMLtag) ((HTMLtag) n.get(0)).getNodes().get(0);
        assertThat(listing.getTag()).isEqualTo("listing");
        assertThat(listing.getText()).isEqualTo("lang=\"java\"");
        assertThat(listing.getNodes()).extracting(Object::getClass).containsExactly(HTMLtext.class, HTMLvariable.class, HTMLtag.class);
        assertThat(text(listing.getNodes().get(0))).isEqualTo("int $x; ");
        assertThat(((HTMLtag) n.get(1)).getTag()).isEqualTo("newpage");
        HTMLtag pia = (HTMLtag) n.get(2);
        assertThat(pia.getTag()).isEqualTo("PIA");
        assertThat(pia.getText()).isEqualTo("p1 \"a]b\"");
        // The PIA children are the text x, a PIT with one text child, and a self-closing PIG whose
        // text drops the trailing /.
        assertThat(pia.getNodes()).extracting(x -> x instanceof HTMLtag t ? t.getTag() : text(x)).containsExactly("x", "PIT", "PIG");
        assertThat(((HTMLtag) pia.getNodes().get(1)).getNodes()).hasSize(1);
        assertThat(((HTMLtag) pia.getNodes().get(2)).getText()).isEqualTo("g \"z\"");
        assertThat(n).hasSize(3);
    }
}
