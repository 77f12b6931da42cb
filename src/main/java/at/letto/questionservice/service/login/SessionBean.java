package at.letto.questionservice.service.login;

import at.letto.security.LettoToken;

import jakarta.servlet.http.HttpSession;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Session-Bean speichert alle Daten die für die Session benötigt werden
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SessionBean {

    /** Session aktiv */
    private boolean active = false;

    /** HttpSession */
    private HttpSession httpSession = null;

    /** LeTToToken Objekt*/
    private LettoToken lettoToken = null;

    /** Erzeugungsdatum der Session */
    private Date creationDate = new Date();

    /** Erzeugungszeit der Session*/
    private long creationMillis = System.currentTimeMillis();

    /**
     * Returns "" instead of throwing when no token is set, so callers can test for a blank name.
     */
    public String getUsername() {
        try {
            return lettoToken.getUsername();
        }catch (Exception ex) {
            return "";
        }
    }

    /**
     * After this, getHttpSession() and getCreationDate() return null and getUsername() returns "".
     */
    public void deactivate() {
        active = false;
        httpSession = null;
        lettoToken = null;
        creationDate = null;
        creationMillis = 0L;
    }

}
