/*
 * Keeps track of logged-in HTTP sessions of the question service. createSession puts a LettoToken
 * into the Spring security context and the session-scoped SessionBean, and registers a
 * LeTToQuestionSession in a concurrent map keyed by session ID. destroySession and
 * destroySessionError log the logout and then remove the entry and clear the bean through
 * deactivateSession. checkSessionsAlive walks the map and drops entries whose session was
 * invalidated, lost its servlet context, or whose token expired. updateSessionToken renews the
 * current token shortly before expiry and writes the new one into the security context, the bean,
 * the session attribute and the map entry.
 */
package at.letto.questionservice.service.login;

import at.letto.basespringboot.security.JwtAuthentication;
import at.letto.basespringboot.security.WebSecurityConfig;
import at.letto.login.restclient.RestLoginService;
import at.letto.questionservice.config.LoggingConfiguration;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.security.LettoToken;

import jakarta.annotation.Resource;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class LoginService {

    /**
     * A token with this issuer is renewed locally with the service's own JWT secret in
     * updateSessionToken; tokens from any other issuer are renewed through the login service.
     */
    public static final String TOKEN_ISSUER = "LeTTo-Setup";
    public static final String TOKEN_AUDIENCE = "LeTTo";

    @Autowired
    private LoggingConfiguration loggingConfiguration;

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;

    @Autowired
    private WebSecurityConfig webSecurityConfig;

    /**
     * checkSessionsAlive reads the same bean from a session under "scopedTarget.sessionBean", the
     * name Spring gives scoped-proxy targets, so calls on this field reach the bean of the current
     * request's session.
     */
    @Resource(name="sessionBean")
    SessionBean sessionBean;

    public static class LeTToQuestionSession {
        public String username = "";
        public String sessionID = "";
        public HttpSession session;
        public LettoToken lettoToken;
        public Date creationDate = new Date();
        public long creationMillis = System.currentTimeMillis();
        public String clientIP = "";
        public String clientHost = "";
        public int clientPort;
        public String initialRequestURI = "";

        /**
         * Session and token are assigned before the try, so they are kept even if reading the
         * username or request data throws; the later fields then keep their defaults, e.g.
         * clientPort 0.
         */
        public LeTToQuestionSession(HttpSession session,LettoToken lettoToken, HttpServletRequest request) {
            this.session = session;
            this.lettoToken = lettoToken;
            try{
                username = lettoToken.getUsername();
                sessionID = session.getId();
                clientIP = request.getRemoteAddr();
                clientHost = request.getRemoteHost();
                clientPort = request.getRemotePort();
                initialRequestURI = request.getRequestURI();
            }catch(Exception ignore) {}
        }
    }

    /** speichert die aktiven Sessions */
    private ConcurrentHashMap<String,LeTToQuestionSession> sessions = new ConcurrentHashMap<>();

    /**
     * Iterating the keySet of a ConcurrentHashMap lets entries be removed inside the loop without
     * a ConcurrentModificationException.
     */
    public void checkSessionsAlive() {
        try {
            for(String sessionID : sessions.keySet()) {
                try {
                    LeTToQuestionSession leTToSetupSession = sessions.get(sessionID);
                    // nun prüfen, ob die Session nicht gelöscht (invalidate) wurde
                    try {
                        HttpSession session = leTToSetupSession.session;
                        // On an invalidated session getAttribute throws IllegalStateException, and
                        // a missing bean gives null, so isActive throws a NullPointerException;
                        // both land in the catch below and count as an expired session.
                        SessionBean sb = (SessionBean) session.getAttribute("scopedTarget.sessionBean");
                        sb.isActive();

                        ServletContext sc = session.getServletContext();
                        // A session without a servlet context is treated as expired as well.
                        if(sc == null) {
                            loggingConfiguration.getLoginLogger().logMessage("LOGOUT(Session Context expired) - user: "+leTToSetupSession.username+" Session-ID:"+leTToSetupSession.sessionID);
                            sessions.remove(sessionID);
                            leTToSetupSession = null;
                        }
                    }catch (Exception ex) {
                        // Session invalidiert
                        loggingConfiguration.getLoginLogger().logMessage("LOGOUT(Session expired) - user: "+leTToSetupSession.username+" Session-ID:"+leTToSetupSession.sessionID);
                        sessions.remove(sessionID);
                        leTToSetupSession = null;
                    }
                    // Both removal branches set the reference to null, so the token check only
                    // runs for entries that are still in the map.
                    if(leTToSetupSession!=null) {
                        LettoToken lettoToken = leTToSetupSession.lettoToken;
                        if (!lettoToken.isTokenNotExpired()) {
                            loggingConfiguration.getLoginLogger().logMessage("LOGOUT(Token expired) - user: "+leTToSetupSession.username+" Session-ID:"+leTToSetupSession.sessionID);
                            sessions.remove(sessionID);
                        }
                    }
                }catch (Exception ex) {ex.printStackTrace();}
            }
        }catch (Exception ex) {ex.printStackTrace();}
    }


    public HttpSession createSession(HttpServletRequest request, LettoToken lettoToken) {
        JwtAuthentication jwtAuthentication = new JwtAuthentication( lettoToken);
        SecurityContext securityContext = SecurityContextHolder.getContext();
        securityContext.setAuthentication(jwtAuthentication);
        HttpSession session = request.getSession( true ); // session anlegen wenn sie noch nicht existiert
        sessionBean.setHttpSession(session);
        sessionBean.setLettoToken(lettoToken);
        sessionBean.setActive(true);
        sessionBean.setCreationDate(new Date());
        sessionBean.setCreationMillis(System.currentTimeMillis());
        if(session!=null) {
            // SPRING_SECURITY_CONTEXT is the key under which Spring Security loads the context for
            // later requests of this session.
            session.setAttribute("SPRING_SECURITY_CONTEXT", securityContext);
            loggingConfiguration.getLoginLogger().logMessage("LOGIN OK user: "+lettoToken.getUsername()+" Session-ID:"+session.getId());
            sessions.put(session.getId(),new LeTToQuestionSession(session,lettoToken,request));
        }
        return session;
    }

    public void destroySession() {
        String username = sessionBean.getUsername();
        // getUsername returns "" when the bean holds no token, so an already cleared bean is
        // deactivated without a log line.
        if(username!=null && username.trim().length()>0) {
            loggingConfiguration.getLoginLogger().logMessage("LOGOUT - user: "+username+" Session-ID:"+sessionBean.getHttpSession().getId());
        }
        deactivateSession(sessionBean);
    }

    public void destroySessionError() {
        String username = sessionBean.getUsername();
        if(username!=null && username.trim().length()>0) {
            // Separates a logout caused by an error while the token was still valid from one
            // caused by an expired token.
            if( sessionBean.getLettoToken().isTokenNotExpired() )
                loggingConfiguration.getLoginLogger().logMessage("ERROR-LOGOUT - user: "+username+" Session-ID:"+sessionBean.getHttpSession().getId());
            else
                loggingConfiguration.getLoginLogger().logMessage("Token expired - user: "+username+" Session-ID:"+sessionBean.getHttpSession().getId());
        }
        deactivateSession(sessionBean);
    }


    /** deaktiviert eine Session und entfernt sie aus dem sessions Hashmap */
    private void deactivateSession(SessionBean sessionBean) {
        // Lookup errors are swallowed, e.g. a bean whose HttpSession is already null, so that
        // deactivate always runs and clears the bean.
        try {
            String sessionID = sessionBean.getHttpSession().getId();
            if(sessions.containsKey(sessionID))
                sessions.remove(sessionID);
        }catch (Exception ex) {}
        sessionBean.deactivate();
    }

    /**
     * Erneuert den Token der aktiven Session, wenn er bald abläuft.
     * @return true, wenn der Token erneuert wurde
     */
    public boolean updateSessionToken() {
        try {
            // Without an active bean no token is renewed.
            if(sessionBean == null || !sessionBean.isActive()) return false;
            LettoToken lettoToken = sessionBean.getLettoToken();
            if(lettoToken!=null && lettoToken.isTokenNotExpired()) {
                // Example: with a refresh time of 600000 ms, a token with 300000 ms left is
                // renewed, while one with 900000 ms left is kept and the method returns false.
                if(lettoToken.getValidMillis()<microServiceConfiguration.getJwtRefreshTime()) {
                    LettoToken newLettoToken = null;
                    if (lettoToken.getIssuer().equals(TOKEN_ISSUER)) {
                        // neuen setup-Token erzeugen
                        newLettoToken = lettoToken.refreshToken(microServiceConfiguration.getJwtSecret(), microServiceConfiguration.getJwtExpiration());
                        if(newLettoToken!=null)
                            loggingConfiguration.getLoginLogger().logMessage("REFRESH(setup) OK user: "+newLettoToken.getUsername()+" Session-ID:"+sessionBean.getHttpSession().getId());
                    }
                    else {
                        //über jwtRefresh neuen Token erzeugen
                        RestLoginService restLoginService = microServiceConfiguration.getLoginService();
                        newLettoToken = restLoginService.jwtRefresh(lettoToken, microServiceConfiguration.getJwtSecret());
                        if(newLettoToken!=null)
                            loggingConfiguration.getLoginLogger().logMessage("REFRESH(login) OK user: "+newLettoToken.getUsername()+" Session-ID:"+sessionBean.getHttpSession().getId());
                    }
                    // If neither path returned a token, nothing changes and the method returns
                    // false; the old token stays in use until it expires.
                    if ( newLettoToken != null) {
                        // den neuen Token setzen
                        JwtAuthentication jwtAuthentication = new JwtAuthentication(newLettoToken);
                        SecurityContext securityContext = SecurityContextHolder.getContext();
                        securityContext.setAuthentication(jwtAuthentication);
                        sessionBean.setLettoToken(newLettoToken);
                        sessionBean.getHttpSession().setAttribute("SPRING_SECURITY_CONTEXT", securityContext);
                        String sessionID = sessionBean.getHttpSession().getId();
                        if(sessions.containsKey(sessionID)) {
                            LeTToQuestionSession leTToSetupSession = sessions.get(sessionID);
                            // Updating the map entry lets checkSessionsAlive judge expiry by the
                            // new token and not by the replaced one.
                            leTToSetupSession.lettoToken = newLettoToken;
                        }
                        return true;
                    }
                }
            }
            return false;
        }catch (Exception ex) {
            // The error logging has its own guard, because the bean's token or session may be the
            // cause of the failure.
            try {
                loggingConfiguration.getLoginLogger().logMessageCritical("Error during Token-Refresh! User:"+
                        sessionBean.getLettoToken().getUsername()+
                        " Session-ID:"+sessionBean.getHttpSession().getId());
            }catch (Exception ignore) {
                System.out.println("Login-Logger fehlerhaft! Cannot refresh Token!");
            }
            return false;
        }
    }



}
