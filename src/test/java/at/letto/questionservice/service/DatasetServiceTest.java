/*
 * Each dataset value is round-tripped the way a stored question reloads it. DatasetService draws a
 * value per definition and number into a VarHash. The hash is written as a string and split again,
 * and setDatasetWert must rebuild the same type and text. Further tests fix how setDatasetItem
 * edits one item and how ZahlenBereich reads the polar mode.
 */
package at.letto.questionservice.service;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcLong;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.question.dto.DatasetrenderDTO;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class DatasetServiceTest {

    /**
     * Builds a definition from a range string, unit, limits, decimals and a ";"-separated item
     * list. An empty list gets itemcount 0, because "".split(";") would give one empty element;
     * "3;4;5" gives 3.
     */
    private static DatasetrenderDTO ds(String name, String zb, String einheit, double min, double max, int dec, String items) {
        DatasetrenderDTO d = new DatasetrenderDTO();
        d.setName(name);
        d.setZahlenbereich(zb);
        d.setEinheit(einheit);
        d.setMinimum(min);
        d.setMaximum(max);
        d.setDecimals(dec);
        d.setItems(items);
        d.setItemcount(items.isEmpty() ? 0 : items.split(";").length);
        return d;
    }

    /** gezogener Wert -> buildString -> wie ladeAngabeWerte zerlegt -> setDatasetWert: gleicher Wert und Typ */
    @Test
    void gezogeneWerteUeberstehenDenDatensatzString() {
        DatasetService s = new DatasetService();
        List<DatasetrenderDTO> defs = List.of(ds("R", "F3:", "kOhm", 1, 10, 2, ""), ds("n", "I:", "", 1, 100, 0, ""),
                ds("I", "F:", "mA", 0, 0, 0, "0.005;0.0123"), ds("st", "G:", "", 0, 0, 0, "A#story#B"));
        VarHash[] werte = new VarHash[2];
        for (int nr = 0; nr < 2; nr++) {
            VarHash vars = new VarHash();
            for (DatasetrenderDTO d : defs) s.getWerte(d, nr, vars);
            VarHash gelesen = new VarHash();
            // Colons become equal signs so that each "name=value" part splits in two, and x[0] is
            // trimmed before it is matched against a definition name.
            for (String teil : vars.buildString().replaceAll(":", "=").split(";")) {
                String[] x = teil.split("=");
                defs.stream().filter(d -> d.getName().equals(x[0].trim())).forEach(d -> s.setDatasetWert(d, x[1], gelesen));
            }
            // The "G:" definition st adds no entry, so only the three number definitions appear,
            // and containsExactly also fixes their order.
            assertThat(vars.keySet()).containsExactly("R", "n", "I");
            for (String k : vars.keySet()) {
                assertThat(gelesen.get(k)).isExactlyInstanceOf(vars.get(k).getClass());
                assertThat(gelesen.get(k).toString()).isEqualTo(vars.get(k).toString());
            }
            werte[nr] = vars;
        }
        assertThat(werte[0].get("R")).isInstanceOf(CalcDoubleEinheit.class);
        assertThat(werte[0].get("R").toString()).endsWith("kOhm");
        assertThat(werte[0].get("n")).isInstanceOf(CalcLong.class);
        // Item values are read in the base unit and shown in mA: number 0 picks 0.005 and prints
        // "5 mA", number 1 picks 0.0123 and prints "12.3 mA".
        assertThat(werte[0].get("I").toString()).isEqualTo("5 mA");
        assertThat(werte[1].get("I").toString()).isEqualTo("12.3 mA");
        assertThat(werte[0].get("R").toString()).isNotEqualTo(werte[1].get("R").toString());
        // dieselbe Nummer ergibt immer denselben Wert
        assertThat(DatasetService.getWert(defs.get(0), 0).toString()).isEqualTo(werte[0].get("R").toString());
    }

    @Test
    void setDatasetItemAendertNurItemN() {
        DatasetrenderDTO d = ds("k", "I:", "", 0, 0, 0, "3;4;5");
        DatasetService.setDatasetItem(d, 1, "9");
        assertThat(d.getItems()).isEqualTo("3;9;5");
        assertThat(DatasetService.getWert(d, 1)).isEqualTo(new CalcLong(9));
        // Numbers past the item count wrap around: with three items, number 4 gives 4 mod 3 = 1,
        // the item just set to 9.
        assertThat(DatasetService.getWert(d, 4)).isEqualTo(new CalcLong(9));
        assertThat(DatasetService.getWert(d, 2)).isEqualTo(new CalcLong(5));

        // ohne Items: die gezogenen Werte der anderen Nummern bleiben erhalten
        DatasetrenderDTO r = ds("R", "F:", "kOhm", 1, 10, 2, "");
        CalcErgebnis vorher = DatasetService.getWert(r, 7);
        DatasetService.setDatasetItem(r, 2, "500");
        // The written value is taken in the base unit, so 500 with unit kOhm prints as 0.5 kOhm,
        // while number 7, drawn before the change, keeps its value.
        assertThat(DatasetService.getWert(r, 2).toString()).isEqualTo("0.5 kOhm");
        assertThat(DatasetService.getWert(r, 7).toString()).isEqualTo(vorher.toString());
    }

    @Test
    void komplexPolarMitGradZeichen() {
        // A trailing degree sign on the argument range selects poldeg, and the same range without
        // it gives pol.
        assertThat(new ZahlenBereich("C3:1..10arg0..90°", "").cm).isEqualTo(ZielEinheit.COMPLEXMODE.poldeg);
        assertThat(new ZahlenBereich("C3:1..10arg0..2", "").cm).isEqualTo(ZielEinheit.COMPLEXMODE.pol);
    }
}
