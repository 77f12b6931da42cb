package at.letto.tools;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;

/** Debug-Protokoll in eine Datei im temporären Verzeichnis */
public final class LogService {

    /** nur mit der System-Property letto.tmplog=true wird geschrieben */
    private static final boolean ENABLED = Boolean.getBoolean("letto.tmplog");

    private static final String FILE = Path.of(System.getProperty("java.io.tmpdir"), "letto-debug.log").toString();

    private LogService() {}

    /** Hängt eine Zeile mit Zeitstempel an die Debug-Datei an; wirft nie eine Ausnahme */
    public static void logToTmpFile(String line) {
        if (!ENABLED) return;
        synchronized (LogService.class) {
            try (PrintWriter w = new PrintWriter(new FileWriter(FILE, StandardCharsets.UTF_8, true))) {
                w.println(LocalDateTime.now() + " " + line);
            } catch (Exception ignored) {
            }
        }
    }
}
