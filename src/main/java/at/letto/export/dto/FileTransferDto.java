package at.letto.export.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.File;

/**
 * Eine übertragene Datei: als Base64, als Text, als Pfad am Speicher, als URL oder (nur lokal) als File.
 * Das File wird nie aus JSON gelesen, damit ein Aufrufer keine beliebige lokale Datei nennen kann.
 */
@Getter @Setter @NoArgsConstructor
public class FileTransferDto {
    private String filename = "";
    private String base64Content = "";
    private String content = "";
    private String filePath = "";
    private String url = "";
    @JsonIgnore
    private File file;
}
