package at.letto.questionservice.security;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class QuestionSecret {

    public int getQuestionSecret() {
        return 1234;
    }

}
