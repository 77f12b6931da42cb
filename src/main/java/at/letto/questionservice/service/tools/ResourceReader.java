package at.letto.questionservice.service.tools;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Liest Text-Ressourcen aus dem Classpath, fehlende Ressourcen ergeben einen Leerstring */
public final class ResourceReader {

    private ResourceReader() {}

    /** gesamter Inhalt der Ressource als UTF-8-Text, "" wenn sie fehlt oder nicht lesbar ist */
    public static String asString(Resource resource) {
        if (resource == null || !resource.exists()) return "";
        try (InputStream in = resource.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Inhalt einer Classpath-Ressource wie "copyright/name.html", "" wenn sie fehlt */
    public static String asStringFromPath(String path) {
        if (path == null || path.isEmpty()) return "";
        return asString(new ClassPathResource(path));
    }
}
