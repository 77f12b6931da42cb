package at.letto.basespringboot.config;

import at.letto.tools.config.MicroServiceConfigurationInterface;
import at.letto.tools.logging.EasyLeTToLogger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Verwaltet die benannten Logger (login, error, start) eines Microservices,
 * jeder schreibt in sein eigenes Logfile.
 */
public class BaseLoggingConfiguration {

    private final Map<String, EasyLeTToLogger> loggers = new ConcurrentHashMap<>();

    /** Die Logfiles kommen über {@link #createLettoLogger}, die Konfiguration selbst wird nicht gebraucht */
    public void config(MicroServiceConfigurationInterface microServiceConfiguration) {
    }

    /**
     * Erzeugt einen Logger, der in das angegebene Logfile schreibt
     * @param name    Name des Loggers
     * @param logfile Pfad des Logfiles (Verzeichnis wird angelegt)
     * @param console auch auf die Konsole schreiben
     */
    public void createLettoLogger(String name, String logfile, boolean console) {
        try {
            File parent = new File(logfile).getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
        } catch (Exception ignore) {}
        loggers.put(name, new EasyLeTToLogger(logfile, console));
    }

    /** @return den Logger zum Namen, für unbekannte Namen einen Konsolen-Logger */
    public EasyLeTToLogger getLettoLogger(String name) {
        return loggers.computeIfAbsent(name, n -> new EasyLeTToLogger(null, true));
    }

}
