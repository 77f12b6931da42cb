/*
 * Declares SessionBean as a session-scoped bean, so each HTTP session gets its own instance, which
 * controllers inject by the bean name sessionBean.
 */
package at.letto.questionservice.config;

import at.letto.questionservice.service.login.SessionBean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.annotation.SessionScope;

@Configuration
public class ScopesConfiguration {

    @Bean
    @SessionScope
    public SessionBean sessionBean() {
        return new SessionBean();
    }

}
