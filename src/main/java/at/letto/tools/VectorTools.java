package at.letto.tools;

import java.util.concurrent.ThreadLocalRandom;

/** Reihenfolgen von Antworten */
public final class VectorTools {

    private VectorTools() {}

    /** @return {0, 1, ..., n-1} */
    public static int[] getSortedZahlen(int n) {
        int[] r = new int[Math.max(0, n)];
        for (int i = 0; i < r.length; i++) r[i] = i;
        return r;
    }

    /** @return eine zufällige Anordnung von 0 .. n-1 */
    public static int[] getZufallszahlen(int n) {
        int[] r = getSortedZahlen(n);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = r.length - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int t = r[i]; r[i] = r[j]; r[j] = t;
        }
        return r;
    }
}
