package at.letto.tools;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Einstellungen für eine Fragenberechnung: Lizenz, Pfad des Maxima-Programms und Maxima-Makros */
@Getter @Setter @NoArgsConstructor
public class LettoConfigDto {

    private LicenseKey licenseKey;
    /** Pfad des Maxima-Programms */
    private String maximaPath;
    /** Maxima-Makros (Inhalt von letto.mac) */
    private String moodlemac;

    public LettoConfigDto(LicenseKey key, String maximaPath, String lettoMac) {
        this.licenseKey = key;
        this.maximaPath = maximaPath;
        this.moodlemac = lettoMac;
    }
}
