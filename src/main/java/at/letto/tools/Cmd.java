package at.letto.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Hilfsfunktionen für Zeichenketten und Dateien */
public final class Cmd {

    private Cmd() {}

    /** @return true, wenn s null oder leer ist */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Schreibt den Text genau so (UTF-8, ohne angehängten Zeilenumbruch) in die Datei,
     * überschreibt sie und legt fehlende Ordner an.
     * @return true, wenn geschrieben wurde
     */
    public static boolean writefile(String content, String filename) {
        if (content == null || isEmpty(filename)) return false;
        try {
            Path p = Path.of(filename).toAbsolutePath();
            if (p.getParent() != null) Files.createDirectories(p.getParent());
            Files.writeString(p, content, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            System.err.println("Cmd.writefile " + filename + ": " + e.getMessage());
            return false;
        }
    }

    /** @return die Zeilen der Datei ohne Zeilenende, eine leere Liste bei einem Fehler */
    public static List<String> readfile(File f) {
        try {
            return new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
