package at.letto.tools;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** JavaScript-Bibliothek, die ein Plugin im Browser benötigt */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class JavascriptLibrary {
    /** Name der Bibliothek */
    private String name;
    /** URL bzw. Pfad der Bibliothek */
    private String url;
    /** true wenn die Bibliothek lokal vom Plugin-Service geliefert wird */
    private boolean local;
}
