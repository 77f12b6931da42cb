/*
 * Exercises the unit parser. RechenEinheit.parse turns a unit string into a scale factor relative
 * to SI plus a PhysicalDimension vector. The tests cover prefixes, products, quotients, powers,
 * aliases and round trips through toString. They also cover arithmetic with mul, div and pow, the
 * choice of a named SI unit via getOptEinheit, and rejection of malformed strings.
 */
package at.letto.math.einheiten;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.*;

class EinheitenParserTest {

    @Test
    void parstPraefixeProdukteQuotientenUndPotenzen() {
        RechenEinheit kv = RechenEinheit.parse("kV");
        assertThat(kv.getFaktor()).isEqualTo(1000.0);
        // Volt is kg·m^2·s^-3·A^-1 and appears as (2, 1, -3, -1, 0, 0, 0). Together with W/(m*K)
        // below, which puts -1 in the fifth slot, this gives the order metre, kilogram, second,
        // ampere, kelvin.
        assertThat(kv.getDimension()).isEqualTo(PhysicalDimension.of(2, 1, -3, -1, 0, 0, 0));
        // kWh is 1000 W × 3600 s = 3.6e6 in SI.
        assertThat(RechenEinheit.parse("kWh").getFaktor()).isEqualTo(3.6e6);
        assertThat(RechenEinheit.parse("µF").getFaktor()).isCloseTo(1e-6, within(1e-18));
        // The ASCII aliases u for µ and Ohm for Ω parse to equal units.
        assertThat(RechenEinheit.parse("uF")).isEqualTo(RechenEinheit.parse("µF"));
        assertThat(RechenEinheit.parse("kOhm")).isEqualTo(RechenEinheit.parse("kΩ"));
        assertThat(RechenEinheit.parse("mm^2").getFaktor()).isCloseTo(1e-6, within(1e-18));
        // Degrees are dimensionless with the factor π/180, so angles are held in radians.
        assertThat(RechenEinheit.parse("°").getFaktor()).isEqualTo(Math.PI / 180);
        assertThat(RechenEinheit.parse("°").getDimension().isEins()).isTrue();
        // Gram carries the factor 1e-3 because the SI base is the kilogram.
        assertThat(RechenEinheit.parse("g").getFaktor()).isEqualTo(1e-3);
        assertThat(RechenEinheit.parse("s^-1").sameDimension(RechenEinheit.parse("Hz"))).isTrue();
        assertThat(RechenEinheit.parse("V*A")).isEqualTo(RechenEinheit.parse("W"));
        assertThat(RechenEinheit.parse("W/(m*K)").getDimension()).isEqualTo(PhysicalDimension.of(1, 1, -3, 0, -1, 0, 0));
        // Ausgabe liest sich wieder gleich ein
        for (String s : new String[]{"kV", "m/s^2", "kWh", "kg*m^2", "V/m", "1/s", "W/(m*K)", "kΩ", "%"}) {
            RechenEinheit r = RechenEinheit.parse(s);
            assertThat(r.toString()).isEqualTo(s);
            assertThat(RechenEinheit.parse(r.toString())).isEqualTo(r);
        }
        // An empty string gives the dimensionless unit one.
        assertThat(RechenEinheit.parse("").isEins()).isTrue();
        assertThat(RechenEinheit.parse("%").isEins()).isFalse();
    }

    @Test
    void rechnetMitEinheitenUndFindetSIEinheit() {
        // kV·mA = 1000 × 0.001 = 1 with the dimension of power, so getOptEinheit names W.
        RechenEinheit p = RechenEinheit.parse("kV").mul(RechenEinheit.parse("mA"));
        assertThat(p.getFaktor()).isCloseTo(1.0, within(1e-12));
        assertThat(p.getOptEinheit().toString()).isEqualTo("W");
        // V/kΩ has the factor 1e-3 and the dimension of current. getOptEinheit reports A and keeps
        // the factor separate.
        assertThat(RechenEinheit.parse("V").div(RechenEinheit.parse("kΩ")).getOptEinheit().toString()).isEqualTo("A");
        assertThat(RechenEinheit.parse("m").div(RechenEinheit.parse("s").pow(2)).getOptEinheit().toString()).isEqualTo("m/s^2");
        assertThat(RechenEinheit.parse("V/m").getOptEinheit().toString()).isEqualTo("V/m");
        // km/m has the factor 1000 but no dimension, so the optimal unit is Einheit.EINS.
        assertThat(RechenEinheit.parse("km/m").getOptEinheit()).isEqualTo(Einheit.EINS);
        assertThat(RechenEinheit.parse("m").div(RechenEinheit.parse("m")).isEins()).isTrue();
    }

    @Test
    void unbekannteEinheitenUndNamen() {
        // An unknown name, a dangling exponent and an unclosed bracket each raise
        // IllegalArgumentException.
        assertThatThrownBy(() -> EinheitenParser.parseSIEinheit("xyz")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> Einheit.parseEinheit("m^")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> RechenEinheit.parse("(m")).isInstanceOf(IllegalArgumentException.class);
        // Prefixed and alias forms count as unit names. x and U are not recognised as units.
        assertThat(RechenEinheit.isEinheitName("kV")).isTrue();
        assertThat(RechenEinheit.isEinheitName("Ohm")).isTrue();
        assertThat(RechenEinheit.isEinheitName("km")).isTrue();
        assertThat(RechenEinheit.isEinheitName("x")).isFalse();
        assertThat(RechenEinheit.isEinheitName("U")).isFalse();
    }
}
