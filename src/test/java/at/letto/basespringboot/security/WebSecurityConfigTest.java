package at.letto.basespringboot.security;

import at.letto.security.LettoToken;
import at.letto.tools.config.MicroServiceConfigurationInterface;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringJUnitWebConfig(classes = {WebSecurityConfig.class, WebSecurityConfigTest.Web.class})
class WebSecurityConfigTest {

    static final String SECRET = "test-secret-test-secret-test-secret-0123";

    /** antwortet mit dem Benutzer des LettoTokens im SecurityContext, sonst "anonym" */
    @Configuration
    @EnableWebMvc
    @RestController
    @CrossOrigin
    static class Web {
        @RequestMapping({"/question/open/x", "/question/api/student/x", "/question/api/teacher/x",
                "/question/auth/user/x", "/question/session/teacher/x"})
        public String x() {
            Authentication a = SecurityContextHolder.getContext().getAuthentication();
            return a != null && a.getDetails() instanceof LettoToken t ? t.getUsername() : "anonym";
        }
    }

    @Autowired WebApplicationContext ctx;
    @Autowired WebSecurityConfig security;
    MockMvc mvc;

    @BeforeEach
    void setUp() {
        security.init(new MicroServiceConfigurationInterface() {
            public String getLogfileLogin() { return null; }
            public String getLogfileError() { return null; }
            public String getLogfileStart() { return null; }
            public String getJwtSecret() { return SECRET; }
            public String getBaseadress() { return "question"; }
        }, null);
        mvc = MockMvcBuilders.webAppContextSetup(ctx).apply(springSecurity()).build();
    }

    static String jwt(String user, String role, String secret, long validMillis) {
        return Jwts.builder().subject(user).claim("username", user).claim("school", "demo")
                .claim("roles", List.of(role)).issuer("login-service").audience().add("LeTTo").and()
                .expiration(new Date(System.currentTimeMillis() + validMillis))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)), Jwts.SIG.HS256).compact();
    }

    void expect(String url, String token, ResultMatcher m) throws Exception {
        MockHttpServletRequestBuilder r = get(url);
        if (token != null) r.header("Authorization", "Bearer " + token);
        mvc.perform(r).andExpect(m);
    }

    @Test
    void pfadRegelnUndRollen() throws Exception {
        String student = jwt("s1", "student", SECRET, 60000), teacher = jwt("t1", "teacher", SECRET, 60000),
                admin = jwt("a1", "admin", SECRET, 60000);
        expect("/question/open/x", null, content().string("anonym"));
        expect("/question/open/x", teacher, content().string("t1"));
        expect("/question/api/teacher/x", null, status().isUnauthorized());
        expect("/question/api/teacher/x", student, status().isForbidden());
        expect("/question/api/teacher/x", teacher, content().string("t1"));
        expect("/question/api/teacher/x", admin, content().string("a1"));
        expect("/question/api/student/x", null, status().isUnauthorized());
        expect("/question/api/student/x", student, content().string("s1"));
        expect("/question/auth/user/x", null, status().isUnauthorized());
        expect("/question/auth/user/x", student, content().string("s1"));
        expect("/question/api/other/x", teacher, status().isForbidden());
        // CORS-Preflight ohne Token (die Controller tragen @CrossOrigin)
        mvc.perform(options("/question/api/teacher/x").header("Origin", "http://localhost:8080")
                .header("Access-Control-Request-Method", "GET")).andExpect(status().isOk());
    }

    @Test
    void tokenPruefung() throws Exception {
        expect("/question/api/teacher/x", jwt("t1", "teacher", SECRET + "x", 60000), status().isUnauthorized());
        expect("/question/api/teacher/x", jwt("t1", "teacher", SECRET, -60000), status().isUnauthorized());
        expect("/question/api/teacher/x", "kein.jwt.token", status().isUnauthorized());
        expect("/question/open/x", jwt("t1", "teacher", SECRET, -60000), content().string("anonym"));
    }

    @Test
    void sessionLogin() throws Exception {
        mvc.perform(get("/question/session/teacher/x")).andExpect(redirectedUrl("/question/open/login_err"));
        // ein Bearer-Token ersetzt die Session nicht
        mvc.perform(get("/question/session/teacher/x").header("Authorization", "Bearer " + jwt("t1", "teacher", SECRET, 60000)))
                .andExpect(redirectedUrl("/question/open/login_err"));
        mvc.perform(get("/question/session/teacher/x").session(session("student", 60000)))
                .andExpect(redirectedUrl("/question/open/login_err"));
        mvc.perform(get("/question/session/teacher/x").session(session("teacher", -60000)))
                .andExpect(redirectedUrl("/question/open/login_err"));
        mvc.perform(get("/question/session/teacher/x").session(session("teacher", 60000))).andExpect(content().string("t1"));
        // Formulare der Session-Seiten brauchen das CSRF-Token
        mvc.perform(post("/question/session/teacher/x").session(session("teacher", 60000)))
                .andExpect(redirectedUrl("/question/open/login_err"));
        mvc.perform(post("/question/session/teacher/x").session(session("teacher", 60000)).with(csrf()))
                .andExpect(content().string("t1"));
    }

    /** Session wie nach LoginService.createSession */
    static MockHttpSession session(String role, long validMillis) {
        MockHttpSession s = new MockHttpSession();
        s.setAttribute("SPRING_SECURITY_CONTEXT",
                new SecurityContextImpl(new JwtAuthentication(new LettoToken(jwt("t1", role, SECRET, validMillis), SECRET))));
        return s;
    }
}
