package at.letto.tools;

/**
 * Lizenz einer Installation. Diese Ausgabe kennt kein Lizenzformat: sie gibt für keine
 * Beispielsammlung einen Schlüssel frei, verschlüsselte Fragen bleiben verschlüsselt.
 */
public class LicenseKey {

    /**
     * @param licence Lizenztext aus der Einstellung letto.license (darf leer oder ungültig sein, es wird nie eine Ausnahme geworfen)
     * @param secret  Geheimnis zum Prüfen der Lizenz (ohne bekanntes Lizenzformat nicht verwendet)
     */
    public LicenseKey(String licence, String secret) {
    }

    /** @return den Schlüssel der lizenzierten Beispielsammlung oder null, wenn die Lizenz sie nicht abdeckt (immer) */
    public String getKeyForBeispielsammlung(String name) {
        return null;
    }
}
