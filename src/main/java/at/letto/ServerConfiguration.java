package at.letto;

import at.letto.globalinterfaces.ServerConfigurationService;

/** Globaler Zugriff auf die Server-Konfiguration (wird vom QuestionRenderService gesetzt) */
public class ServerConfiguration {

    public static ServerConfigurationService service;

}
