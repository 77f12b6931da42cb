/*
 * Spring builds this bean through its constructor, which hands the Maxima path from the render
 * service's LETTO configuration to CalcMaxima. Because this happens in the constructor, the path
 * is set once, when the bean is created, before any bean that injects this configuration receives
 * it. The constructor also keeps the injected services and the microservice configuration in
 * fields.
 */
package at.letto.questionservice.config;

import at.letto.math.CalcMaxima;
import at.letto.questionservice.service.QuestionRenderService;
import at.letto.questionservice.service.SubQuestionService;

import org.springframework.context.annotation.Configuration;

/**
 * Setzt beim Start des Dienstes den Maxima-Pfad aus der Letto-Konfiguration
 */
@Configuration
public class StartupConfiguration {

    QuestionRenderService questionRenderService;
    SubQuestionService subquestionService;
    MicroServiceConfiguration mc;


    public StartupConfiguration(QuestionRenderService questionRenderService,
                                SubQuestionService subquestionService,
                                MicroServiceConfiguration mc)   {
        this.questionRenderService=questionRenderService;
        this.subquestionService = subquestionService;
        this.mc = mc;
        // Setzen des Maxima-Pfades
        CalcMaxima.setMaximaPath(questionRenderService.getLettoConfigDto().getMaximaPath());


    }


}
