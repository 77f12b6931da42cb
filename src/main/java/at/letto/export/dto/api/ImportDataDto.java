package at.letto.export.dto.api;

import at.letto.export.dto.FileTransferDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** zu importierende Daten */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class ImportDataDto {
    private FileTransferDto file;
}
