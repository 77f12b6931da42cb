package at.letto.basespringboot.config;

import at.letto.tools.config.MicroServiceConfigurationInterface;

import java.net.InetAddress;

import lombok.Getter;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.ajp.AbstractAjpProtocol;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;

/**
 * Basis-Konfiguration eines Microservices: Adressen der anderen Services, Secrets,
 * JWT-Einstellungen, Logfiles und Ports. Alle Werte kommen aus application.properties.
 */
@Getter
public class BaseMicroServiceConfiguration implements MicroServiceConfigurationInterface {

    /** URI des Setup-Services */
    @Value("${letto.setup.uri}")
    private String setupServiceUri;

    /** URI des Login-Services */
    @Value("${letto.login.uri}")
    private String loginServiceUri;

    /** Passwort des technischen Benutzers "user" für Service-zu-Service-Aufrufe */
    @Value("${letto.user.user.password}")
    private String userUserPassword;

    /** Server-Secret für den Tausch eines Temp-Tokens beim Login-Service */
    @Value("${letto.server.secret}")
    private String serverSecret;

    /** HMAC-Schlüssel der JWTs */
    @Value("${letto.jwt.secret}")
    private String jwtSecret;

    /** Gültigkeitsdauer eines erneuerten Tokens in ms */
    @Value("${letto.jwt.expiration:3600000}")
    private long jwtExpiration;

    /** Restlaufzeit in ms, ab der ein Token erneuert wird */
    @Value("${letto.jwt.refreshTime:60000}")
    private long jwtRefreshTime;

    /** Logfiles */
    @Value("${letto.logfile.login}")
    private String logfileLogin;
    @Value("${letto.logfile.error}")
    private String logfileError;
    @Value("${letto.logfile.start}")
    private String logfileStart;

    /** Ports: der "https"-Port ist der Hauptport, http und ajp sind Zusatz-Connectoren */
    @Value("${letto.question.port.http}")
    private int questionHttpPort;
    @Value("${letto.question.port.https}")
    private int questionHttpsPort;
    @Value("${letto.question.port.ajp}")
    private int questionAjpPort;

    /**
     * AJP/1.3-Connector, nur auf der Loopback-Adresse (für einen lokalen Proxy)
     * @param port Port des Connectors
     */
    public Connector createAjpConnector(int port) {
        Connector connector = new Connector("AJP/1.3");
        connector.setPort(port);
        AbstractAjpProtocol<?> ajp = (AbstractAjpProtocol<?>) connector.getProtocolHandler();
        ajp.setSecretRequired(false);
        ajp.setAddress(InetAddress.getLoopbackAddress());
        return connector;
    }

    /**
     * Zusätzlicher HTTP/1.1-Connector
     * @param port Port des Connectors
     */
    public Connector createStandardConnector(int port) {
        Connector connector = new Connector(TomcatServletWebServerFactory.DEFAULT_PROTOCOL);
        connector.setPort(port);
        return connector;
    }

}
