package at.letto.export.dto.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.HashMap;

/** Import-Auftrag: Daten, Parameter (z.B. "backlink") und die Transfer-Id für die Rückmeldung */
@Getter @Setter @NoArgsConstructor
public class ImportRequestDto {
    private ImportDataDto importDto;
    private HashMap<String, String> params = new HashMap<>();
    private String transferID = "";
}
