/*
 * Checks PluginInfo.searchForPlugins, which scans text for PIT, PIA and PIG plugin tags. It
 * returns one PluginInfo per tag with its type, name, parameters and the plugin object found by
 * name. It also records the offsets of the opening tag and of any enclosed body.
 */
package at.letto.math.plugins;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class PluginInfoTest {

    @Test
    void findsSingleTagWithNameAndParams() {
        // The plugin object is looked up by name through LettoQuestion.getPlugin.
        LettoQuestion qc = mock(LettoQuestion.class);
        LettoPlugin p1 = mock(LettoPlugin.class);
        when(qc.getPlugin("p1")).thenReturn(p1);
        String t = "a [PIT p1 \"x=1\"] b";
        List<PluginInfo> l = PluginInfo.searchForPlugins(t, qc);
        assertThat(l).hasSize(1);
        PluginInfo pi = l.get(0);
        assertThat(pi.getTyp()).isEqualTo("PIT");
        assertThat(pi.name).isEqualTo("p1");
        assertThat(pi.getParams()).isEqualTo("x=1");
        assertThat(pi.getPluginObj()).isSameAs(p1);
        // posStart and posEnd span the whole opening tag, so the text from posEnd on is what
        // follows it.
        assertThat(t.substring(pi.posStart, pi.posEnd)).isEqualTo("[PIT p1 \"x=1\"]");
        assertThat(t.substring(pi.posEnd)).isEqualTo(" b");
    }

    @Test
    void blocksNestedTagsAndUnquotedParams() {
        // PIA encloses a PIG and a PIT. The PIT parameters carry escaped quotes, the PIG closes
        // itself with unquoted parameters, and one more PIG follows outside.
        String t = "x[PIA a \"q\"]vor[PIG g w=50/]mitte[PIT h k \\\"z\\\"]alt[/PIT]nach[/PIA]y[PIG z]";
        List<PluginInfo> l = PluginInfo.searchForPlugins(t, null);
        assertThat(l).extracting(PluginInfo::getTyp).containsExactly("PIA", "PIG", "PIT", "PIG");
        PluginInfo pia = l.get(0), pig = l.get(1), pit = l.get(2);
        // For a block tag, posEnd lies after the closing [/PIA], and startPluginMsg to
        // endPluginMsg is the body between the tags. The nested tags are still listed separately,
        // with posStart inside the outer block.
        assertThat(t.substring(pia.startPluginMsg, pia.endPluginMsg)).startsWith("vor[PIG").endsWith("[/PIT]nach");
        assertThat(t.substring(pia.posEnd)).isEqualTo("y[PIG z]");
        assertThat(pig.name).isEqualTo("g");
        assertThat(pig.getParams()).isEqualTo("w=50");
        assertThat(pig.posStart).isLessThan(pia.posEnd);
        assertThat(pit.getParams()).isEqualTo("k \\\"z\\\"");
        assertThat(t.substring(pit.startPluginMsg, pit.endPluginMsg)).isEqualTo("alt");
        assertThat(t.substring(pit.posEnd)).startsWith("nach");
        // Without a LettoQuestion the plugin object is null, and toHtml renders a fixed notice.
        assertThat(l.get(3).getPluginObj()).isNull();
        assertThat(l.get(3).toHtml(null, false)).isEqualTo("<br/>Plugin not defined<br/>");

        // pluginPatternPI also matches a [PI …] tag with a name followed by another word.
        assertThat(PluginInfo.pluginPatternPI.matcher("[PI p1 Plot \"x=1\"]").find()).isTrue();
    }
}
