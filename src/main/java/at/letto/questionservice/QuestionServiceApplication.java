/*
 * Boots the Spring application, scanning components in both the at.letto.questionservice and
 * at.letto.basespringboot packages.
 */
package at.letto.questionservice;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** Startklasse des Question-Services */
@SpringBootApplication(scanBasePackages = {"at.letto.questionservice", "at.letto.basespringboot"})
public class QuestionServiceApplication {

    public static void main(String[] args) {
        // Passes the command-line arguments on to Spring Boot.
        SpringApplication.run(QuestionServiceApplication.class, args);
    }

}
