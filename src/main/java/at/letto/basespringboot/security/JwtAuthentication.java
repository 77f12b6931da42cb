package at.letto.basespringboot.security;

import at.letto.security.LettoToken;

import java.util.Collection;
import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Authentifizierung über einen JWT. Die Rollen des Tokens werden zu ROLE_-Authorities,
 * getDetails() liefert den LettoToken.
 */
public class JwtAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final LettoToken token;

    public JwtAuthentication(LettoToken token) {
        super(token == null || token.getRoles() == null ? List.of()
                : token.getRoles().stream().map(r -> new SimpleGrantedAuthority("ROLE_" + r.toLowerCase())).toList());
        this.token = token;
    }

    @Override
    public boolean isAuthenticated() {
        return token != null && token.isValid();
    }

    @Override
    public void setAuthenticated(boolean authenticated) {
        if (authenticated) throw new IllegalArgumentException("authentication follows the token");
    }

    /** ein abgelaufener Token (z.B. in einer Session) verliert seine Rollen */
    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        return isAuthenticated() ? super.getAuthorities() : List.of();
    }

    @Override
    public Object getDetails() { return token; }

    @Override
    public Object getPrincipal() { return token == null ? null : token.getUsername(); }

    @Override
    public Object getCredentials() { return token == null ? null : token.getToken(); }

    @Override
    public String getName() {
        Object p = getPrincipal();
        return p == null ? "" : p.toString();
    }

}
