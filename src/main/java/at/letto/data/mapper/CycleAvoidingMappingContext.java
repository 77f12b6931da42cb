package at.letto.data.mapper;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Merkt sich für einen ganzen Mapping-Aufruf, welches Quellobjekt auf welches Zielobjekt abgebildet wurde
 * (nach Objekt-Identität), damit Rückverweise (parent) nicht endlos rekursieren. Pro Aufruf ein neuer Kontext.
 */
public class CycleAvoidingMappingContext {

    private final Map<Object, Object> knownInstances = new IdentityHashMap<>();

    /** das schon erzeugte Ziel zu source, sonst null (auch für source == null) */
    @SuppressWarnings("unchecked")
    public <T> T getMappedInstance(Object source, Class<T> targetType) {
        if (source == null) return null;
        return (T) knownInstances.get(source);
    }

    public void storeMappedInstance(Object source, Object target) {
        if (source != null) knownInstances.put(source, target);
    }
}
