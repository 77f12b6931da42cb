package at.letto.setup.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Eine Schule, wie sie der Setup-Service liefert */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class ServiceSchuleDto {
    /** Kurzname der Schule (= Schule im Token) */
    private String shortname;
    /** Name der Schule */
    private String name;
    /** Basis-URI des Daten-Services der Schule */
    private String dataUri;
}
