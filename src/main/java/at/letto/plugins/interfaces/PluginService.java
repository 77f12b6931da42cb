package at.letto.plugins.interfaces;

/**
 * Ein Plugin (Typ, Name, Konfiguration), das von einer Plugin-Verbindung erzeugt wurde.
 * Das Projekt verwendet es nur als Rückgabetyp.
 */
public interface PluginService {
}
