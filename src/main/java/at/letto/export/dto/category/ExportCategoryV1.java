package at.letto.export.dto.category;

import at.letto.export.dto.questions.ExportQuestionV1;
import com.fasterxml.jackson.annotation.JsonSetter;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Export-Format (Version 1) einer Kategorie mit ihren Fragen und Unterkategorien */
@Getter @Setter @NoArgsConstructor
public class ExportCategoryV1 {
    private String name = "";
    private List<ExportQuestionV1> questions = new ArrayList<>();
    private List<ExportCategoryV1> categories = new ArrayList<>();

    /** Eine Datei im Format CategoryTransferDto (Fragen als JSON-Texte) ist keine ExportCategoryV1: Lesen schlägt fehl. */
    @JsonSetter("jsonQuestions")
    private void rejectJsonQuestions(Object o) {
        throw new IllegalArgumentException("CategoryTransferDto ist keine ExportCategoryV1");
    }
}
