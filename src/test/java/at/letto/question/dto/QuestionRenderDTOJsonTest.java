/*
 * Builds a question graph in which each child links back to its parent: subquestion, answer,
 * competence, text, file and dataset. It then writes the graph to JSON and reads it back. The
 * checks require the same JSON on a repeated write and after the round trip. They also require
 * parent links that point to the restored objects, and the survival of fields such as dataset
 * items, question type and the JSON map. The rendered HTML DTO is checked the same way.
 */
package at.letto.question.dto;

import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.question.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.tools.JSON;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class QuestionRenderDTOJsonTest {

    @Test
    void questionGraphSurvivesJsonWithParentLinks() {
        QuestionRenderDTO q = new QuestionRenderDTO();
        q.setId(17);
        q.setName("Ohm");
        q.setQuestionType(QuestionType.MoodleCloze);
        q.setMaximaAngabe("a:1;::;b:2");
        q.getJsonMap().put("kennlinie1", "{}");
        // A child gets its parent through the constructor or setParent and is added to the
        // parent's list as a separate step.
        SubQuestionRenderDTO sq = new SubQuestionRenderDTO(q);
        sq.setName("Q0");
        sq.setMode(SQMODE.CALCULATED);
        q.getSubQuestions().add(sq);
        AnswerRenderDTO a = new AnswerRenderDTO(sq);
        a.setText("U/R");
        a.setFraction(100);
        a.setEinheit("A");
        sq.getAnswers().add(a);
        KompetenzSqRenderDTO k = new KompetenzSqRenderDTO();
        k.setParent(sq);
        k.setKompetenz("K1");
        sq.getKompetenzen().add(k);
        QuestionTextDTO t = new QuestionTextDTO(q);
        t.setText("Angabe");
        q.getMoodleTexte().add(t);
        QuestionFileDTO f = new QuestionFileDTO();
        f.setParent(t);
        f.setMd5("abc");
        t.getFiles().add(f);
        DatasetrenderDTO ds = new DatasetrenderDTO();
        ds.setParent(q);
        ds.setName("R");
        ds.setItems("1;2;3");
        q.getDatasetDefinitions().add(ds);

        String json = JSON.objToJson(q);
        QuestionRenderDTO r = JSON.jsonToObj(json, QuestionRenderDTO.class);

        assertThat(r).isNotNull();
        // Writing the source again must give the same JSON, so serialising leaves the graph
        // unchanged. The reread copy must also serialise identically.
        assertThat(JSON.objToJson(q)).isEqualTo(json);
        assertThat(JSON.objToJson(r)).isEqualTo(json);
        AnswerRenderDTO ra = r.getSubQuestions().get(0).getAnswers().get(0);
        // Two parent hops from the answer reach the restored question itself, which shows the
        // links are rebuilt on reading.
        assertThat(ra.getParent().getParent()).isSameAs(r);
        assertThat(ra.getText()).isEqualTo("U/R");
        // A fraction set as the int 100 reads back as 100.0.
        assertThat(ra.getFraction()).isEqualTo(100.0);
        assertThat(r.getSubQuestions().get(0).getKompetenzen().get(0).getParent()).isSameAs(r.getSubQuestions().get(0));
        assertThat(r.getMoodleTexte().get(0).getFiles().get(0).getParent().getParent()).isSameAs(r);
        assertThat(r.getMoodleTexte().get(0).getFiles().get(0).getMd5()).isEqualTo("abc");
        assertThat(r.getDatasetDefinitions().get(0).getParent()).isSameAs(r);
        // The items string 1;2;3 comes back split at the semicolons into three items.
        assertThat(r.getDatasetDefinitions().get(0).getDataset_items()).containsExactly("1", "2", "3");
        assertThat(r.getQuestionType()).isEqualTo(QuestionType.MoodleCloze);
        assertThat(r.getMaximaAngabe()).isEqualTo("a:1;::;b:2");
        assertThat(r.getJsonMap()).containsEntry("kennlinie1", "{}");
        assertThat(r.getSubQuestions().get(0).getMode()).isEqualTo(SQMODE.CALCULATED);

        // gerenderte Frage (QuestionInfo-Cache)
        QuestionHtmlDTO h = new QuestionHtmlDTO();
        h.setName("Ohm");
        SubQuestionHtmlDTO hs = new SubQuestionHtmlDTO(h);
        hs.setName("Q0");
        h.getSubQuestions().add(hs);
        String hjson = JSON.objToJson(h);
        QuestionHtmlDTO h2 = JSON.jsonToObj(hjson, QuestionHtmlDTO.class);
        // The restored subquestion links to the restored HTML question, is visible by default and
        // has no plugin.
        assertThat(h2.getFirstSubquestion().getParent()).isSameAs(h2);
        assertThat(h2.getFirstSubquestion().isVisible()).isTrue();
        assertThat(h2.getFirstSubquestion().getPlugin()).isNull();
        assertThat(JSON.objToJson(h2)).isEqualTo(hjson);
    }
}
