package at.letto.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import lombok.Getter;

import javax.crypto.SecretKey;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ein mit HS256 signierter JWT eines Benutzers. Claims: sub/username, school, roles (student, teacher, admin),
 * iss, aud, exp. Ein fehlender, kaputter, falsch signierter oder abgelaufener Token gibt isValid()==false;
 * der Konstruktor wirft nie eine Ausnahme.
 */
@Getter
public class LettoToken implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String STUDENT = "student", TEACHER = "teacher", ADMIN = "admin";

    /** Registrierte Claims, die beim Erneuern neu gesetzt werden */
    private static final Set<String> REGISTRIERT = Set.of("iss", "sub", "aud", "exp", "nbf", "iat", "jti");

    /** der JWT als Text */
    private final String token;
    /** Signatur korrekt, nicht abgelaufen, Benutzername und Ablaufzeit vorhanden */
    private final boolean valid;
    private String username = "";
    private String school = "";
    private String issuer = "";
    private String audience = "";
    private List<String> roles = new ArrayList<>();
    /** Ablaufzeit in ms seit 1970, 0 wenn unbekannt */
    private long expiration;
    /** weitere (nicht registrierte) Claims, werden beim Erneuern übernommen */
    private final LinkedHashMap<String, Object> claims = new LinkedHashMap<>();

    /**
     * Liest und prüft den JWT mit dem HMAC-Schlüssel secret
     * @param jwt    der Token (darf null oder fehlerhaft sein)
     * @param secret HMAC-Schlüssel (mindestens 32 Bytes)
     */
    public LettoToken(String jwt, String secret) {
        this.token = jwt;
        boolean ok;
        try {
            Claims c;
            try {
                c = Jwts.parser().verifyWith(key(secret)).build().parseSignedClaims(jwt).getPayload();
            } catch (ExpiredJwtException e) {
                // Signatur wurde geprüft, nur die Zeit ist abgelaufen: Inhalt lesen, aber ungültig
                c = e.getClaims();
            }
            readClaims(c);
            ok = isTokenNotExpired() && !username.isEmpty();
        } catch (Exception e) {
            ok = false;
        }
        this.valid = ok;
    }

    private static SecretKey key(String secret) {
        return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    private void readClaims(Claims c) {
        String sub = c.getSubject();
        Object un = c.get("username");
        username = un != null ? un.toString() : sub != null ? sub : "";
        Object sc = c.get("school");
        school = sc != null ? sc.toString() : "";
        issuer = c.getIssuer() != null ? c.getIssuer() : "";
        Set<String> aud = c.getAudience();
        audience = aud == null || aud.isEmpty() ? "" : aud.iterator().next();
        Object r = c.get("roles");
        if (r instanceof Collection<?> col) col.forEach(x -> { if (x != null) roles.add(x.toString().toLowerCase()); });
        expiration = c.getExpiration() != null ? c.getExpiration().getTime() : 0;
        for (Map.Entry<String, Object> e : c.entrySet())
            if (!REGISTRIERT.contains(e.getKey()) && !"roles".equals(e.getKey())) claims.put(e.getKey(), e.getValue());
    }

    /** @return true, wenn die Signatur stimmt und der Token jetzt noch nicht abgelaufen ist (auch in einer Session) */
    public boolean isValid() {
        return valid && isTokenNotExpired();
    }

    /** @return true, wenn der Token eine Ablaufzeit in der Zukunft hat */
    public boolean isTokenNotExpired() {
        return expiration > System.currentTimeMillis();
    }

    /** @return restliche Gültigkeit in ms (0 wenn abgelaufen) */
    public long getValidMillis() {
        return Math.max(0, expiration - System.currentTimeMillis());
    }

    /**
     * Erzeugt einen neuen, mit secret signierten Token mit denselben Claims und neuer Ablaufzeit
     * @param secret     HMAC-Schlüssel
     * @param expiration Gültigkeit in ms ab jetzt
     * @return der neue Token oder null, wenn dieser Token ungültig ist oder nicht signiert werden kann
     */
    public LettoToken refreshToken(String secret, long expiration) {
        if (!valid) return null;
        try {
            long now = System.currentTimeMillis();
            JwtBuilder b = Jwts.builder().claims(claims).subject(username).claim("username", username)
                    .claim("school", school).claim("roles", roles).issuer(issuer)
                    .issuedAt(new Date(now)).expiration(new Date(now + expiration));
            if (!audience.isEmpty()) b.audience().add(audience);
            return new LettoToken(b.signWith(key(secret), Jwts.SIG.HS256).compact(), secret);
        } catch (Exception e) {
            return null;
        }
    }
}
