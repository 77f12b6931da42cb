/*
 * Creates three named loggers for login, error and start events when Spring builds the bean, each
 * writing to a log file path taken from the microservice configuration, and returns each through
 * its own getter. The base class's config call runs first, before any logger is created.
 */
package at.letto.questionservice.config;

import at.letto.basespringboot.config.BaseLoggingConfiguration;
import at.letto.tools.config.MicroServiceConfigurationInterface;
import at.letto.tools.logging.EasyLeTToLogger;

import org.springframework.context.annotation.Configuration;

@Configuration
public class LoggingConfiguration extends BaseLoggingConfiguration {

    /**
     * The getters look loggers up by these same keys, so each key must match the one used when the
     * logger was created.
     */
    private static final String LOGGER_LOGIN = "login";      /* Login Tracking  */
    private static final String LOGGER_ERROR = "error";      /* Error Recording  */
    private static final String LOGGER_START = "start";      /* Start-protocol Recording  */

    private MicroServiceConfigurationInterface microServiceConfiguration;

    /**
     * Constructor for a LoggingConfiguration
     * @param microServiceConfiguration MicroServiceConfiguration
     */
    public LoggingConfiguration(MicroServiceConfigurationInterface microServiceConfiguration)  {
        config(microServiceConfiguration);
        createLettoLogger(LOGGER_LOGIN,microServiceConfiguration.getLogfileLogin(),false);
        createLettoLogger(LOGGER_ERROR,microServiceConfiguration.getLogfileError(),false);
        createLettoLogger(LOGGER_START,microServiceConfiguration.getLogfileStart(),false);
    }

    public EasyLeTToLogger getLoginLogger() { return getLettoLogger(LOGGER_LOGIN); }
    public EasyLeTToLogger getErrorLogger() { return getLettoLogger(LOGGER_ERROR); }
    public EasyLeTToLogger getStartLogger() { return getLettoLogger(LOGGER_START); }

}
