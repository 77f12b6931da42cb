package at.letto.tools.rest;

/** Ungeprüfte Ausnahme mit einer Meldung (Meldungsschlüssel oder Klartext), die als Fehler an den Client geht */
public class MsgException extends RuntimeException {
    public MsgException(String msg) {
        super(msg);
    }
}
