/*
 * Wraps a LettoToken as a Spring Security Authentication. The constructor turns each token role
 * into a ROLE_ authority. isAuthenticated checks the token's validity again on every call rather
 * than caching it, so getAuthorities returns an empty list once the token is no longer valid. A
 * null token gives no authorities, is never authenticated, and has a null principal and null
 * credentials.
 */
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
        // For example, the role "teacher" becomes "ROLE_teacher", which is the form
        // hasAnyRole(TEACHER) matches against.
        super(token == null ? List.of() : token.getRoles().stream().map(r -> new SimpleGrantedAuthority("ROLE_" + r)).toList());
        this.token = token;
    }

    @Override
    public boolean isAuthenticated() {
        return token != null && token.isValid();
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

}
