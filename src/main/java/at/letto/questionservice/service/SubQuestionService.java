package at.letto.questionservice.service;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.question.dto.AnswerRenderDTO;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.SubQuestionRenderDTO;
import at.letto.tools.VectorTools;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Lazy;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class SubQuestionService {

    QuestionRenderService qService;

    /**
     * Lazy injection defers resolving QuestionRenderService until first use, so this service can
     * be built before it.
     */
    public SubQuestionService(@NonNull @Lazy QuestionRenderService qService) {
        this.qService = qService;
    }

    /** ersten Eintrag in PluginInfo holen. Das sollte der PluginName sein.
     *
     * @param sq SubQuesten in der das PluginInfo enthalten sein sollte
     * @return Pluginname
     */
    public String getPluginName(SubQuestionRenderDTO sq) {
        // PluginInfo has the form "name:button;params"; "Plot:Zeichnen;1,2" gives "Plot". A null
        // PluginInfo ends in the catch and gives "".
        try {
            // mit ; separierte Pluginnamenliste
            String[] x = sq.getPluginInfo().split(";");
            String ns = sq.getPluginInfo();
            if (x != null && x.length > 0) ns=x[0];
            // erste Sorte in der form pluginname:buttoninfo
            String[] y = ns.split(":");
            if (y == null || y.length <= 0) return "";
            return y[0];
        } catch (Exception e) {
            return "";
        }
    }

    /** ersten eintrag von PluginInfo lesen und Buttontext extrahieren
     *  erste Sorte in der Plugininfo nach : auslessen
     * @param sq SubQuestion mit den pluginInfos
     * @return buttonTest fuer das Pluginfenster
     */
    public String getPluginButtontext(SubQuestionRenderDTO sq) {
        // Second ":" part of the first ";" segment: "Plot:Zeichnen;1,2" gives "Zeichnen",
        // "Plot;1,2" gives "".
        try {
            String[] x = sq.getPluginInfo().split(";");
            String ns = sq.getPluginInfo();
            if (x != null && x.length > 0) ns=x[0];
            String[] y = ns.split(":");
            if (y == null || y.length <= 1) return "";
            return y[1];
        }
        catch (Exception e ) {
            return "";
        }
    }

    /** Pluginparameter holen, das ist der Teil der nach dem ersten ; steht
     */
    public String getPluginParams(SubQuestionRenderDTO sq) {
        try {
            Matcher m;
            // Everything after the first semicolon of the whole PluginInfo, trimmed; no semicolon,
            // or nothing before it, gives "".
            if ( (m = Pattern.compile("(^[^;]+);(.*$)").matcher(sq.getPluginInfo())).find()) {
                return m.group(2).trim();
            }
            else return "";
        }
        catch (Exception e) {
            return "";
        }
    }

    /** das Plugin, das in der SubQuestion in Pluginbefehlen als Type PLUGIN definiert ist, auslesen
     *
     * @param qc QuestionCalc in dem Pluginlist enthalten ist
     * @param sq SubQuestion in der PluginInfo enthalten ist
     * @return Plugin
     */
    public LettoPlugin getPlugin(QuestionCalc qc, SubQuestionRenderDTO sq) {
        // name des ersten plugins.
        String name = getPluginName(sq);
        if (name == null || name.length() < 1) return null;
        // pruefen ob subquestion im Mode Plugin ist.
        if (!sq.getMode().equals(SQMODE.PLUGIN)) return null;
        LettoPlugin plugin = qService.getPlugin(qc, getPluginName(sq));
        // Also filters a null result from the lookup.
        if (plugin instanceof LettoPlugin) return plugin;
        return null;
    }

   /**
    * Never returns null: a subquestion without answers gets an empty answer added, so this mutates
    * sq.
    */
   public AnswerRenderDTO getFirstAnswer(SubQuestionRenderDTO sq) {
        if (sq.getAnswers().size() > 0) return sq.getAnswers().get(0);
        AnswerRenderDTO a = new AnswerRenderDTO(sq);
        sq.getAnswers().add(a);
        return a;
    }


    /**
     * Results are found by position: i is the index of sq among q's subquestions, j of a among its
     * answers. Unknown sq or a, or missing result entries, give null.
     */
    public CalcErgebnis getErg(QuestionCalc qc, AnswerRenderDTO a) {
        SubQuestionRenderDTO sq = a.getParent();
        QuestionRenderDTO q = qc.getQ();
        for (int i = 0; i < q.getSubQuestions().size(); i++) {
            if (sq.equals(q.getSubQuestions().get(i))) {
                for (int j = 0; j < sq.getAnswers().size(); j++) {
                    if (a.equals(sq.getAnswers().get(j))) {
                        try {
                            return qc.getErgebnisse().get(i).getErgAntworten().get(j);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * May add an empty answer to sq via getFirstAnswer.
     */
    public CalcErgebnis getFirstErg(QuestionCalc qc, SubQuestionRenderDTO sq) {
        return getErg(qc,getFirstAnswer(sq));
    }

    /** Schieberdaten aus dem Antworttext auslesen
     *
     * @param sq SubQuestion die die Schiebereinstellungen enthalten kann
     * @return SchieberSetting in dem die vom String aufgesplitteten Werte enthalten sind
     */
    public SchieberSetting getSchieberData(SubQuestionRenderDTO sq) {
        // Only SCHIEBER subquestions read the first answer text; a malformed text throws
        // MsgException.
        if (sq.getMode() != SQMODE.SCHIEBER) return new SchieberSetting();
        AnswerRenderDTO a = getFirstAnswer(sq);
        if (a == null) return new SchieberSetting();
        return new SchieberSetting(a.getText());
    }

    /**
     * Pluginparamter in Array von Werten aufgesplittet liefern
     */
    public String[] getPluginParamsArray(SubQuestionRenderDTO sq) {
        // Empty params give one empty element, not an empty array.
        String[] ret = getPluginParams(sq).split(",");
        if (ret == null) return new String[0];
        for (int i = 0; i < ret.length; i++) ret[i]=ret[i].trim();
        return ret;
    }

   public void setPluginParams(QuestionCalc qc, SubQuestionRenderDTO sq, String params) {
        // Keeps the current plugin name and button text and replaces only the params.
        setPluginInfo(qc, sq,getPluginName(sq), getPluginButtontext(sq), params);
    }

    public void setPluginInfo(QuestionCalc qc, SubQuestionRenderDTO sq, String pluginname, String buttoninfo, String params) {
        if (pluginname == null) pluginname = "";
        if (buttoninfo == null) buttoninfo = "";
        if (params == null) params = "";
        // With no name given, a subquestion that has a parent takes the only plugin of qc when
        // exactly one exists.
        if (pluginname.isEmpty() && sq.getParent() != null && qc.getPluginList().size() == 1) pluginname=qc.getPluginList().keySet().iterator().next();
        String ret = pluginname;
        if (buttoninfo.length() > 0) {
            if (ret.length()>0) ret = ret + ":";
            ret = ret + buttoninfo;
        }
        // The ";" is always written, even for empty params: ("Plot", "Zeichnen", "1,2") gives
        // "Plot:Zeichnen;1,2".
        ret = ret + ";" + params;
        sq.setPluginInfo(ret);
    }

    /**
     * Joins with ","; ["1", "2"] gives "1,2", an empty array gives "".
     */
    public void setPluginParams(QuestionCalc qc, SubQuestionRenderDTO sq, String[] params) {
        String p = "";
        String del = "";
        for (String s:params) {
            p=p+del+s;
            del = ",";
        }
        setPluginParams(qc, sq, p);
    }

    /** shuffle-data in subQuestion setzen
     * verwendet die Anzahl der Antworten fuer beide Reihenfolgen
     *
     * @param sq SubQuestion
     */
   public void reihenfolgeFestlegen(SubQuestionRenderDTO sq) {
        // The same count is used for the left and right order.
        reihenfolgeFestlegen(sq,sq.getAnswers().size(), sq.getAnswers().size());
    }

    /** Reihenfolge der Antworten und ggf. ZuordnungsAntworten mit Zahlen setzen (entsprechend der in der Frage gesetzten Konfiguration)
     * verwendet anzLinks und anzRechts um die Reihenfolgen zu erzeugen
     *
     * @param sq      SubQuestion
     * @param anzLinks  Anzahl der Antworten links (Reihenfolgen der Linken Antworten)
     * @param anzRechts Anzahl der Zuordnungsantworten rechts (Reihenfolge der rechten Antworten)
     */
   public void reihenfolgeFestlegen(SubQuestionRenderDTO sq, int anzLinks, int anzRechts) {
        // ShuffleAnswers für diese Subquestion lesen, wenn es nicht gesetzt ist, von der Mutterfrage übernehmen
        if ( sq.getMode() == SQMODE.MULTICHOICE || sq.getMode() == SQMODE.SINGLECHOICE) {
            // Choice modes fill only a missing setting: first from the parent question, then
            // Mischen.
            if (sq.getShuffleAnswers()==null) sq.setShuffleAnswers(sq.getParent().getShuffleAnswers());
            if (sq.getShuffleAnswers()==null) sq.setShuffleAnswers(AntwortenMischen.Mischen);
        }
        // dasselbe bei Zuordnungsfragen
        if ( sq.getMode() == SQMODE.ZUORDNUNG &&     sq.getShuffleAnswers()==null) {
            sq.setShuffleAnswers(sq.getParent().getShuffleAnswers());
            if (sq.getShuffleAnswers()==null) sq.setShuffleAnswers(AntwortenMischen.Mischen);
        }
        // Other modes without an explicit setting keep their current order.
        if (sq.getShuffleAnswers()==null) return;


        // Reihenfolge covers the anzLinks left answers, ReihenfolgeZuordnung the anzRechts
        // matching answers; each value picks sorted or random per side.
        switch (sq.getShuffleAnswers()) {
            case Nicht_mischen:
                sq.setReihenfolge(VectorTools.getSortedZahlen(anzLinks));
                sq.setReihenfolgeZuordnung(VectorTools.getSortedZahlen(anzRechts));
                break;
            case Mischen:
                sq.setReihenfolge(VectorTools.getZufallszahlen(anzLinks));
                sq.setReihenfolgeZuordnung(VectorTools.getZufallszahlen(anzRechts));
                break;
            case Nur_links_mischen:
                sq.setReihenfolge(VectorTools.getZufallszahlen(anzLinks));
                sq.setReihenfolgeZuordnung(VectorTools.getSortedZahlen(anzRechts));
                break;
            case Nur_rechts_mischen:
                sq.setReihenfolge(VectorTools.getSortedZahlen(anzLinks));
                sq.setReihenfolgeZuordnung(VectorTools.getZufallszahlen(anzRechts));
                break;
        }
    }

}
