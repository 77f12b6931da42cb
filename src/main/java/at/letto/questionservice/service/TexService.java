package at.letto.questionservice.service;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.QuestionTextDTO;
import at.letto.question.dto.SubQuestionRenderDTO;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.dto.print.AnswerPrintDto;
import at.letto.questionservice.dto.print.QuestionPrintDto;
import at.letto.questionservice.dto.print.SubQuestionPrintDto;
import at.letto.questionservice.service.dto.HtmlRenderContext;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import jakarta.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TeX-Code einer Frage für den Druck, gerendert mit dem HTMLrenderService, den Druck-DTOs und einem
 * HtmlRenderContext. Eingebundene Bilder stehen im TeX als img/&lt;name&gt;; ihr Inhalt folgt am Ende
 * des Ergebnisses als TeX-Kommentarzeile {@value #IMG_PREFIX}&lt;name&gt; &lt;base64&gt; je Bild, aus der
 * der Empfänger vor dem Übersetzen die Datei img/&lt;name&gt; anlegt.
 */
@Service
public class TexService {

    /** Beginn der Bildzeilen im Ergebnis von renderTex */
    public static final String IMG_PREFIX = "%IMG ";
    private static final Pattern P_GRAFIK = Pattern.compile("\\\\includegraphics(\\[[^\\]]*\\])?\\{([^}]+)\\}");

    /** wird von QuestionRenderService.init gesetzt (keine Injektion, sonst zyklische Abhängigkeit) */
    QuestionRenderService questionRenderService;
    @Autowired
    HTMLrenderService htmlRenderService;
    @Autowired
    MicroServiceConfiguration mc;

    @PostConstruct
    public void init() {
        htmlRenderService.texService = this;
        HTMLmain.renderService = htmlRenderService;
    }

    /** TeX der Frage ohne Schülerantwort */
    public String renderTex(QuestionCalc qc, String mode, String school) {
        return renderTex(qc, null, mode, school);
    }

    /**
     * TeX der Frage mit den Werten des geladenen Datensatzes und den Teilfragen; mit ta auch die Antworten,
     * ihre Bewertung und die Punkte.
     * @param mode Name eines TeX-Modus von HTMLMODE (TEXA, TEXS, ... oder ohne "TEX"), sonst TEXA;
     *             TEXSE und TEXEN drucken auch die richtigen Ergebnisse
     */
    public String renderTex(QuestionCalc qc, TestAntwortDto ta, String mode, String school) {
        HTMLMODE m = texMode(mode);
        QuestionRenderDTO q = qc.getQ();
        QuestionTextDTO qt = QuestionText.getQuestionText(q);
        String text = qt.getText() == null ? "" : qt.getText().trim();
        // wie loadTexte: Zuordnungs- und Multichoice-Fragen haben die Teilfrage Q0 am Ende
        if ((q.getQuestionType() == QuestionType.MoodleMatching || q.getQuestionType() == QuestionType.MoodleMultichoice)
                && !q.getSubQuestions().isEmpty() && !text.contains("[Q0]")) text += "[Q0]";
        // Plugin-Blöcke [PI name]...[/PI name] ändert das Plugin wie in getAngabeMitZahlen
        if (qc.getPluginList() != null) for (Map.Entry<String, LettoPlugin> p : qc.getPluginList().entrySet()) {
            String k = Pattern.quote(p.getKey());
            Matcher mp = Pattern.compile("^(?<vorher>.*)\\[PI\\s" + k + "\\](?<inhalt>.+)\\[/PI\\s" + k + "\\](?<nachher>.*)$", Pattern.DOTALL).matcher(text);
            if (mp.find()) text = mp.group("vorher") + p.getValue().modifyAngabe(mp.group("inhalt"), qc) + mp.group("nachher");
        }
        Vector<String> bilder = new Vector<>();
        HtmlRenderContext rc = new HtmlRenderContext(bilder, m, qt.getLettoFiles() == null ? new Vector<>() : new Vector<>(qt.getLettoFiles()),
                qc, new QuestionPrintDto(q, ta), qc.getMVars(), true, m.name().substring(3).contains("E"), new TexPrintContext(), school,
                mc.getPluginImageService(school), mc.getImageService(), mc.getPluginManagerService());
        StringBuilder sb = new StringBuilder(tex(text, rc));
        if (ta != null) sb.append("\n\n\\hfill ").append(zahl(ta.getPoints())).append(" / ").append(zahl(q.getPunkte())).append(" Punkte\n");
        String tex = replaceImageTex(sb.toString(), rc);
        return bilder.isEmpty() ? tex : tex + "\n" + String.join("\n", bilder) + "\n";
    }

    /**
     * Ersetzt lokale Bildpfade in \includegraphics durch img/&lt;dateiname&gt; und trägt jedes Bild mit
     * seinem Inhalt in rc.getPluginImages() ein. Fehlende Dateien und img/-Verweise bleiben unverändert.
     */
    public String replaceImageTex(String tex, HtmlRenderContext rc) {
        if (tex == null) return "";
        Matcher m = P_GRAFIK.matcher(tex);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String pfad = m.group(2), ersatz = m.group();
            File f = new File(pfad);
            if (!pfad.startsWith("img/") && f.isFile()) try {
                String bild = createPluginImageString(f.getName(), Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
                if (!rc.getPluginImages().contains(bild)) rc.getPluginImages().add(bild);
                ersatz = "\\includegraphics" + (m.group(1) == null ? "" : m.group(1)) + "{img/" + f.getName() + "}";
            } catch (IOException ignored) {
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(ersatz));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Bildzeile für das Ergebnis: {@value #IMG_PREFIX}&lt;filename&gt; &lt;base64 ohne Zeilenumbrüche&gt; */
    public String createPluginImageString(String filename, String base64) {
        return IMG_PREFIX + filename + " " + (base64 == null ? "" : base64.replaceAll("\\s", ""));
    }

    /**
     * TeX einer Teilfrage [Qn]: Auswahl-Antworten als Liste, Zuordnungen als Tabelle, sonst ein Eingabefeld;
     * mit Schülerantwort deren Eingabe und Bewertung, mit rc.isErg() das richtige Ergebnis.
     */
    public void renderSubquestionText(StringBuilder sb, SubQuestionPrintDto sqp, HtmlRenderContext rc) {
        SubQuestionRenderDTO sq = sqp.getSqInpDTO();
        boolean antwort = rc.getQp() != null && rc.getQp().isHasStudentAnswer();
        SQMODE mode = sq.getMode() == null ? SQMODE.CALCULATED : sq.getMode();
        if (mode == SQMODE.SINGLECHOICE || mode == SQMODE.MULTICHOICE) {
            List<AnswerPrintDto> l = sqp.getAnswers();
            int[] r = sq.getReihenfolge();
            sb.append("\n\\begin{itemize}\n");
            for (int k = 0; k < l.size(); k++) {
                AnswerPrintDto a = l.get(r != null && k < r.length && r[k] >= 0 && r[k] < l.size() ? r[k] : k);
                if (a.getAInpDto().getText().isBlank()) continue;
                sb.append("\\item[").append(antwort && a.isServerCB() ? "$\\boxtimes$" : "$\\square$").append("] ").append(tex(a.getAInpDto().getText(), rc));
                if (rc.isErg() && a.getGrade() > 0) sb.append(" \\textbf{(richtig)}");
                sb.append("\n");
            }
            sb.append("\\end{itemize}\n");
        } else if (mode == SQMODE.ZUORDNUNG) {
            sb.append("\n\\begin{tabular}{lll}\n");
            for (AnswerPrintDto a : sqp.getAnswers()) {
                if (a.getAInpDto().getText().isBlank()) continue;
                sb.append(tex(a.getAInpDto().getText(), rc)).append(" & ")
                        .append(antwort ? Tex.stringToTex(a.getAAnsDto().getInput()) : "\\underline{\\hspace{3cm}}").append(" & ")
                        .append(rc.isErg() ? tex(a.getAInpDto().getAnswer(), rc) : "").append(" \\\\\n");
            }
            sb.append("\\end{tabular}\n\n");
            if (!rc.isErg()) sb.append(String.join(", ", sqp.getRechteElemente(true).stream().map(s -> tex(s, rc)).toList())).append("\n");
        } else {
            sb.append(antwort ? "\\fbox{" + Tex.stringToTex(sqp.getAnswerText()) + "}" : "\\fbox{\\rule{0pt}{1.2em}\\hspace{4cm}}");
            CalcErgebnis erg = rc.isErg() ? ergebnis(rc.getQc(), sq) : null;
            if (erg != null) sb.append(" \\quad $").append(erg.toTex()).append("$");
        }
        if (antwort) {
            String st = sqp.getScoreText();
            sb.append(" \\quad [").append(sqp.getScored()).append(st == null || st.isBlank() ? "" : ": " + Tex.stringToTex(st)).append("]");
        }
    }

    /** Fragetext (HTML mit Variablen) als TeX im Modus und mit den Daten von rc */
    private String tex(String html, HtmlRenderContext rc) {
        return htmlRenderService.renderHTML(new HTMLmain(html == null ? "" : html, HTMLParser.HTMLPARSEMODE.GUI), rc);
    }

    /** berechnetes Ergebnis der Teilfrage, null wenn keines vorliegt */
    private static CalcErgebnis ergebnis(QuestionCalc qc, SubQuestionRenderDTO sq) {
        int i = qc == null ? -1 : qc.getQ().getSubQuestions().indexOf(sq);
        if (i < 0 || i >= qc.getErgebnisse().size()) return null;
        CalcErgebnis e = qc.getErgebnisse().get(i).getSqErgebnis();
        return e == null || (e instanceof CalcString s && s.toStringUnquoted().isEmpty()) ? null : e;
    }

    private static HTMLMODE texMode(String mode) {
        String m = mode == null ? "" : mode.trim().toUpperCase();
        for (String s : new String[]{m, "TEX" + m})
            try {
                HTMLMODE h = HTMLMODE.valueOf(s);
                if (h.ordinal() >= HTMLMODE.TEXN.ordinal()) return h;
            } catch (IllegalArgumentException ignored) {
            }
        return HTMLMODE.TEXA;
    }

    private static String zahl(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }
}
