/*
 * Forms a tree through categories; a leaf keeps an empty categories list, as every field starts
 * empty instead of null.
 */
package at.letto.question.dto.transfer;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Kategorie mit den Fragen als JSON von QuestionDTO */
@Getter @Setter @NoArgsConstructor
public class CategoryTransferDto {
    private String name = "";
    private List<String> jsonQuestions = new ArrayList<>();
    private List<CategoryTransferDto> categories = new ArrayList<>();
}
