/*
 * Tests LettoToken against tokens built here with the jjwt library. A token signed with the
 * expected secret yields its claims and can be refreshed. A wrong signature, an expired token,
 * unparsable text or a null secret only make isValid false, without an exception.
 */
package at.letto.security;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class LettoTokenTest {

    /**
     * Keys.hmacShaKeyFor rejects keys shorter than 256 bits, so every secret used here needs at
     * least 32 UTF-8 bytes.
     */
    static final String SECRET = "test-secret-test-secret-test-secret-1234";

    /**
     * A negative expiresInMs puts the expiry in the past, and that is how the expired case is
     * built.
     */
    static String jwt(String secret, long expiresInMs) {
        return Jwts.builder().subject("anna").claim("username", "anna").claim("school", "demo")
                .claim("roles", List.of("teacher")).issuer("login-service").audience().add("LeTTo").and()
                .expiration(new Date(System.currentTimeMillis() + expiresInMs))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)), Jwts.SIG.HS256).compact();
    }

    @Test
    void validTokenGivesClaimsRolesAndRefreshes() {
        LettoToken t = new LettoToken(jwt(SECRET, 60_000), SECRET);
        assertThat(t.isValid()).isTrue();
        assertThat(t.getUsername()).isEqualTo("anna");
        assertThat(t.getSchool()).isEqualTo("demo");
        assertThat(t.getIssuer()).isEqualTo("login-service");
        // The remaining time depends on the clock, so it can only be bounded: above 0 and at most
        // the 60,000 ms given.
        assertThat(t.getValidMillis()).isBetween(1L, 60_000L);
        assertThat(t.getRoles()).containsExactly("teacher");

        LettoToken r = t.refreshToken(SECRET, 3_600_000);
        assertThat(r.isValid()).isTrue();
        // Refreshing with one hour must move the expiry past the original minute and keep user,
        // school and roles.
        assertThat(r.getValidMillis()).isGreaterThan(60_000L);
        assertThat(r.getUsername()).isEqualTo("anna");
        assertThat(r.getSchool()).isEqualTo("demo");
        assertThat(r.getRoles()).containsExactly("teacher");
    }

    @Test
    void wrongSignatureExpiredOrGarbageIsInvalidWithoutException() {
        LettoToken wrong = new LettoToken(jwt("another-secret-another-secret-another-1", 60_000), SECRET);
        assertThat(wrong.isValid()).isFalse();

        LettoToken expired = new LettoToken(jwt(SECRET, -1_000), SECRET);
        assertThat(expired.isValid()).isFalse();
        assertThat(expired.isTokenNotExpired()).isFalse();
        // An expired token is not refreshed: refreshToken returns null.
        assertThat(expired.refreshToken(SECRET, 60_000)).isNull();

        for (String bad : new String[]{null, "", "garbage", "a.b.c"}) {
            LettoToken t = new LettoToken(bad, SECRET);
            assertThat(t.isValid()).isFalse();
            assertThat(t.getSchool()).isEqualTo("");
        }
        assertThat(new LettoToken(jwt(SECRET, 60_000), null).isValid()).isFalse();
    }
}
