package at.letto.tools.tex;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.File;

/** Zustand eines TeX-Drucklaufes */
@Data
@NoArgsConstructor
public class TexPrintContext {
    /** aktuelle Tabellenspalte, 0 am Zeilenanfang */
    private int spalte = 0;
    /** Verzeichnis für temporäre Bilder */
    private File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    /** Zähler der angelegten Bilder */
    private int imgCounter = 0;
}
