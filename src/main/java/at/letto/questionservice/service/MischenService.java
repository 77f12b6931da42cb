/*
 * Orders the answers of each single-choice, multiple-choice and matching subquestion of a rendered
 * question for display, shuffling them or keeping their order according to the subquestion's
 * AntwortenMischen setting. For matching subquestions the right-hand options are copied out first,
 * because the left-hand loop afterwards blanks the answer fields on the same answer objects.
 * Subquestions without a mode or of any other mode are left unchanged.
 */
package at.letto.questionservice.service;

import at.letto.question.dto.renderedQuestion.html.AnswerHtmlDTO;
import at.letto.question.dto.renderedQuestion.html.MatchingRightSide;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.question.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.tools.Cmd;
import at.letto.tools.VectorTools;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class MischenService {

    public static void mischenDerAntworten(QuestionHtmlDTO q) {
        for (SubQuestionHtmlDTO sq:q.getSubQuestions()) {
            if (sq.getMode()==null) continue;
            switch (sq.getMode()) {
                case SINGLECHOICE :
                case MULTICHOICE :
                case ZUORDNUNG :

                    // RIGHT Sides
                    if (sq.getMode()==SQMODE.ZUORDNUNG) {
                        // Only answers with a non-empty short answer become right-hand options,
                        // and each option copies that answer's HTML answer and short answer.
                        List<MatchingRightSide> right = sq.getAnswers().stream().filter(answer -> !Cmd.isEmpty(answer.getShortAnswer())).map(
                                answer -> new MatchingRightSide(answer.getHtmlAnswer(), answer.getShortAnswer())).collect(Collectors.toList());
                        if ((sq.getAntwortenMischen() == AntwortenMischen.Mischen)
                                || (sq.getAntwortenMischen() == AntwortenMischen.Nur_rechts_mischen)) {
                            List<MatchingRightSide> rSorted = new Vector<>();
                            // Each number in the index array picks one option from right, so
                            // rSorted lists the options in that order.
                            var is = VectorTools.getZufallszahlen(right.size());
                            for (int i : is) {
                                var r = right.get(i);
                                rSorted.add(r);
                            }
                            sq.setRightSides(rSorted);
                        } else sq.setRightSides(right);
                    }

                    // LEFT Sides
                    List<AnswerHtmlDTO> left = sq.getAnswers().stream().filter( answer -> !Cmd.isEmpty(answer.getHtmlText())).collect(Collectors.toList());
                    int links = left.size();
                    int[] sort;
                    if ((sq.getAntwortenMischen() == AntwortenMischen.Mischen)
                            || (sq.getAntwortenMischen() == AntwortenMischen.Nur_links_mischen)) {
                        sort = VectorTools.getZufallszahlen(links);
                    } else sort = VectorTools.getSortedZahlen(links);
                    List<AnswerHtmlDTO> sorted = new Vector<>();
                    for (int i:sort) {
                        AnswerHtmlDTO a = left.get(i);
                        // The stored index is the answer's position in the filtered left list, not
                        // its new position; for example, the first displayed answer may carry
                        // index 2. The answer and short-answer fields are then blanked, so the
                        // returned answers no longer hold the right-hand values.
                        a.setIndex(i);
                        a.setHtmlAnswer("");
                        a.setShortAnswer("");
                        sorted.add(a);
                    }
                    sq.setAnswers(sorted);
                    break;
                default:
                    break;
            }

        }
    }

}
