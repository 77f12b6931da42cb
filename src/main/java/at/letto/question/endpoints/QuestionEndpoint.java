package at.letto.question.endpoints;

/** Endpunkte des Fragen-Services und das Recht, das jeder Bereich mindestens verlangt. */
public class QuestionEndpoint {
    public static final String SERVICEPATH  = "/question";
    /** ohne Anmeldung */
    public static final String OPEN         = SERVICEPATH + "/open";
    /** JWT mit Recht student */
    public static final String API_STUDENT  = SERVICEPATH + "/api/student";
    /** JWT mit Recht teacher */
    public static final String API_TEACHER  = SERVICEPATH + "/api/teacher";
    /** JWT eines angemeldeten Benutzers */
    public static final String AUTH_USER    = SERVICEPATH + "/auth/user";
    /** Sitzung eines Lehrers */
    public static final String SESSION_TEACHER = SERVICEPATH + "/session/teacher";

}
