/*
 * Renders one student input as TeX and checks a batch of inputs, passing each input, its
 * validation info and eh to ScoreTools; validateInput returns only the failures, each tagged with
 * the input's name.
 */
package at.letto.questionservice.service.preview;

import at.letto.math.calculate.ScoreTools;
import at.letto.question.dto.validation.ValidationAnswerDto;
import at.letto.question.dto.validation.ValidationDto;

import java.util.List;
import java.util.Vector;

import org.springframework.stereotype.Service;

@Service
public class PreviewService {

    public String parseEingabeTex(ValidationDto inp) {
        // A null request returns an empty string instead of reaching ScoreTools.
        if (inp == null) return "";
        return ScoreTools.parseEingabeTex(inp.getInput(), inp.getValidationInfo(),inp.getEh(), null);
    }

    public List<ValidationAnswerDto> validateInput(List<ValidationDto> inputs) {
        List<ValidationAnswerDto> erg = new Vector<>();
        inputs.stream().forEach(inp -> {
            String err = ScoreTools.validate(inp.getInput(), inp.getValidationInfo(), inp.getEh(), null, true);
            // A null result means the input passed, so an empty list means every input was valid.
            if (err!=null) {
                erg.add(new ValidationAnswerDto(err,inp.getName()));
            }
        });
        return erg;
    }

}
