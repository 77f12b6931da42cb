package at.letto.data.dto.tests;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Einstellungen eines Tests */
@Getter @Setter @NoArgsConstructor
public class TestEigenschaftsDto {
    /** Abzug, wenn bei einer Einfachauswahl mehrere Antworten gewählt wurden */
    private boolean abzugBeiMehrfachantwort;
}
