package at.letto.tools.enums;

/** Fragetyp */
public enum QuestionType {
    MoodleCloze, MoodleClozeCalc, MoodleCalculated, MoodleCalculated_Multi, MoodleCalculated_Simple, MoodleNumerical, MoodleEssay, MoodleMultichoice, MoodleMatching, LinkedQuestion
}
