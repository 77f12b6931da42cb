package at.letto.login.restclient;

import at.letto.security.LettoToken;
import at.letto.setup.restclient.BaseRestClient;
import at.letto.tools.rest.DtoAndMsg;

import java.util.Map;

/** REST-Client des Login-Services: tauscht temporäre Tokens gegen JWTs und erneuert JWTs */
public class RestLoginService extends BaseRestClient {

    public RestLoginService(String uri, String user, String password) {
        super(uri, user, password);
    }

    /**
     * POST {uri}/api/jwt/temptoken
     * @return der JWT zum temporären Token oder null, wenn der Login-Service ihn nicht kennt
     */
    public String jwtTokenFromTempToken(String tempToken, String serverSecret) {
        return DtoAndMsg.get(post("/api/jwt/temptoken",
                Map.of("tempToken", String.valueOf(tempToken), "serverSecret", String.valueOf(serverSecret)), dto(String.class)));
    }

    /**
     * POST {uri}/api/jwt/refresh
     * @return der erneuerte Token, mit jwtSecret geprüft, oder null bei einem Fehler
     */
    public LettoToken jwtRefresh(LettoToken token, String jwtSecret) {
        if (token == null || token.getToken() == null) return null;
        String jwt = DtoAndMsg.get(post("/api/jwt/refresh", Map.of("token", token.getToken()), dto(String.class)));
        if (jwt == null || jwt.isBlank()) return null;
        LettoToken t = new LettoToken(jwt, jwtSecret);
        return t.isValid() ? t : null;
    }
}
