package at.letto.basespringboot.security;

import at.letto.security.LettoToken;
import at.letto.tools.config.MicroServiceConfigurationInterface;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.web.filter.OncePerRequestFilter;

import static at.letto.security.LettoToken.ADMIN;
import static at.letto.security.LettoToken.STUDENT;
import static at.letto.security.LettoToken.TEACHER;

/**
 * Zugriffsregeln des Services:
 * <ul>
 * <li>/question/open/** für alle; ein gültiger Bearer-Token wird trotzdem in den SecurityContext gelegt</li>
 * <li>/question/api/student/**, /question/api/teacher/** : gültiger Bearer-JWT mit ausreichender Rolle (student &lt; teacher &lt; admin)</li>
 * <li>/question/auth/user/** : irgendein gültiger Bearer-JWT</li>
 * <li>/question/session/teacher/** : HTTP-Session (Lehrer) aus /question/open/login_with_token, sonst Redirect auf login_err</li>
 * </ul>
 * CSRF ist für die JSON-Endpunkte aus, für die Session-Seiten an; CORS folgt den @CrossOrigin-Angaben.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

    private static final String BASE = "/question";

    private MicroServiceConfigurationInterface config;

    /**
     * Wird aus dem @PostConstruct der Service-Konfiguration aufgerufen; die Filter lesen die
     * Konfiguration erst bei der Anfrage. Die Zugriffsregeln stehen fest in den Filterketten,
     * die Endpunkt-Definition endpoints wird nicht gebraucht.
     */
    public void init(MicroServiceConfigurationInterface config, Object endpoints) {
        this.config = config;
    }

    /** Session-Seiten der Lehrer: Login über die HTTP-Session */
    @Bean
    @Order(1)
    public SecurityFilterChain sessionFilterChain(HttpSecurity http) throws Exception {
        // CSRF bleibt für die Formulare der Session-Seiten an (Thymeleaf fügt das Token ein)
        http.securityMatcher(BASE + "/session/**")
            .cors(Customizer.withDefaults())
            .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED))
            .authorizeHttpRequests(a -> a
                .requestMatchers(BASE + "/session/teacher/**").hasAnyRole(TEACHER, ADMIN)
                .anyRequest().denyAll())
            .exceptionHandling(e -> e
                .authenticationEntryPoint((req, res, ex) -> res.sendRedirect(req.getContextPath() + loginErrorPath()))
                .accessDeniedHandler((req, res, ex) -> res.sendRedirect(req.getContextPath() + loginErrorPath())));
        return http.build();
    }

    /** REST-Endpunkte und offene Seiten: Bearer-JWT, zustandslos */
    @Bean
    @Order(2)
    public SecurityFilterChain apiFilterChain(HttpSecurity http) throws Exception {
        http.csrf(c -> c.disable())
            .cors(Customizer.withDefaults())
            .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .addFilterBefore(new JwtFilter(), BasicAuthenticationFilter.class)
            .authorizeHttpRequests(a -> a
                .requestMatchers(BASE + "/api/student/**").hasAnyRole(STUDENT, TEACHER, ADMIN)
                .requestMatchers(BASE + "/api/teacher/**").hasAnyRole(TEACHER, ADMIN)
                .requestMatchers(BASE + "/auth/user/**").authenticated()
                .requestMatchers(BASE + "/api/**", BASE + "/auth/**").denyAll()
                .anyRequest().permitAll())
            .exceptionHandling(e -> e.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)));
        return http.build();
    }

    private String loginErrorPath() {
        String base = config == null ? null : config.getBaseadress();
        return "/" + (base == null || base.isBlank() ? "question" : base) + "/open/login_err";
    }

    /** legt einen gültigen Bearer-Token aus dem Authorization-Header als JwtAuthentication in den SecurityContext */
    private class JwtFilter extends OncePerRequestFilter {
        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                throws ServletException, IOException {
            String header = request.getHeader("Authorization");
            LettoToken token = header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7) || config == null ? null
                    : new LettoToken(header.substring(7).trim(), config.getJwtSecret());
            if (token != null && token.isValid()) {
                var context = SecurityContextHolder.createEmptyContext();
                context.setAuthentication(new JwtAuthentication(token));
                SecurityContextHolder.setContext(context);
            }
            chain.doFilter(request, response);
        }
    }

}
