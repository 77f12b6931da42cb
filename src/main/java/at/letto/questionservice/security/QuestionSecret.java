/*
 * Spring component that holds the integer letto.question.secret property, injected at startup, and
 * returns it through one getter.
 */
package at.letto.questionservice.security;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class QuestionSecret {

    @Value("${letto.question.secret}")
    private int questionSecret;

    public int getQuestionSecret() {
        return questionSecret;
    }

}
