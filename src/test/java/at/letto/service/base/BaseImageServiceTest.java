/*
 * Runs BaseImageService on a temporary folder. Images are stored under a content hash or a given
 * name, read back as Base64 and mapped to a URL under the configured prefix. Names or URLs that
 * lead outside the folder are refused.
 */
package at.letto.service.base;

import java.io.File;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class BaseImageServiceTest {

    @TempDir Path tmp;

    @Test
    void speichernLadenUndUrl() throws Exception {
        BaseImageService img = new BaseImageService(tmp.resolve("img/demo").toString(), "/question/open/images/demo/", true);
        String b64 = Base64.getEncoder().encodeToString("bilddaten".getBytes());

        String md5 = img.saveBase64Image(b64, "png");
        // The returned name is the 32 hex digits of an MD5 digest, and the file is found under
        // that name plus the extension.
        assertThat(md5).hasSize(32);
        assertThat(img.getURL(md5 + ".png")).isEqualTo("/question/open/images/demo/" + md5 + ".png");
        assertThat(img.loadImageBase64(md5 + ".png")).isEqualTo(b64);
        assertThat(img.getLocalFile(md5 + ".png")).isFile();
        assertThat(img.getURL("fehlt.png")).isEmpty();
        assertThat(img.getLocalFile("fehlt.png")).isNull();

        // A data URL prefix is accepted in place of bare Base64.
        img.saveImage("data:image/png;base64," + b64, "x.png");
        assertThat(img.existImage("x.png")).isTrue();

        // Namen, die aus dem Bildverzeichnis hinausführen, werden abgelehnt
        assertThat(img.saveImage(b64, "../../boese.png")).isEmpty();
        assertThat(new File(tmp.toFile(), "boese.png")).doesNotExist();
        // This file really exists one level above the image folder, so the false and null results
        // below come from the name check and not from a missing file.
        java.nio.file.Files.writeString(tmp.resolve("img/aussen.png"), "x");
        assertThat(img.existImage("../aussen.png")).isFalse();
        assertThat(img.getLocalFile("../aussen.png")).isNull();
        assertThat(img.saveURLImage("file:///etc/passwd")).isEmpty();
    }
}
