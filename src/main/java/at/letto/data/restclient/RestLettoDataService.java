package at.letto.data.restclient;

import at.letto.data.dto.category.CategorySortDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.setup.restclient.BaseRestClient;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;

/**
 * Client des Daten-Services einer Schule (Fragen, Kategorien, gespeicherte Testantworten).
 * Pfade: {uri}/api/{schule}/question/{id}, .../category/{id}/questions?filter=, .../category?path=,
 * .../testdetail/{id}/lastanswer. Eine unbekannte Id ergibt eine Antwort ohne Daten.
 */
public class RestLettoDataService extends BaseRestClient {

    /** Fragen */
    public final QuestionClient question = new QuestionClient();
    /** Kategorien */
    public final CategoryClient category = new CategoryClient();
    /** Testdetails und ihre Antworten */
    public final TestDetailClient td = new TestDetailClient();

    private final String base;

    public RestLettoDataService(String uri, String user, String password, String school) {
        super(uri, user, password);
        this.base = "/api/" + enc(school);
    }

    public class QuestionClient {
        /** @return die Frage mit der Id, data=null wenn es sie nicht gibt */
        public DtoAndMsg<QuestionDTO> loadQuestion(int idQuestion) {
            return get(base + "/question/" + idQuestion, dto(QuestionDTO.class));
        }

        /** @return die Listeneinträge der Fragen der Kategorie; filter -1 = alle */
        public DtoAndMsg<List<QuestionListDTO>> loadQuestionsInCategory(int idCategory, int filter) {
            return get(base + "/category/" + idCategory + "/questions?filter=" + filter, dto(List.class, QuestionListDTO.class));
        }
    }

    public class CategoryClient {
        /** @return die Kategorie zum Pfad (z.B. "Physik/Elektrotechnik"), data=null wenn unbekannt */
        public DtoAndMsg<CategorySortDTO> loadCategoryByPath(String path) {
            return get(base + "/category?path=" + enc(path), dto(CategorySortDTO.class));
        }
    }

    public class TestDetailClient {
        /** @return die zuletzt gespeicherte Antwort zum Testdetail, nie null (data=null wenn keine) */
        public DtoAndMsg<TestAntwortDto> loadLastTestAntwort(Integer idTestDetail) {
            return get(base + "/testdetail/" + idTestDetail + "/lastanswer", dto(TestAntwortDto.class));
        }
    }
}
