package at.letto.math.einheiten;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * Physikalische Dimension: Exponenten der SI-Basiseinheiten m, kg, s, A, K, mol, cd.
 * Unveränderlich.
 */
public class PhysicalDimension {

    /** Namen der SI-Basiseinheiten in der Reihenfolge der Exponenten */
    public static final String[] BASIS = {"m", "kg", "s", "A", "K", "mol", "cd"};

    /** dimensionslos: alle Exponenten 0 */
    public static final PhysicalDimension EINS = new PhysicalDimension(new int[7]);

    private final int[] exp;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public PhysicalDimension(int[] exp) {
        this.exp = Arrays.copyOf(exp, 7);
    }

    /** Dimension aus den Exponenten von m, kg, s, A, K, mol, cd */
    public static PhysicalDimension of(int m, int kg, int s, int a, int k, int mol, int cd) {
        return new PhysicalDimension(new int[]{m, kg, s, a, k, mol, cd});
    }

    /** @return Kopie der Exponenten */
    @JsonValue
    public int[] getExponenten() { return exp.clone(); }

    public int getExponent(int i) { return exp[i]; }

    public PhysicalDimension mul(PhysicalDimension o) {
        int[] r = new int[7];
        for (int i = 0; i < 7; i++) r[i] = exp[i] + o.exp[i];
        return new PhysicalDimension(r);
    }

    public PhysicalDimension pow(int n) {
        int[] r = new int[7];
        for (int i = 0; i < 7; i++) r[i] = exp[i] * n;
        return new PhysicalDimension(r);
    }

    public boolean isEins() { return equals(EINS); }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhysicalDimension && Arrays.equals(exp, ((PhysicalDimension) o).exp);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(exp); }

    /** Dimension als Produkt der Basiseinheiten, z.B. "m^2*kg/(s^3*A)", "1" wenn dimensionslos */
    @Override
    public String toString() {
        String s = RechenEinheit.ofDimension(this).toString();
        return s.isEmpty() ? "1" : s;
    }
}
