/*
 * Lombok data holder pairing one test answer with its result texts and parser output, with
 * generated accessors, equals and constructors.
 */
package at.letto.questionservice.dto.score;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.score.SqErgebnisseText;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AntwortMitErgebnis
{
    private TestAntwortDto          antwortAufFrage;
    /**
     * The no-argument constructor leaves every field null.
     */
    private List<SqErgebnisseText>  ergebnisseText;
    private String                  htmlParserOutput;
}
