package at.letto.plugins.restclient;

/** Verbindung zu dem Service, der die Plugins eines Typs rechnet */
public interface PluginConnectionService {
}
