/*
 * Holds the one file that an import request passes on as its importDto.
 */
package at.letto.export.dto.api;

import at.letto.export.dto.FileTransferDto;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** zu importierende Daten */
@Getter @Setter @NoArgsConstructor
public class ImportDataDto {
    private FileTransferDto file;
}
