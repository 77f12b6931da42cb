/*
 * Describes a generated file on disk and derives a display name by stripping the test ID from the
 * file name.
 */
package at.letto.questionservice.dto.renderedQuestion;

import at.letto.data.dto.tests.TestDetailDto;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FileOnFileSystemDto {
    private String name;
    private String path;
    private boolean korr;
    public FileOnFileSystemDto(String path, TestDetailDto td) {
        this.path = path;
        File f = new File(path);
        // Marks the file as a correction when the path contains "/korr_".
        korr = path.contains("/korr_");
        String fi = f.getName();
        String tdK = td.getId()+"_";
        int pos = fi.indexOf(tdK);
        // The "id_" prefix is cut only when it is not at position 0, e.g. "korr_12_a.pdf" with id
        // 12 becomes "a.pdf".
        if (pos>0) {
            pos+=tdK.length();
            fi = fi.substring(pos);
        }
        // Test-ID aus dem Dateinamen entfernen
        name = fi.replaceAll("_" + td.getId(), "");
    }
}
