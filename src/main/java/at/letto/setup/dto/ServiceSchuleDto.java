package at.letto.setup.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Eine Schule, wie sie der Setup-Service liefert */
@Getter @Setter @NoArgsConstructor
public class ServiceSchuleDto {
    /** Kurzname der Schule (= Schule im Token) */
    private String shortname;
    /** Basis-URI des Daten-Services der Schule */
    private String dataUri;
}
