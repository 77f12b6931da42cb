package at.letto.data.dto.enums;

/** Art einer Bewertung: neu beurteilen bzw. erneut bewerten */
public enum AnswerMode { beurteilen, reScore }
