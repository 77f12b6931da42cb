package at.letto.question.dto.renderedQuestion.html;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** eine Zelle einer Matrixeingabe */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class Value {
    private String val = "";
}
