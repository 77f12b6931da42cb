/*
 * A recursive category tree. Each node has a name, child categories of the same type, and question
 * entries. Both lists start empty, so a leaf node has empty lists.
 */
package at.letto.question.dto.importExport;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Kategorie-Baum, den ein anderer Service zum Import schickt */
@Getter @Setter @NoArgsConstructor
public class CategoryExportToQuestionService {
    private String name = "";
    private List<CategoryExportToQuestionService> categories = new ArrayList<>();
    private List<QuestionExportToQuestionService> questions = new ArrayList<>();
}
