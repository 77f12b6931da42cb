// Stand-in for the login service (temporary tokens from stubs/data/login.json to signed JWTs).
package at.letto.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in für den Login-Service: tauscht die temporären Tokens aus stubs/data/login.json gegen JWTs
 * (HS256 mit letto.jwt.secret, Claims sub, username, school, roles, iss, aud, iat, exp) und erneuert gültige JWTs.
 * POST /api/jwt/temptoken {tempToken, serverSecret}; POST /api/jwt/refresh {token}.
 */
class LoginStub extends StubServer.Handler {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    LoginStub(StubServer server) {
        super(server, true);
    }

    @Override
    Object answer(String path, Map<String, String> query, JsonNode body) throws Exception {
        String secret = server.settings.getProperty("letto.jwt.secret");
        long expiration = Long.parseLong(server.settings.getProperty("letto.jwt.expiration", "3600000").trim());
        ObjectNode claims = StubServer.JSON.createObjectNode();
        if (path.equals("/api/jwt/temptoken")) {
            if (!body.path("serverSecret").asText().equals(server.settings.getProperty("letto.server.secret")))
                throw new StubServer.Fehler("err.login.serverSecret");
            JsonNode user = null;
            for (JsonNode u : server.read("login.json"))
                if (u.path("tempToken").asText().equals(body.path("tempToken").asText())) user = u;
            if (user == null) throw new StubServer.Fehler("err.login.unknownToken");
            claims.put("sub", user.path("user").asText());
            claims.put("username", user.path("user").asText());
            claims.put("school", user.path("school").asText());
            claims.set("roles", user.path("roles"));
            claims.put("iss", "login-service");
            claims.put("aud", "LeTTo");
        } else if (path.equals("/api/jwt/refresh")) {
            claims = verify(body.path("token").asText(), secret);
        } else throw new StubServer.Fehler("err.notFound");
        long now = System.currentTimeMillis() / 1000;
        claims.put("iat", now);
        claims.put("exp", now + expiration / 1000);
        String unsigned = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + B64.encodeToString(StubServer.JSON.writeValueAsBytes(claims));
        return unsigned + "." + B64.encodeToString(hmac(unsigned, secret));
    }

    /** @return die Claims eines mit secret signierten, nicht abgelaufenen JWT */
    private static ObjectNode verify(String jwt, String secret) throws Exception {
        String[] p = jwt.split("\\.");
        if (p.length != 3 || !MessageDigest.isEqual(B64.encodeToString(hmac(p[0] + "." + p[1], secret)).getBytes(StandardCharsets.UTF_8),
                p[2].getBytes(StandardCharsets.UTF_8)))
            throw new StubServer.Fehler("err.login.invalidToken");
        ObjectNode claims = (ObjectNode) StubServer.JSON.readTree(Base64.getUrlDecoder().decode(p[1]));
        if (claims.path("exp").asLong() * 1000 < System.currentTimeMillis()) throw new StubServer.Fehler("err.login.tokenExpired");
        return claims;
    }

    private static byte[] hmac(String text, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }
}
