/*
 * Sets up embedded Tomcat with three ports copied from the microservice configuration in the
 * constructor. The inner customizer sets the factory's main port to the HTTPS port, and AJP and
 * plain HTTP connectors built by the microservice configuration are added beside it. It also
 * supplies the message source for localized texts. The inner customizer reads the outer port
 * field, so it sees the value fixed at construction.
 */
package at.letto.questionservice.config;

import lombok.Getter;

import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

@Configuration
public class TomcatConfiguration  {

    private MicroServiceConfiguration microServiceConfiguration;

    // Ports
    @Getter private int httpPort;
    @Getter private int httpsPort;
    @Getter private int ajpPort;

    public TomcatConfiguration(MicroServiceConfiguration microServiceConfiguration) {
        this.microServiceConfiguration = microServiceConfiguration;
        httpPort = this.microServiceConfiguration.getQuestionHttpPort();
        httpsPort = this.microServiceConfiguration.getQuestionHttpsPort();
        ajpPort = this.microServiceConfiguration.getQuestionAjpPort();
    }

    /**
     * Generates a new ServletHTTPContainer, which has additional Connectors
     * @return ServletWebServerFactory - additional Connector enabled
     */
    @Bean
    public ServletWebServerFactory servletHTTPContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        // Adds two extra connectors next to the factory's primary one; CustomContainer sets the
        // primary port itself.
        tomcat.addAdditionalTomcatConnectors(microServiceConfiguration.createAjpConnector(ajpPort));
        tomcat.addAdditionalTomcatConnectors(microServiceConfiguration.createStandardConnector(httpPort));
        return tomcat;
    }

    @Configuration
    public class CustomContainer implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

        @Override
        public void customize(ConfigurableServletWebServerFactory factory) {
            factory.setPort(httpsPort);
        }


    }

    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        messageSource.setBasename("classpath:locale/messages");
        // Message files are checked again at most every 10 seconds, so edits to the property files
        // take effect without a restart.
        messageSource.setCacheSeconds(10);
        return messageSource;
    }
}
