package at.letto.question.dto.score;


import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Auftrag: Antwort für eine Frage (Datensatz dsNr) erzeugen */
@Getter @Setter @NoArgsConstructor
public class CreateAnswerForQuestion {
    private int id;
    private int dsNr;
    private String dataset = "";
    private int idTd;
}
