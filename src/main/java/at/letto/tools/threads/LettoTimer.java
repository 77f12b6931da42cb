package at.letto.tools.threads;

/** Abbruch langer Berechnungen */
public final class LettoTimer {

    private LettoTimer() {}

    /** Wirft eine ungeprüfte Ausnahme, wenn der laufende Thread unterbrochen wurde (Zeitüberschreitung) */
    public static void checkInterrupt() {
        if (Thread.currentThread().isInterrupted())
            throw new IllegalStateException("Berechnung abgebrochen (Zeitüberschreitung)");
    }
}
