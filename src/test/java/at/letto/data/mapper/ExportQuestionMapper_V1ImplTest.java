package at.letto.data.mapper;

import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.question.dto.transfer.CategoryTransferDto;
import at.letto.tools.JSON;
import org.junit.jupiter.api.Test;
import org.mapstruct.factory.Mappers;

import static org.assertj.core.api.Assertions.assertThat;

class ExportQuestionMapper_V1ImplTest {

    @Test
    void exportFileBecomesQuestionGraph() {
        String json = "{\"name\":\"Kat\",\"questions\":[{\"id\":9,\"name\":\"F1\",\"questionType\":\"MoodleCloze\","
                + "\"subQuestions\":[{\"name\":\"Q0\",\"grade\":2,\"answers\":[{\"text\":\"1+1\",\"fraction\":100}]}],"
                + "\"lettoTexte\":[{\"text\":\"Angabe\",\"files\":[{\"tagWidth\":40,\"file\":{\"url\":\"http://localhost/x.png\"}}]}]}],"
                + "\"categories\":[]}";
        ExportCategoryV1 cat = JSON.jsonToObj(json, ExportCategoryV1.class);
        assertThat(cat.getQuestions()).hasSize(1);
        ExportQuestionV1 eq = cat.getQuestions().get(0);
        eq.getLettoTexte().get(0).getFiles().get(0).getFile().setFilePath("/images/ab/abcdef.png");

        QuestionDTO q = Mappers.getMapper(ExportQuestionMapper_V1.class).mapDto(eq);

        assertThat(q.getId()).isEqualTo(9);
        assertThat(q.getSubQuestions().get(0).getParent()).isSameAs(q);
        assertThat(q.getSubQuestions().get(0).getAnswers().get(0).getParent()).isSameAs(q.getSubQuestions().get(0));
        assertThat(q.getSubQuestions().get(0).getAnswers().get(0).getText()).isEqualTo("1+1");
        MoodleFileDTO f = q.getMoodleTexte().get(0).getFiles().get(0);
        assertThat(f.getParent().getParent()).isSameAs(q);
        assertThat(f.getMd5()).isEqualTo("abcdef");
        assertThat(f.getExtension()).isEqualTo("png");
        assertThat(f.getTagWidth()).isEqualTo(40);

        // eine Datei im Format CategoryTransferDto wird nicht als ExportCategoryV1 gelesen
        String transfer = "{\"name\":\"Alt\",\"jsonQuestions\":[\"{}\"],\"categories\":[]}";
        assertThat(JSON.jsonToObj(transfer, ExportCategoryV1.class)).isNull();
        assertThat(JSON.jsonToObj(transfer, CategoryTransferDto.class).getJsonQuestions()).hasSize(1);
    }
}
