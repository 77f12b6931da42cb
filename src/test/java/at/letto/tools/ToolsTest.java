/*
 * Checks two helpers. JSON writes map keys in sorted order, ignores unknown properties and returns
 * null for broken, empty or null input. Cmd.writefile writes text as UTF-8 and creates missing
 * folders.
 */
package at.letto.tools;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class ToolsTest {

    public static class Item {
        public String name;
        public Map<String, Integer> werte;
    }

    @Test
    void jsonIsDeterministicAndBadInputGivesNull() {
        Item i = new Item();
        i.name = "x";
        // The HashMap holds the keys b, a and c, and the expected JSON lists them as a, b, c, so
        // the output does not depend on map iteration order.
        i.werte = new java.util.HashMap<>(Map.of("b", 2, "a", 1, "c", 3));
        String json = JSON.objToJson(i);
        assertThat(json).isEqualTo("{\"name\":\"x\",\"werte\":{\"a\":1,\"b\":2,\"c\":3}}");
        assertThat(JSON.objToJson(JSON.jsonToObj(json, Item.class))).isEqualTo(json);
        assertThat(JSON.jsonToObj("{\"name\":\"y\",\"unbekannt\":1}", Item.class).name).isEqualTo("y");

        assertThat(JSON.jsonToObj("{kaputt", Item.class)).isNull();
        assertThat(JSON.jsonToObj("", Item.class)).isNull();
        assertThat(JSON.jsonToObj(null, Item.class)).isNull();
    }

    @Test
    void writefileWritesExactlyAndCreatesFolders(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("a/b/c/question.json");
        String text = "{\"ä\":1}\nzweite Zeile";
        Cmd.writefile(text, f.toString());
        // The bytes must match exactly: ä takes two bytes in UTF-8 and no line break is added at
        // the end, and writing "" afterwards truncates the file to zero bytes.
        assertThat(Files.readAllBytes(f)).isEqualTo(text.getBytes("UTF-8"));
        Cmd.writefile("", f.toString());
        assertThat(Files.size(f)).isZero();
    }
}
