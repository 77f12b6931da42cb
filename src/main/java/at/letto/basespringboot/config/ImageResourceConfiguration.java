/*
 * Maps the two local image folders (question images and plugin images) to URLs. Spring MVC calls
 * addResourceHandlers once at startup, and serve registers a handler for each folder. serve
 * creates the folder if needed and maps every URL below the web path to files inside it. If either
 * property of a pair is null or blank, that pair gets no handler at all.
 */
package at.letto.basespringboot.config;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Liefert die Bildverzeichnisse (letto.pathImages..., angelegt wenn sie fehlen)
 * unter ihren Web-Pfaden (letto.webPathImages...) aus.
 */
@Configuration
public class ImageResourceConfiguration implements WebMvcConfigurer {

    @Value("${letto.pathImages}") private String pathImages;
    @Value("${letto.webPathImages}") private String webPathImages;
    @Value("${letto.pathImagesPlugins}") private String pathPlugins;
    @Value("${letto.webPathImagesPlugins}") private String webPathPlugins;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        serve(registry, webPathImages, pathImages);
        serve(registry, webPathPlugins, pathPlugins);
    }

    private static void serve(ResourceHandlerRegistry registry, String webPath, String localPath) {
        if (webPath == null || webPath.isBlank() || localPath == null || localPath.isBlank()) return;
        File dir = new File(localPath).getAbsoluteFile();
        // The folder is created before toURI because File.toURI only ends the URI with a slash
        // when the directory exists; without the slash the location would not be resolved as a
        // folder.
        dir.mkdirs();
        String web = webPath.endsWith("/") ? webPath : webPath + "/";
        registry.addResourceHandler(web + "**").addResourceLocations(dir.toURI().toString());
    }

}
