package at.letto.plugins.restclient;

import at.letto.plugins.interfaces.PluginService;

/** Verbindung zum Plugin-Service über REST; erzeugt die Plugin-Objekte eines Typs */
public class BasePluginConnectionService implements PluginConnectionService {

    /** Basis-URI des Plugin-Services */
    private final String uri;

    public BasePluginConnectionService(String uri) {
        this.uri = uri;
    }

    /** @return das Plugin typ/name/config des Plugin-Services dieser Verbindung */
    public PluginService createPluginService(String typ, String name, String config) {
        return new RemotePlugin(uri, typ, name, config);
    }

    /** Plugin auf dem entfernten Plugin-Service */
    public record RemotePlugin(String uri, String typ, String name, String config) implements PluginService {}
}
