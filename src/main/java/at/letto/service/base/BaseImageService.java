package at.letto.service.base;

import at.letto.globalinterfaces.ImageService;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import lombok.Getter;

/**
 * Bilder auf der Festplatte unter localPath, im Web erreichbar unter urlPath
 * (der Service liefert urlPath/** aus, siehe ImageResourceConfiguration).
 */
@Getter
public class BaseImageService implements ImageService {

    /** lokales Verzeichnis der Bilder */
    private final String localPath;
    /** Web-Pfad, unter dem die Bilder ausgeliefert werden */
    private final String urlPath;

    /**
     * @param localPath lokales Verzeichnis
     * @param urlPath   Web-Pfad
     * @param create    Verzeichnis anlegen, wenn es fehlt
     */
    public BaseImageService(String localPath, String urlPath, boolean create) throws Exception {
        File dir = new File(localPath);
        if (create && !dir.exists() && !dir.mkdirs()) throw new Exception("cannot create " + localPath);
        this.localPath = dir.getAbsolutePath();
        this.urlPath = urlPath.endsWith("/") ? urlPath.substring(0, urlPath.length() - 1) : urlPath;
    }

    /** @return Datei im Bildverzeichnis oder null, wenn der Name aus dem Verzeichnis hinausführt */
    private File file(String filename) {
        if (filename == null || filename.isBlank()) return null;
        Path base = Path.of(localPath).normalize();
        Path p = base.resolve(filename).normalize();
        return p.startsWith(base) && !p.equals(base) ? p.toFile() : null;
    }

    @Override
    public String getURL(String filename) {
        return existImage(filename) ? urlPath + "/" + filename : "";
    }

    @Override
    public boolean existImage(String filename) {
        File f = file(filename);
        return f != null && f.isFile();
    }

    @Override
    public File getLocalFile(String filename) {
        return existImage(filename) ? file(filename) : null;
    }

    @Override
    public String loadImageBase64(String filename) {
        try {
            File f = getLocalFile(filename);
            return f == null ? "" : Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /** speichert Base64-Inhalt (auch als data-URI) unter dem Dateinamen */
    @Override
    public String saveImage(String base64, String filename) {
        return write(decode(base64), filename) ? filename : "";
    }

    @Override
    public String saveBase64Image(String base64, String extension) {
        return saveBytes(decode(base64), extension);
    }

    @Override
    public String saveURLImage(String url) {
        try {
            URI uri = URI.create(url.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (!scheme.equals("http") && !scheme.equals("https")) return "";
            URLConnection con = uri.toURL().openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            try (InputStream in = con.getInputStream()) {
                return saveBytes(in.readAllBytes(), getExtension(uri.getPath()));
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getExtension(String path) {
        if (path == null) return "";
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase();
    }

    /** speichert die Bytes als md5.extension und liefert den md5, "" bei einem Fehler */
    private String saveBytes(byte[] data, String extension) {
        try {
            if (data == null) return "";
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
            String name = extension == null || extension.isEmpty() ? md5 : md5 + "." + extension;
            return existImage(name) || write(data, name) ? md5 : "";
        } catch (Exception e) {
            return "";
        }
    }

    private boolean write(byte[] data, String filename) {
        File f = file(filename);
        if (data == null || f == null) return false;
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] decode(String base64) {
        if (base64 == null) return null;
        String s = base64.trim();
        if (s.startsWith("data:") && s.contains(",")) s = s.substring(s.indexOf(',') + 1);
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
