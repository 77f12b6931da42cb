package at.letto.tools.config;

/** Einstellungen eines Microservices, die Logging und Security brauchen */
public interface MicroServiceConfigurationInterface {
    /** @return Pfad des Login-Logfiles */
    String getLogfileLogin();
    /** @return Pfad des Fehler-Logfiles */
    String getLogfileError();
    /** @return Pfad des Start-Logfiles */
    String getLogfileStart();
    /** @return HMAC-Schlüssel der JWTs */
    String getJwtSecret();
    /** @return Basisadresse des Services (leer, wenn die Konfiguration keine kennt) */
    default String getBaseadress() { return ""; }
}
