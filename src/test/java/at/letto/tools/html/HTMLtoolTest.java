/*
 * Fixes how HTMLtool decodes entities and escapes text, and how Tex.stringToTex escapes TeX
 * special characters.
 */
package at.letto.tools.html;

import at.letto.tools.tex.Tex;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class HTMLtoolTest {

    @Test
    void entitiesAndEscaping() {
        // Named, decimal and hex entities are decoded exactly once, so &amp;amp; ends as &amp;,
        // while an unknown entity and a lone & stay as they are.
        assertThat(HTMLtool.XMLToString("a&nbsp;&lt;b&gt; &amp;amp; &quot;&#65;&#x42;&Omega;&auml; &foo; &")).isEqualTo("a <b> &amp; \"ABΩä &foo; &");
        assertThat(HTMLtool.XMLToString(null)).isEmpty();
        assertThat(HTMLtool.StringToXML("<a href=\"x\">&</a>")).isEqualTo("&lt;a href=&quot;x&quot;&gt;&amp;&lt;/a&gt;");
        // redText wraps its text without escaping, while colorText escapes it first.
        assertThat(HTMLtool.redText("Fehler<br>")).isEqualTo("<span style=\"color:red\">Fehler<br></span>");
        assertThat(HTMLtool.colorText("a<b", "green")).isEqualTo("<span style=\"color:green\">a&lt;b</span>");
        assertThat(Tex.stringToTex("$")).isEqualTo("\\$");
        assertThat(Tex.stringToTex("50% von a_1 & {x} \\ ^", false)).isEqualTo("50\\% von a\\_1 \\& \\{x\\} \\textbackslash{} \\^{}");
        // With true, the text passes through unchanged.
        assertThat(Tex.stringToTex("a_1 & {x}", true)).isEqualTo("a_1 & {x}");
    }
}
