/*
 * Maps a hand-built question tree to the render side and back, then checks that values survive and
 * that every child points to its new parent. The tree has parent links at each level:
 * sub-question, answer, competence, a text with an attached file, and a dataset definition. Before
 * mapDto maps the render tree back to a QuestionDTO, the tree is copied through JSON. Each
 * direction gets its own CycleAvoidingMappingContext.
 */
package at.letto.questionservice.service;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.question.dto.AnswerRenderDTO;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.tools.JSON;
import at.letto.tools.enums.QuestionType;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class QuestionMapperImplTest {

    @Test
    void dataToRenderToDataKeepsValuesAndParents() {
        QuestionDTO q = new QuestionDTO();
        q.setId(5);
        q.setName("Widerstand");
        q.setPunkte(2.5);
        q.setOrderColumn(3);
        q.setQuestionType(QuestionType.MoodleClozeCalc);
        // The JSON map and the child lists are filled through their getters, so a new QuestionDTO
        // must already hand out non-null, modifiable containers.
        q.getJsonMap().put("k", "v");
        SubQuestionDTO sq = new SubQuestionDTO();
        sq.setParent(q);
        sq.setName("Q0");
        sq.setGrade(1.5);
        q.getSubQuestions().add(sq);
        AnswerDTO a = new AnswerDTO();
        a.setParent(sq);
        a.setText("U/I");
        a.setEinheit("Ohm");
        a.setFraction(100);
        sq.getAnswers().add(a);
        KompetenzSubquestionDTO k = new KompetenzSubquestionDTO();
        k.setParent(sq);
        k.setLevel(2);
        sq.getKompetenzen().add(k);
        MoodleTextDTO t = new MoodleTextDTO();
        t.setParent(q);
        t.setText("Angabe");
        q.getMoodleTexte().add(t);
        // The file hangs under the text, not under the question, so its question is two parent
        // steps away.
        MoodleFileDTO f = new MoodleFileDTO();
        f.setParent(t);
        f.setMd5("m5");
        f.setTagWidth(50);
        t.getFiles().add(f);
        DatasetDefinitionDTO d = new DatasetDefinitionDTO();
        d.setParent(q);
        d.setName("U");
        d.setItems("1;2");
        q.getDatasetDefinitions().add(d);

        // The asserts below need each mapped child's parent to be the very mapped parent object
        // (isSameAs), not the source object and not a second copy.
        QuestionRenderDTO r = QuestionMapper.service.map(q, new CycleAvoidingMappingContext());
        AnswerRenderDTO ra = r.getSubQuestions().get(0).getAnswers().get(0);
        // The answer's parent is the mapped sub-question, and that sub-question's parent must be r
        // itself.
        assertThat(ra.getParent().getParent()).isSameAs(r);
        assertThat(ra.getText()).isEqualTo("U/I");
        assertThat(r.getSubQuestions().get(0).getKompetenzen().get(0).getParent()).isSameAs(r.getSubQuestions().get(0));
        assertThat(r.getMoodleTexte().get(0).getFiles().get(0).getParent().getParent()).isSameAs(r);
        assertThat(r.getDatasetDefinitions().get(0).getParent()).isSameAs(r);
        assertThat(r.getPunkte()).isEqualTo(2.5);

        // über den Datei-Cache (JSON) zurück auf die Datenseite
        QuestionRenderDTO cached = JSON.jsonToObj(JSON.objToJson(r), QuestionRenderDTO.class);
        // mapDto must rebuild the parent links on the data side too, and it returns a new object
        // even though its id and values equal those of q.
        QuestionDTO back = QuestionMapper.service.mapDto(cached, new CycleAvoidingMappingContext());

        assertThat(back).isNotSameAs(q);
        assertThat(back.getId()).isEqualTo(5);
        assertThat(back.getName()).isEqualTo("Widerstand");
        assertThat(back.getOrderColumn()).isEqualTo(3);
        assertThat(back.getQuestionType()).isEqualTo(QuestionType.MoodleClozeCalc);
        assertThat(back.getJsonMap()).containsEntry("k", "v");
        SubQuestionDTO bsq = back.getSubQuestions().get(0);
        assertThat(bsq.getParent()).isSameAs(back);
        assertThat(bsq.getGrade()).isEqualTo(1.5);
        AnswerDTO ba = bsq.getAnswers().get(0);
        assertThat(ba.getParent()).isSameAs(bsq);
        assertThat(ba.getEinheit()).isEqualTo("Ohm");
        // The fraction was set from the int 100 and is compared as the double 100.0.
        assertThat(ba.getFraction()).isEqualTo(100.0);
        assertThat(bsq.getKompetenzen().get(0).getParent()).isSameAs(bsq);
        assertThat(bsq.getKompetenzen().get(0).getLevel()).isEqualTo(2);
        MoodleFileDTO bf = back.getMoodleTexte().get(0).getFiles().get(0);
        assertThat(bf.getParent().getParent()).isSameAs(back);
        assertThat(bf.getMd5()).isEqualTo("m5");
        assertThat(bf.getTagWidth()).isEqualTo(50);
        assertThat(back.getDatasetDefinitions().get(0).getParent()).isSameAs(back);
        assertThat(back.getDatasetDefinitions().get(0).getItems()).isEqualTo("1;2");
    }
}
