/*
 * Server services that the libraries call through this interface: resource texts, settings, config
 * files, OS checks, messages and logging at three levels, and three separate ImageService stores
 * for plugin images, general images and photos.
 */
package at.letto.globalinterfaces;

import java.util.Vector;

/** Dienste des Servers für die Bibliotheken: Ressourcen, Einstellungen, Meldungen und Bilderdienste */
public interface ServerConfigurationService {
    String Res(String key);
    String getOS();
    boolean isLinux();
    boolean isWindows();
    boolean isServer();
    String Get(String key);
    Vector<String> loadConfigFile(String filename);
    void Msg1(String message);
    String getCurrentTime();
    void err(String t1, String t2);
    void warn(String t1, String t2);
    void info(String t1, String t2);
    Vector<String> readResourceFile(String resource);
    ImageService getPluginImageService();
    ImageService getImageService();
    ImageService getFotoImageService();
    String getServerInfo();
}
