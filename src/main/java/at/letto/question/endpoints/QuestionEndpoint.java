package at.letto.question.endpoints;

/** Endpunkte des Fragen-Services; wird an WebSecurityConfig.init übergeben. */
public class QuestionEndpoint {
}
