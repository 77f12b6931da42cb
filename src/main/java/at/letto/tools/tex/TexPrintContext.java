package at.letto.tools.tex;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Zustand eines TeX-Drucklaufes */
@Data
@NoArgsConstructor
public class TexPrintContext {
    /** aktuelle Tabellenspalte, 0 am Zeilenanfang */
    private int spalte = 0;
}
