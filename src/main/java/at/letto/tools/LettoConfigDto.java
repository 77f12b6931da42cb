package at.letto.tools;

import lombok.Getter;

/** Einstellungen für eine Fragenberechnung: Pfad des Maxima-Programms und Maxima-Makros */
@Getter
public class LettoConfigDto {

    /** Pfad des Maxima-Programms */
    private final String maximaPath;
    /** Maxima-Makros (Inhalt von letto.mac) */
    private final String moodlemac;

    /** @param key Lizenz der Installation (wird von keiner Berechnung gelesen) */
    public LettoConfigDto(LicenseKey key, String maximaPath, String lettoMac) {
        this.maximaPath = maximaPath;
        this.moodlemac = lettoMac;
    }
}
