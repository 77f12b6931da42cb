/*
 * Text of one matrix input cell. SubQuestionHtmlDTO.matrixInp holds rows of these cells.
 */
package at.letto.question.dto.renderedQuestion.html;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** eine Zelle einer Matrixeingabe */
@Getter @Setter @NoArgsConstructor
public class Value {
    private String val = "";
}
