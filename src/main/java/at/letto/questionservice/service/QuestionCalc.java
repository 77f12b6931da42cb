/*
 * Holds the calculation state of one question render object: variable hashes (plain, constant,
 * maxima and mvars, plus text variants), per-subquestion results, plugins and configuration.
 * toPluginQuestionDto turns the subquestions, image files and variable hashes into a
 * PluginQuestionDto and caches it on q under a SHA-512 checksum of its inputs, so an unchanged
 * question returns the earlier DTO. The constructor creates one result slot per subquestion of q,
 * setErg and setErgAntwort grow those slots on demand, and getErgAntwort returns a placeholder
 * text for a missing slot.
 */
package at.letto.questionservice.service;

import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.globalinterfaces.LettoSubQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginSubQuestionDto;
import at.letto.question.dto.QuestionFileDTO;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.QuestionTextDTO;
import at.letto.question.dto.SubQuestionRenderDTO;
import at.letto.question.dto.VarHashes;
import at.letto.tools.ENCRYPT;
import at.letto.tools.LettoConfigDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.mapstruct.factory.Mappers;

@Getter @Setter @EqualsAndHashCode @ToString
public class QuestionCalc implements CalcParamsQuestionInfo, LettoQuestion {

    /**
     * Must be non-null: the constructor and most getters dereference it directly.
     */
    protected QuestionRenderDTO q;             // Fragenobjekt - von außen bereitgestellt
    protected String school;
    protected VarHash vars  = new VarHash();
    protected VarHash cvars = new VarHash();
    protected VarHash mvars = new VarHash();
    protected VarHash varsMaxima = new VarHash();

    protected VarHash vars_txt  = new VarHash();
    protected VarHash cvars_txt = new VarHash();
    protected VarHash mvars_txt = new VarHash();
    protected VarHash varsMaxima_txt = new VarHash();
    protected String dataset;
    protected List<ClozePart> clozeQuestions = new Vector<>();

    protected LinkedHashMap<String,LettoPlugin> pluginList;
    protected int pluginNr=0;
    protected String jsPlugins="";
    protected String jsPluginsFeedback="";
    protected String feedback="";
    HashMap<String, CalcErgebnis> solveBuffer = new HashMap<>();

    QuestionMapper mapServiceQuestion = Mappers.getMapper(QuestionMapper.class);

    @Override
    public int getPluginNr() {
        // Post-increment returns the current counter and then advances it, so successive calls
        // yield 0, 1, 2 and every call consumes a number.
        return pluginNr++;
    }

    public LettoPlugin getPlugin(final String name) {
        // pluginList has no default value, so it must be assigned before lookups or containsKey
        // fails on null.
        final HashMap<String,LettoPlugin> plist = getPluginList();
        if (plist.containsKey(name)) return plist.get(name);
        return null;
    }
    public void addPlugin(String pluginFrage) {}
    public CalcErgebnis getVar(final String name) {
        return null;
    }
    public CalcErgebnis getVarMaxima(String name) {
        return null;
    }
    public LettoDatasetDefinition getDataset(final String name) { return null; }
    @Override
    public void addDataset(String dataset, String name, String rowName, boolean tmpOnly) {  }
    public boolean isUseSymbolicMode() { return false; }
    public void loadDataset(int i, String naColumn) {}
    public List<LettoSubQuestion> getLettoSubQuestions() { return null; }
    public String getDatensatzEinheiten() { return null; }
    public PluginSubQuestionDto toPluginSubQuestionDto(SubQuestionRenderDTO sq) {
        return new PluginSubQuestionDto(sq.getName(),sq.getGrade());
    }

    @Override
    public PluginQuestionDto toPluginQuestionDto() {

        mapServiceQuestion.mapDto(q,new CycleAvoidingMappingContext());

        // vars and Consts berechnen
        VarHashes vhs = new VarHashes(
                q.getId(), 0,
                vars!=null?vars.toVarHashDto(true):null,
                cvars!=null?cvars.toVarHashDto(true):null,
                varsMaxima!=null?varsMaxima.toVarHashDto(true):null,
                mvars!=null?mvars.toVarHashDto(true):null,
                vars!=null?vars.toVarHashDto(false):null,
                cvars!=null?cvars.toVarHashDto(false):null,
                varsMaxima!=null?varsMaxima.toVarHashDto(false):null,
                mvars!=null?mvars.toVarHashDto(false):null
        );


        // Each subquestion contributes only its name and grade, in the order of
        // q.getSubQuestions().
        List<PluginSubQuestionDto> pluginSubQuestionDtoList = new ArrayList<>();
        for (SubQuestionRenderDTO subQuestion : q.getSubQuestions()) pluginSubQuestionDtoList.add(toPluginSubQuestionDto(subQuestion));

        List<String> imageList = new ArrayList<>();
        // Files are named by content hash, e.g. md5 "ab12" with extension "png" gives "ab12.png",
        // across all Moodle texts in order.
        for(QuestionTextDTO t : q.getMoodleTexte()) for (QuestionFileDTO f : t.getFiles()) {
            String filename = f.getMd5()+"."+f.getExtension();
            imageList.add(filename);
        }

        // One empty entry per file keeps this list the same length and order as imageList.
        List<String> imageBase64List = new ArrayList<>();
        for(QuestionTextDTO t : q.getMoodleTexte()) for (QuestionFileDTO f : t.getFiles()) {
            imageBase64List.add("");
        }

        // Concatenates the inputs that shape the DTO, so a change in id, name, maxima definitions,
        // points, subquestions, maxima, images, datasets or any variable hash changes the
        // checksum.
        StringBuilder sb = new StringBuilder();
        sb.append(q.getId());
        sb.append(q.getName());
        sb.append(getMaximaDefs());
        sb.append(q.getPunkte());
        sb.append(pluginSubQuestionDtoList);
        sb.append(q.getMaxima());
        sb.append(imageList);
        sb.append(q.getDatasets());
        sb.append(vars!=null?vars.buildString():"");
        sb.append(cvars!=null?cvars.buildString():"");
        sb.append(varsMaxima!=null?varsMaxima.buildString():"");
        sb.append(mvars!=null?mvars.buildString():"");

        // The cached DTO on q is reused only if this checksum is longer than 10 characters, q
        // already holds both a checksum and a DTO, and the two checksums are equal.
        String checksum = ENCRYPT.sha512(sb.toString());

        // prüfen ob hashcode gleich ist, dann kann das vorherige PluginQuestionDto verwendet werden
        if (checksum.length()>10 && q.getPluginChecksum()!=null && q.getPluginQuestionDto()!=null && checksum.equals(q.getPluginChecksum())) return q.getPluginQuestionDto();

        // Only mvars are optimized in numeric mode before conversion; the other hashes are
        // converted unchanged, and each null hash becomes a null entry.
        PluginQuestionDto dto = new PluginQuestionDto(
                getId(),
                q.getName(),
                getMaximaDefs(),
                getMoodlemac(),
                getPoints(),
                pluginSubQuestionDtoList,
                getMaxima(),
                imageList,
                imageBase64List,
                0,
                cvars!=null?cvars.toVarHashDto():null,
                vars!=null?vars.toVarHashDto():null,
                varsMaxima!=null?varsMaxima.toVarHashDto():null,
                mvars!=null?mvars.optimize(new CalcParams(ZielEinheit.OPTMODE.NUMERIC)).toVarHashDto():null
        );
        // The checksum and DTO are stored on the render object itself, so the cache survives as
        // long as q and is shared by every QuestionCalc built on it.
        q.setPluginChecksum(checksum);
        q.setPluginQuestionDto(dto);
        return dto;
    }

    public long getId() { return q.getId(); }
    public VarHash getMVars() { return mvars; }

    public String getMaxima() { return q.getMaxima(); }
    public String getMaximaDefs() { return QuestionRenderService.getMaximaDefs(q); }
    /**
     * Requires lettoConfigDto to be set, otherwise this dereferences null.
     */
    public String getMoodlemac() { return lettoConfigDto.getMoodlemac(); }
    public double getPoints() { return q.getPunkte(); }
    /**
     * An index out of range or any other exception while reading the subquestion yields 0 points.
     */
    public double getSubQuestionPoints(int i) { try { return q.getSubQuestions().get(i).getGrade();} catch (Exception ignored) {}; return 0; }

    // Ergebnis Klassen eines Fragensatzes
    @Getter @Setter @EqualsAndHashCode @ToString
    public class ErgSubQuestion {
        /**
         * Starts as an empty string result until setErg replaces it.
         */
        protected CalcErgebnis sqErgebnis = new CalcString("");
        protected List<CalcErgebnis> ergAntworten = new Vector<>();
    }
    /**
     * Index i matches subquestion i of q.
     */
    protected List<ErgSubQuestion> ergebnisse = new Vector<>();   // Liste der Berechneten Subquestion-Ergebnisse

    public QuestionCalc(final QuestionRenderDTO q, final String school) {
        this.q = q;
        this.school = school;
        // Pre-fills one empty result per subquestion so result indices line up with
        // q.getSubQuestions() from the start.
        for (SubQuestionRenderDTO sq : q.getSubQuestions()) ergebnisse.add(new ErgSubQuestion());
    }

    /**
     * Grows the list with empty entries until index i exists, e.g. size 2 and i = 4 adds three
     * entries, then replaces that entry's result.
     */
    public void setErg(final int i, final CalcErgebnis erg) {
        while (ergebnisse.size()<=i) ergebnisse.add(new ErgSubQuestion());
        ergebnisse.get(i).setSqErgebnis(erg);
    }

    /**
     * Pads the subquestion list and then its answer list with empty CalcString entries up to index
     * a, and overwrites slot a; earlier padding stays as empty strings.
     */
    public void setErgAntwort(final int i, final int a, final CalcErgebnis erg) {
        while (ergebnisse.size()<=i) ergebnisse.add(new ErgSubQuestion());
        ErgSubQuestion sq = ergebnisse.get(i);
        while (sq.getErgAntworten().size()<=a) sq.getErgAntworten().add(new CalcString(""));
        sq.getErgAntworten().set(a,erg);
    }

    public CalcErgebnis getErgAntwort(final int i, final int a) {
        try {
            return ergebnisse.get(i).getErgAntworten().get(a);
        } catch (Exception ignored) {}
        // A missing subquestion or answer index produces this visible text instead of null or an
        // exception.
        return new CalcString("Antwort wurde nicht korrekt berechnet");
    }

    @Getter @Setter
    protected LettoConfigDto lettoConfigDto;

    @Getter @Setter
    protected VarHash consts = new VarHash();


    /**
     * Physical units list, starts empty.
     */
    @Getter @Setter
    protected List<PhysicalDimension> einheiten = new Vector<>();   // Einheiten
}
