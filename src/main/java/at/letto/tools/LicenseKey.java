package at.letto.tools;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lizenz einer Installation. Diese Ausgabe kennt kein Lizenzformat: sie gibt für keine
 * Beispielsammlung einen Schlüssel frei, verschlüsselte Fragen bleiben verschlüsselt.
 */
@Getter @Setter @NoArgsConstructor
public class LicenseKey {

    /** Lizenztext aus der Einstellung letto.license */
    private String licence = "";

    /**
     * @param licence Lizenztext (darf leer oder ungültig sein, es wird nie eine Ausnahme geworfen)
     * @param secret  Geheimnis zum Prüfen der Lizenz (ohne bekanntes Lizenzformat nicht verwendet)
     */
    public LicenseKey(String licence, String secret) {
        this.licence = licence == null ? "" : licence;
    }

    /** @return den Schlüssel der lizenzierten Beispielsammlung oder null, wenn die Lizenz sie nicht abdeckt (immer) */
    public String getKeyForBeispielsammlung(String name) {
        return null;
    }
}
