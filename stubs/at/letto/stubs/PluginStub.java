// Stand-in for the plugin service (renders and scores the plugin types of stubs/data/plugins.json).
package at.letto.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in für den Plugin-Service. Er kennt die Plugin-Typen aus stubs/data/plugins.json; gerechnet wird der Typ
 * "Kreis" (und "KreisEingabe", dasselbe als JavaScript-Plugin mit loadPluginDto, wie es eine PLUGIN-Teilfrage
 * braucht): die Konfiguration (z.B. [PI k1 Kreis "2.5 cm"]) ist der Radius mit Einheit.
 * [PIT ...] (getHTML) beschreibt den Kreis, [PIG ...] (getImage, Parameter "w=Breite in %") zeichnet ihn als PNG,
 * eine PLUGIN-Teilfrage (score) wird mit der Kreisfläche pi*r^2 und der Toleranz der Antwort bewertet.
 * POST /api/{methode} mit den benannten Argumenten des PluginManagerService; unbekannte Typen/Methoden: data=null.
 */
class PluginStub extends StubServer.Handler {

    private static final Pattern ZAHL = Pattern.compile("^\\s*(?:r\\s*=\\s*)?([-+]?\\d+(?:[.,]\\d*)?(?:[eE][-+]?\\d+)?)\\s*(.*?)\\s*$");

    PluginStub(StubServer server) {
        super(server, false);
    }

    @Override
    Object answer(String path, Map<String, String> query, JsonNode b) throws Exception {
        String method = path.replaceFirst("^/api/", "");
        JsonNode info = server.read("plugins.json").get(b.path("typ").asText());
        if (info == null) throw new StubServer.Fehler("err.plugin.unknownType");
        if (method.equals("getPluginGeneralInfo")) return info;
        if (method.equals("generateDatasets") || method.equals("getVars") || method.equals("getImageTemplates")) return new ArrayList<>();
        if (method.equals("getMaxima")) return b.path("maxima").asText();
        if (method.startsWith("modifyAngabe")) return b.path("text").asText();
        Matcher m = ZAHL.matcher(b.path("config").asText());
        if (!m.find()) throw new StubServer.Fehler("err.plugin.config");
        double r = Double.parseDouble(m.group(1).replace(',', '.'));
        String eh = m.group(2), name = b.path("name").asText();
        String kreis = "r = " + f(r) + " " + eh + ", d = " + f(2 * r) + " " + eh;
        switch (method) {
            case "loadPluginDto": {
                Map<String, Object> dto = new LinkedHashMap<>();
                for (String k : new String[]{"typ", "name", "params", "config"}) dto.put(k, b.path(k).asText());
                dto.put("nr", b.path("nr").asInt());
                dto.put("jsonData", StubServer.JSON.writeValueAsString(Map.of("r", r, "einheit", eh)));
                return dto;
            }
            case "getHTML":
                return "<span class=\"plugin-" + name + "\">" + info.path("typ").asText() + " " + name + ": " + kreis
                        + (b.path("params").asText().contains("U") ? ", U = " + f(2 * Math.PI * r) + " " + eh : "") + "</span>";
            case "getPluginImageDescription":
                return info.path("typ").asText() + " " + name + " (" + kreis + ")";
            case "getImage":
                return bild(info, name, r, eh, b.path("params").asText());
            case "score":
                return score(r, eh, b);
            default:
                throw new StubServer.Fehler("err.plugin.unknownMethod");
        }
    }

    /** Bild des Kreises als PNG (Base64), Farbe und Größe aus plugins.json, Breite in % aus den Parametern "w=.." */
    private Map<String, Object> bild(JsonNode info, String name, double r, String eh, String params) throws Exception {
        int px = info.path("imageSize").asInt(200);
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, px, px);
        g.setColor(Color.decode(info.path("color").asText("#1f77b4")));
        g.setStroke(new BasicStroke(2));
        int rad = px * 2 / 5, c = px / 2;
        g.drawOval(c - rad, c - rad, 2 * rad, 2 * rad);
        g.drawLine(c, c, c + rad, c);
        g.setColor(Color.BLACK);
        g.drawString("r = " + f(r) + " " + eh, c + 4, c - 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Matcher w = Pattern.compile("w\\s*=\\s*(\\d+(?:\\.\\d+)?)").matcher(params);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("base64Image", Base64.getEncoder().encodeToString(out.toByteArray()));
        res.put("filename", name + "_" + Integer.toHexString((f(r) + eh + px).hashCode()) + ".png");
        res.put("width", w.find() ? Double.parseDouble(w.group(1)) : 30.0);
        res.put("unit", "%");
        res.put("alternate", "Kreis " + name + " mit r = " + f(r) + " " + eh);
        return res;
    }

    /** bewertet die Antwort als Kreisfläche pi*r^2 (Einheit in der Antwort wird ignoriert) */
    private Map<String, Object> score(double r, String eh, JsonNode b) {
        double soll = Math.PI * r * r, grade = b.path("grade").asDouble();
        String antwort = b.path("antwort").asText(b.path("answer").path("answerText").asText());
        Matcher m = ZAHL.matcher(antwort);
        JsonNode tol = b.path("toleranz");
        double t = tol.path("toleranz").asDouble(0.01);
        boolean ok = false;
        if (m.find()) {
            double ist = Double.parseDouble(m.group(1).replace(',', '.'));
            ok = Math.abs(ist - soll) <= (tol.path("mode").asText().equals("ABSOLUT") ? t : Math.abs(t * soll));
        }
        String loesung = "A = &pi; r&sup2; = " + f(soll) + (eh.isEmpty() ? "" : " " + eh + "&sup2;");
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("punkteIst", ok ? grade : 0.0);
        res.put("punkteSoll", grade);
        res.put("status", ok ? "OK" : "FALSCH");
        res.put("htmlScoreInfo", loesung);
        res.put("feedback", ok ? "" : "Richtig wäre " + loesung);
        return res;
    }

    private static String f(double d) {
        return String.format(Locale.ROOT, "%.4g", d).replaceFirst("(\\.\\d*?)0+$", "$1").replaceFirst("\\.$", "");
    }
}
