package at.letto.tools;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/** Umwandlung von Objekten in JSON und zurück (Jackson) */
public final class JSON {

    /**
     * Gemeinsamer, thread-sicherer Mapper. Eigenschaften und Map-Schlüssel werden sortiert,
     * damit dasselbe Objekt immer denselben Text ergibt (der Datei-Cache vergleicht Texte).
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
            .build();

    private JSON() {}

    /** @return der Mapper mit den Einstellungen dieser Klasse */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /** @return das Objekt als JSON-Text oder null, wenn es nicht umgewandelt werden kann */
    public static String objToJson(Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (Exception e) {
            System.err.println("JSON.objToJson: " + e.getMessage());
            return null;
        }
    }

    /** @return das aus dem JSON-Text gelesene Objekt oder null bei leerem oder fehlerhaftem Text */
    public static <T> T jsonToObj(String json, Class<T> cls) {
        if (json == null || json.isBlank()) return null;
        try {
            return MAPPER.readValue(json, cls);
        } catch (Exception e) {
            return null;
        }
    }
}
