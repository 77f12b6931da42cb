package at.letto.math;

/** Welcher Rechner das Maxima-Feld einer Frage auswertet: der interne Parser oder das externe Programm Maxima */
public enum PARSER { INTERN, MAXIMA }
