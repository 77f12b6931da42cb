/*
 * Parses a value-range definition with an optional type prefix, plus an output-unit string, into
 * public fields. The constructor first reads the unit string into a unit (einheit) and a complex
 * display mode (cm). It then matches the range definition against a fixed order of prefix
 * patterns. The first pattern that matches sets the data type (modi), strips the prefix from zb,
 * and fills the digit counts and the sizes m1/m2. The complex patterns may override cm only when
 * the unit string left it at standard.
 */
package at.letto.questionservice.service;

import at.letto.math.Werte;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.question.dto.DatasetrenderDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZahlenBereich {
    public ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.standard; // gewuenschte komplexe Darstellung
    public Einheit einheit = null;            // gewuenschte Einheit mit der der Wert ausgegeben werden soll
    // ermittelte Parameter
    public String zb;      // Formatanweisungen aus Feld
    public String zbw;      // Typ der komplexen Zahl in dem aufgerufenen Format c: (bei c ist das rkart für cj )
    public DatasetrenderDTO.DATASETTYPE modi;  // für welchen Datentype
    public int ziffern;        // Formatanweisungen für Double-Darstellung
    public int m1;
    public int m2; // Matrixgrössen bzw. Laengen bei Regex
    public int ziffernGen;

    /**
     * Zahlenbereich-Definition auswerten (Datentyp, Formatierung und Einheit)
     *
     * @param zahlenbereich Definition des Zahlenbereichs mit optionalem Typ-Praefix
     * @param einheit       mit , separierte Einheit und komplexe Darstellung
     */
    public ZahlenBereich(String zahlenbereich, String einheit) {

        // erzeugen einer normierten Einheit aus des Strings
        try {
            String ehs = einheit;
            // A leading "=" is dropped, so "=V,pol" and "V,pol" give the same result.
            if (ehs.startsWith("=")) ehs = ehs.substring(1);
            // einzelne Einheitenteile durch , separert.
            String[] ex = ehs.split(",");
            // Each comma part that exactly names a COMPLEXMODE sets cm. Every other part is parsed
            // as an SI unit, so the last such part wins. Any parse exception leaves the values
            // reached so far.
            for (String exx : ex) {
                boolean ok = false;
                for (ZielEinheit.COMPLEXMODE cx : ZielEinheit.COMPLEXMODE.values()) if (cx.toString().equals(exx.trim())) {
                    ok = true;
                    this.cm = cx;
                }
                if (!ok) this.einheit = EinheitenParser.parseSIEinheit(exx);
            }
            if (this.einheit == null) this.einheit = Einheit.EINS;
        } catch (Exception e) { }
        // An empty unit string gives no unit at all, overriding the EINS fallback.
        if (einheit.length() == 0) this.einheit = null;

        zb = zahlenbereich;
        zbw = "";
        // String, sorted-string and regex definitions keep their whitespace as content. All other
        // definitions lose every whitespace character before matching, so "F 3 : 1..5" reads as
        // "F3:1..5".
        if (!zb.startsWith("sS") && !zb.startsWith("S") && !zb.startsWith("R")) zb = zb.replaceAll("\\s", "");
        Matcher m;
        m1 = 0;
        m2 = 0;  // nur bei Matrix, Vektor und Regex gesetzt
        ziffern = Werte.PRINTPREC;
        ziffernGen = 4;  // Standardgroesse bei Eingabefeld
        // "I:" must be tested before the bare "I" pattern further down, which keeps the whole
        // string including the "I".
        if ((m = Pattern.compile("^I:(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.INT;
            zb = m.group(1);
        } else if ((m = Pattern.compile("^M(\\d+)x(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.MATRIX;
            m1 = Integer.parseInt(m.group(1));
            m2 = Integer.parseInt(m.group(2));
            zb = m.group(3);
        } else if ((m = Pattern.compile("^M(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.REGULARMATRIX;
            m1 = Integer.parseInt(m.group(1));
            zb = m.group(2);
        } else if ((m = Pattern.compile("^V(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.VECTOR;
            m1 = Integer.parseInt(m.group(1));
            zb = m.group(2);
        } else if ((m = Pattern.compile("^F(\\d*):(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.DOUBLE;
            try {
                // An empty digit group, as in "F:", makes parseInt throw, which keeps the defaults
                // Werte.PRINTPREC and 4.
                ziffernGen = ziffern = Integer.parseInt(m.group(1));
            } catch (Exception e) {
            }
            zb = m.group(2);
        } else if ((m = Pattern.compile("^[cC](\\d*):([^r]*)arg([^r].*°?)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.COMPLEXPOL;
            try {
                ziffernGen = ziffern = Integer.parseInt(m.group(1));
            } catch (Exception e) {
            }
            zb = m.group(2);
            zbw = m.group(3);
            // With cm still standard, "°" chooses poldeg and no "°" pol; a cm taken from the unit
            // is kept.
            if (cm == ZielEinheit.COMPLEXMODE.standard) if (zbw.contains("°")) cm = ZielEinheit.COMPLEXMODE.poldeg;
            else cm = ZielEinheit.COMPLEXMODE.pol;
        } else if ((m = Pattern.compile("^[cC](\\d*):([^ij]*)[ij]([^ij].*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.COMPLEXKAR;
            try {
                ziffernGen = ziffern = Integer.parseInt(m.group(1));
            } catch (Exception e) {
            }
            zb = m.group(2);
            zbw = m.group(3);
            // The check looks for "j" anywhere in the whole original definition, not only at the
            // imaginary unit. So "c:0..5j1..2" selects kartj, and an "i" gives karti.
            if (cm == ZielEinheit.COMPLEXMODE.standard) if (zahlenbereich.contains("j")) cm = ZielEinheit.COMPLEXMODE.kartj;
            else cm = ZielEinheit.COMPLEXMODE.karti;
        } else if ((m = Pattern.compile("^[cC](\\d*):([^ijr]*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.COMPLEX;
            try {
                ziffernGen = ziffern = Integer.parseInt(m.group(1));
            } catch (Exception e) {
            }
            zb = m.group(2);
            if (cm == ZielEinheit.COMPLEXMODE.standard) cm = ZielEinheit.COMPLEXMODE.pol;
        } else if ((m = Pattern.compile("^I(.*)$").matcher(zb)).find()) {
            // Without a colon, zb stays unchanged, prefix included.
            modi = DatasetrenderDTO.DATASETTYPE.INT;
        } else if ((m = Pattern.compile("^S:(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.STRING;
            zb = m.group(1);
        } else if ((m = Pattern.compile("^R:(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.REGEXP;
            zb = m.group(1);
            // For "R:abc", m1 is 1 and m2 is the pattern length plus 5, which is 8.
            m1 = 1;
            m2 = zb.length() + 5;
        } else if ((m = Pattern.compile("^R(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.REGEXP;
            m1 = Integer.parseInt(m.group(1));
            // "R5:" sets both bounds to 5, while "R3-8:" sets m1=3 and m2=8.
            m2 = Integer.parseInt(m.group(1));
            zb = m.group(2);
        } else if ((m = Pattern.compile("^R(\\d+)\\-(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.REGEXP;
            m1 = Integer.parseInt(m.group(1));
            m2 = Integer.parseInt(m.group(2));
            zb = m.group(3);
        } else if ((m = Pattern.compile("^sI:(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.SORTEDINT;
            zb = m.group(1);
        } else if ((m = Pattern.compile("^sF:(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.SORTEDFLOAT;
            zb = m.group(1);
        } else if ((m = Pattern.compile("^sS:(.*)$").matcher(zb)).find()) {
            modi = DatasetrenderDTO.DATASETTYPE.SORTEDSTRING;
            zb = m.group(1);
        } else {
            // Definitions with no known prefix are taken as plain double ranges, with zb left as
            // is.
            modi = DatasetrenderDTO.DATASETTYPE.DOUBLE;
        }
    }
}
