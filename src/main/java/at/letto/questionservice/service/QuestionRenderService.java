/*
 * Turns a stored question into its rendered, scorable form and serves the related lookups.
 * prepareQuestion is the main path, and it first tries the QuestionCache. On a miss it decrypts
 * the question, loads dataset values into a QuestionCalc (loadDataset), computes each
 * subquestion's solution (calcResults), and splits the text into cloze parts with values, images
 * and plugins inserted (loadTexte). It then builds the result DTO and the HTML DTO and caches
 * both. The QuestionCalc carries the shared state between these steps: variable hashes, plugin
 * list, cloze parts and collected JavaScript. The steps must run in that order, because text
 * substitution reads the variables and plugins that the earlier steps fill. The other entry points
 * reuse the same chain for Maxima recalculation, saving, result and varhash listings, and TeX
 * output.
 */
package at.letto.questionservice.service;

import at.letto.ServerConfiguration;
import at.letto.data.dto.category.CategorySortDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.globalinterfaces.ServerConfigurationService;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.csv.CsvDto;
import at.letto.math.csv.CsvImporter;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.math.plugins.PluginInfo;
import at.letto.plugins.dto.PluginDto;
import at.letto.question.dto.AnswerRenderDTO;
import at.letto.question.dto.CalcMaximaDto;
import at.letto.question.dto.DatasetrenderDTO;
import at.letto.question.dto.QuestionFileDTO;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.QuestionTextDTO;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.question.dto.SubQuestionRenderDTO;
import at.letto.question.dto.VarHashes;
import at.letto.question.dto.VarhashMode;
import at.letto.question.dto.ZwischenErgebnisDto;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.question.dto.renderedQuestion.html.AnswerHtmlDTO;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.question.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.question.dto.score.CreateAnswerForQuestion;
import at.letto.question.dto.score.SqErgebnisseText;
import at.letto.question.serviceStatic.QuestionFeedbackService;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.dto.renderedQuestion.InputQuestion;
import at.letto.questionservice.dto.renderedQuestion.InputSubQuestion;
import at.letto.questionservice.dto.renderedQuestion.QuestionInfo;
import at.letto.questionservice.dto.score.ErgAnswerDto;
import at.letto.questionservice.dto.score.ErgQuestionDto;
import at.letto.questionservice.dto.score.ErgSubquestionDto;
import at.letto.questionservice.service.cache.QuestionCache;
import at.letto.questionservice.service.dto.HtmlRenderContext;
import at.letto.questionservice.service.plugins.QuestionPluginService;
import at.letto.questionservice.service.score.ScoreService;
import at.letto.questionservice.service.tools.ResourceReader;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.LicenseKey;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;
import at.letto.tools.threads.LettoTimer;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class QuestionRenderService {
    private Logger logger = LoggerFactory.getLogger(QuestionRenderService.class);


    @Autowired
    DatasetService dsService;
    @Autowired
    MicroServiceConfiguration mc;
    @Autowired
    QuestionCacheService questionCacheService;
    @Autowired
    SubQuestionService sqService;
    @Autowired
    DatasetService datasetService;
    @Autowired
    MaximaService maxima;
    @Autowired
    TexService tex;

    /**
     * Filesystem path of the Maxima installation; together with the license key and lettoMac it
     * goes into every LettoConfigDto built here.
     */
    @Value("${letto.maxima.maximaPath}")
    private String maximaPath;
    /**
     * Content of the classpath resource letto.mac, read once in init; it is passed to the Maxima
     * service and into each LettoConfigDto.
     */
    private String lettoMac;

    @Value("classpath:letto.mac")
    private Resource lettoMacResource;
    @Getter
    @Value("${letto.license}")
    private String license;
    /**
     * Built once at startup. The request methods below build their own LettoConfigDto per
     * QuestionCalc instead of reusing this one.
     */
    @Getter
    private LettoConfigDto lettoConfigDto;

    /**
     * Shared ModelMapper that copies DTO fields onto LettoDataset and QuestionFile objects by
     * matching property names.
     */
    private ModelMapper mapper = new ModelMapper();

    // Pattern für die Bildersuche [IMG12] --> 12
    public static Pattern imgPattern = Pattern.compile("[<\\[]\\s*(?<name>IMG(?<nr>[0-9]+)?)\\s*[>\\]]");
    public static final String splitAnswer = "<n>";
    public static final String splitAnswerDetail = "<d>";
    public static final String splitCloze = "<c>";
    // Pattern für die Teilfragen [Q12]
    public static Pattern qPattern = Pattern.compile("[<\\[]\\s*(?<name>Q(?<nr>[0-9]+)?)\\s*[>\\]]");
    // Formelzeichen allein oder als Argument einer opt-Funktion
    private static Pattern pFZ = Pattern.compile("^(?<fz>[a-zA-Z]+[a-zA-Z0-9_]*)$");
    /**
     * Extracts the formula symbol from an answer's Maxima text: pFZ accepts a bare identifier such
     * as "U_1", and this one accepts the identifier wrapped in any function name containing "opt",
     * e.g. "opt(R1)" or "xopt( R1 )" both give R1.
     */
    private static Pattern pFZopt = Pattern.compile("^[a-zA-Z]*opt[a-zA-Z]*\\(\\s*(?<fz>[a-zA-Z]+[a-zA-Z0-9_]*)\\s*\\)$");


    /**
     * Runs after injection, so license, maximaPath and lettoMacResource are already set when the
     * key and config are built.
     */
    @PostConstruct
    public void init() {
        LicenseKey key = new LicenseKey(license, "enfldsgbnlsngdlksdsgm");
        lettoMac = ResourceReader.asString(lettoMacResource);
        lettoConfigDto = new LettoConfigDto(key, maximaPath, lettoMac);
        // Gives TexService a back reference to this service; it cannot be injected the other way
        // without a cycle, so it is set by hand here.
        tex.questionRenderService = this;
    }


    public QuestionCache getQuestionCache() {return questionCacheService.getQuestionCache();}


    /**
     * Reorders the answers of every ZUORDNUNG subquestion so that answers without text move to the
     * end while both groups keep their order, e.g. [A, "", B, ""] becomes [A, B, "", ""]; dsNr is
     * not read.
     */
    public void postLoadQuestion(QuestionCalc q,int dsNr) {
        // Sortiere alle ZUORDNUNG-SQ, Antworten ohne Text kommen ans Ende
        q.getQ().getSubQuestions().stream().filter(sq -> sq.getMode().equals(SQMODE.ZUORDNUNG)).forEach(sq -> {
            List<AnswerRenderDTO> answers=new Vector<>();
            List<AnswerRenderDTO> answersLeftEmpty=new Vector<>();
            sq.getAnswers().stream().forEach(a -> {
                if (Cmd.isEmpty(a.getText())) answersLeftEmpty.add(a);
                else answers.add(a);
            });
            // Appending the empty-text answers after the filled ones is what pushes them to the
            // end; the new list then replaces the old one on the subquestion.
            answers.addAll(answersLeftEmpty);
            sq.setAnswers(answers);
        });
    }

    /**
     * maximaAngabe holds two parts joined by ";::;": constants first, computed results second. The
     * length check covers a string made only of the separator, which split turns into an empty
     * array.
     */
    public VarHash getMaximaConst(QuestionRenderDTO q) {
        String [] s=q.getMaximaAngabe().split(";::;");
        if (s.length>0) return new VarHash(s[0]);
        return new VarHash();
    }

    /**
     * Only when exactly two parts exist is the second one parsed; "a;::;b" yields a VarHash from
     * "b", but a single part or three parts give an empty VarHash.
     */
    private VarHash getMaximaErg(QuestionRenderDTO q) {
        String [] s=q.getMaximaAngabe().split(";::;");
        if (s.length==2) return new VarHash(s[1]);
        return new VarHash();
    }


    /**
     * Builds Maxima assignments for i, j, pi and e unless a dataset definition reuses that name.
     * With no datasets the result is "i:%i$j:%i$pi:%pi$e:%e$", and a dataset named e removes the
     * last entry. For questions with konstanteMitProzent the method returns an empty string.
     */
    public static String getMaximaDefs(QuestionRenderDTO q) {

        String maxDefs="";
        if (q.isKonstanteMitProzent()) return "";
        Vector<String> deflist = new Vector<String>();
        for (String s:new String[] {"i","j","pi","e"}) {deflist.add(s);}
        for (DatasetrenderDTO d : q.getDatasetDefinitions()) {
            for (int i = 0; i < deflist.size(); i++) {
                // i-- after remove keeps the loop on the same index, because the following element
                // shifts down into it.
                if (deflist.get(i).equals(d.getName())) deflist.remove(i--);
            }
        }
        for (String s : deflist) {
            // j is mapped to %i, so both i and j stand for the imaginary unit.
            if (s.equals("j"))
                maxDefs += s + ":%i";
            else
                maxDefs += s + ":%" + s;
            maxDefs+="$";
        }
        return maxDefs;

    }
    // Parst die Werte aus den Datasets
    private void getWerte(QuestionRenderDTO q,VarHash vars, Integer nr) {
        // Each dataset definition writes its value for dataset number nr into vars; the Maxima
        // constants are merged in only after all datasets are written.
        for (DatasetrenderDTO def : q.getDatasetDefinitions()) {
            dsService.getWerte(def,nr,vars);
        }
        vars.addHashtableCalcErgebnis(getMaximaConst(q));
    }



    /**
     * Fills the variable hashes of qc for one dataset. Story datasets pick their text first. Then
     * plain values come either from dsNr or from an explicit "name:value;..." string, followed by
     * CSV curves. From these the combined hashes are built in order: cvars (constants plus
     * values), varsMaxima (Maxima constants plus inserted results) and mvars (cvars plus inserted
     * Maxima values). Returns the same qc.
     */
    public QuestionCalc loadDataset(QuestionCalc qc, int dsNr, String dataset) {
        QuestionRenderDTO q=qc.getQ();
        Iterator<DatasetrenderDTO> i=q.getDatasetDefinitions().iterator();
        while (i.hasNext()) {
            DatasetrenderDTO ds=i.next();

            // A range starting with "G:" marks a story dataset whose items are alternative texts
            // separated by "#story#".
            if (ds.getZahlenbereich().startsWith("G:")) {
                String[] texte = ds.getItems().split("#story#");

                // Lade das Dataset aus dem Parametern
                AtomicInteger ds_nr = new AtomicInteger(dsNr);
                // The first entry of the dataset string whose key starts with the dataset name
                // overrides dsNr. A malformed number is swallowed, and dsNr stays in use.
                try {
                    if (!Cmd.isEmpty(dataset)) {
                        Arrays.stream(dataset.split(";")).map(d -> d.split(":"))
                                .filter(x -> x.length == 2 && x[0].startsWith(ds.getName()))
                                .map(x -> Integer.parseInt(x[1]))
                                .findFirst()
                                .ifPresent(nr -> ds_nr.set(nr));
                    }
                } catch (Exception ex) {
                }
                // Setze den Text an der Stelle ds_nr, wenn ds_nr > max dann nimm ds_nr modulo length
                int sel = ds_nr.get() % texte.length;
                // The chosen story replaces the first Moodle text. With three stories and number 7
                // the index is 7 % 3 = 1, the second story.
                q.getMoodleTexte().get(0).setText(texte[sel]);
                // The unit is cleared because a story dataset holds text, not a quantity.
                ds.setEinheit("");

            }
        }
        // Questions with konstanteMitProzent get no physical constants, matching getMaximaDefs,
        // which also drops the i, j, pi and e definitions for them.
        VarHash consts = (q.isKonstanteMitProzent()) ? new VarHash() : Calculate.getConstants(Calculate.CONST.PHYSIC);

        qc.setConsts(consts);
        VarHash vars = qc.getVars();


        // An explicit dataset string takes precedence; in that case dsNr is ignored for plain
        // values and only used above for story selection.
        if ((dataset==null || dataset.isEmpty())) {
            // Wenn kein Dataset, dann nimm die Definitionen
            getWerte(q,vars,dsNr);
        } else {
            ladeAngabeWerte(q,dataset,vars);
        }

        // Every JSON map entry whose key starts with "kennlinie" is parsed as a CsvDto; entries
        // that fail to parse become null and are filtered out.
        List<CsvDto> csvs=qc.getQ().getJsonMap().keySet().stream().filter(k -> k.startsWith("kennlinie"))
                .map(k -> q.getJsonMap().get(k)).map(json -> JSON.jsonToObj(json, CsvDto.class))
                .filter(k -> k != null)
                .collect(Collectors.toList());

        // Each curve adds two variables: the table under its name and a names vector under name +
        // "_names".
        for (CsvDto csv : csvs) {
            vars.put(csv.getVarName(),csv.getTable());
            vars.put(csv.getVarName()+"_names", CsvImporter.calcNamesVector(csv));
        }




        VarHash cvars = qc.getCvars();
        // Constants are added before the dataset values, so the values are merged onto the
        // constants.
        cvars.addHashtableCalcErgebnis(consts);
        cvars.addHashtableCalcErgebnis(vars);


        VarHash mc = getMaximaConst(q);
        VarHash mv = getMaximaErg(q);

        // varsMaxima starts with the Maxima constants so that each Maxima result can be evaluated
        // with them inserted.
        VarHash varsMaxima = qc.getVarsMaxima();
        varsMaxima.addHashtableCalcErgebnis(mc);

        // MAXIMA mode without unit optimisation; the symbolic flag comes from the question.
        CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NONE,CALCMODE.MAXIMA,qc);
        cp.setSymbolicMode(q.isUseSymbolicMode());
        // Each Maxima result is stored with the Maxima constants inserted, in the key order of mv.
        for (String name:mv.keySet())
            varsMaxima.putInsertVars(name,mv.get(name), mc,cp);

        // mvars is the hash that text substitution later uses: all constants and values, plus
        // every Maxima value evaluated against cvars.
        VarHash mvars= qc.getMVars();
        mvars.addHashtableCalcErgebnis(cvars);
        cp.setSymbolicMode(q.isUseSymbolicMode());
        for (String name:varsMaxima.keySet())
            mvars.putInsertVars(name, varsMaxima.get(name), cvars, cp);

        return qc;
    }


    /**
     * Lade Datasets aus einem String mit Werten "name1:wert1;name2:wert"
     */
    private VarHash ladeAngabeWerte(QuestionRenderDTO q,String dataset,VarHash vars) {
        // Without a target hash the physical constants are used as the base. A null dataset
        // returns that base unchanged.
        if (vars == null) vars=Calculate.getConstants(Calculate.CONST.PHYSIC);
        if (dataset == null)  return vars;
        // Turning ':' into '=' lets both "a:3" and "a=3" work; "a:3;b=4;c" sets a and b and skips
        // c because it has no value part.
        dataset = dataset.replaceAll(":", "=");
        for (String ds : dataset.split(";")) {
            if (!Cmd.isEmpty(ds)) {
                String[] x = ds.split("=");
                DatasetrenderDTO qDs = getDataset(q,x[0].trim());
                // Names that match no dataset definition are ignored silently.
                if (qDs != null && x.length > 1) {
                    dsService.setDatasetWert(qDs, x[1], vars);
                }
            }
        }
        return vars;
    }


    // Findet das Dataset mit dem entsprechenden Namen aus einer Question
    public DatasetrenderDTO getDataset(QuestionRenderDTO q,String name) {
        // Exact, case-sensitive name match; the first definition wins and null means not found.
        for (DatasetrenderDTO x : q.getDatasetDefinitions()) {
            if (x.getName().equals(name)) return x;
        }
        return null;
    }

    /**
     * The string built from the values is the dataset key used for caching and can be fed back
     * into loadDataset to reproduce the same values.
     */
    public String getTestDataset(QuestionCalc qc) {
        // Gib den Datensatz aus
        if (qc.getVars() == null) return "";
        return qc.getVars().buildString();
    }

    /**
     * Lädt die Plugins in die qc.pList
     */
    public void loadPlugins(QuestionCalc qc, boolean loadPluginDTOs) {
        // Loads the question's plugin definitions into the plugin list of qc. With loadPluginDTOs
        // set, it also prepares a PluginDto for each JavaScript plugin used by a PLUGIN-mode
        // subquestion.
        QuestionRenderDTO q=qc.getQ();
        qc.setPluginList(QuestionPluginService.loadPlugins(mc, q.getPlugins()));


        // calcResults calls this once without DTOs before Maxima runs and once with DTOs
        // afterwards, so the DTOs see the Maxima results.
        if (loadPluginDTOs) {
            // Plugins in den SQs mit PluginDto laden
            q.getSubQuestions().stream().filter(sq -> sq.getMode() == SQMODE.PLUGIN).forEach(sq -> {
                LettoPlugin qp = sqService.getPlugin(qc, sq);
                if (qp != null && qp.isJavaScript()) {
                    ImageService imageService = mc.getPluginImageService(qc.getSchool());
                    try {
                        // Parameters are prefixed with "input;", and each DTO takes the next
                        // plugin number. Any failure leaves the subquestion without a DTO and lets
                        // the others continue.
                        PluginDto pluginDto = qp.loadPluginDto("input;" + sqService.getPluginParams(sq), qc, imageService,getPluginNr(qc));
                        pluginDto.setPig(false);
                        pluginDto.setResult(true);
                        sq.setPluginDto(pluginDto);
                    } catch (Exception ex) {
                    }
                }

            });
        }
    }

    /**
     * Increments the per-question counter before returning it, so the first call on a counter at 0
     * returns 1 and numbers stay unique within one QuestionCalc.
     */
    public int getPluginNr(QuestionCalc qc) {
        qc.setPluginNr(qc.getPluginNr()+1);
        return qc.getPluginNr();
    }

    /**
     * sucht das Plugin in der Pluginliste der Frage
     * @param qc
     * @param name
     * @return
     */
    public LettoPlugin getPlugin(QuestionCalc qc, String name) {
        // Returns null for a name not in the list, so callers must handle a missing plugin.
        HashMap<String, LettoPlugin> plist = qc.getPluginList();
        if (plist.containsKey(name)) return plist.get(name);
        return null;
    }


    /**
     * Copies every dataset definition into a new LettoDataset via the ModelMapper; the result
     * keeps the definition order.
     */
    public List<LettoDataset> getLettoDatasetDefinitions(QuestionRenderDTO q) {
        List<LettoDataset> lds=new Vector<>();
        for (DatasetrenderDTO mds:q.getDatasetDefinitions()) {
            LettoDataset ds=new LettoDataset();
            mapper.map(mds,ds);
            lds.add(ds);
        }
        return lds;
    }

    /**
     * Builds the target unit of an answer from its unit text and the question's datasets. It also
     * sets the formula symbol when the answer's Maxima text is a bare identifier or an
     * opt-function of one; "2*R1" sets none.
     */
    public ZielEinheit getZielEinheit(AnswerRenderDTO an) {
        List<LettoDatasetDefinition> ds=getLettoDatasetDefinitions(an.getParent().getParent()).stream()
                .map(d -> (LettoDatasetDefinition) d)
                .collect(Collectors.toList());

        ZielEinheit ze=new ZielEinheit(an.getEinheit(),ds);
        String maxima=an.getMaxima().trim();
        Matcher m;
        // The bare-identifier pattern is tried first; the opt-function pattern only applies when
        // that fails.
        if ((m=pFZ.matcher(maxima)).find())
            ze.setFormelzeichen(m.group("fz"));
        else if ((m=pFZopt.matcher(maxima)).find())
            ze.setFormelzeichen(m.group("fz"));
        return ze;
    }

    public void setEinheit(AnswerRenderDTO an,String einheit) {
        if (einheit!= an.getEinheit()) {
            QuestionType qTyp=an.getParent().getParent().getQuestionType();
            if (qTyp== QuestionType.MoodleCalculated) {

            } else if (qTyp== QuestionType.MoodleCalculated_Multi) {

            } else if (qTyp== QuestionType.MoodleCalculated_Simple) {

            } else if (qTyp== QuestionType.MoodleNumerical) {

            }
        }
        an.setEinheit(einheit);
    }




    // Berechnet die Parser für die Lösungen, optimiert die Lösungen (berechnet die Ergebnis-Objekte)
    // Füllt die Ergebnisse im qc
    public void calcResults(QuestionCalc qc,boolean loadPlugins,boolean callMaxima,String school) {
        // Computes the solution of every subquestion into qc. For each answer the result is
        // evaluated according to the subquestion mode, and the answer with the highest fraction
        // supplies the subquestion result. Plugins and Maxima are prepared first, because solution
        // formulas may depend on them.
        QuestionRenderDTO q=qc.getQ();

        // Clearing the old Maxima result makes any later reader see only output from this run.
        q.setMaximaResult(""); // Maxima-Result löschen, neue Rechnung durchführen
        if (loadPlugins) loadPlugins(qc,false);
        // Maxima runs only for preCalc questions or when the caller asks for it; otherwise
        // previously stored Maxima data stays in use.
        if (q.isPreCalc() || callMaxima)
            calcMaxima(qc, school);
        if (loadPlugins) loadPlugins(qc,true);




        // Mische Konstanten und Variablen zusammen
        VarHash vars = new VarHash();
        for (String v : qc.getConsts().keySet())
            vars.putGet(qc.getConsts(), v);
        for (String v : qc.getVars().keySet())
            vars.putGet(qc.getVars(), v);

        // Results are stored by subquestion index j, so qc.getErgebnisse() follows the order of
        // q.getSubQuestions().
        for (int j = 0; j < q.getSubQuestions().size(); j++) {
            SubQuestionRenderDTO sq = q.getSubQuestions().get(j);
            qc.setErg(j, new CalcString(""));

            // A subquestion result is recorded under the subquestion name only when no constant or
            // dataset value already has that name, so an existing variable Q1 is not overwritten.
            boolean useFolgefehlerVar = !vars.containsKey(sq.getName());

            double frac = 0;
            if (sq.getMode() == SQMODE.MULTICHOICE) {
                qc.setErg(j, new CalcString(""));
            }
            // frac holds the highest fraction seen so far. An answer replaces the result when frac
            // is still 0 or when its fraction is higher, so fractions [0, 1, 0.5] pick the second
            // answer and all-zero fractions pick the last one.
            for (int a = 0; a < sq.getAnswers().size(); a++) {
                AnswerRenderDTO an = sq.getAnswers().get(a);
                ZielEinheit ze = new ZielEinheit();
                // The outer try catches a failing target unit, the inner one a failing
                // calculation; each writes its own message as the subquestion result.
                try {
                    ze = getZielEinheit(an);
                    try {
                        switch (sq.getMode()) {
                            case FREITEXT:
                            case IMAGE:
                            case TEXT:
                            case REGEXP:
                                CalcErgebnis erg = new CalcString(an.getText());
                                if (frac == 0) qc.setErg(j, erg);
                                if (an.getFraction() > frac) {
                                    frac = an.getFraction();
                                    qc.setErg(j, erg);
                                }
                                break;
                            // Plugin answers are calculated with error logging on. Unlike the
                            // other modes there is no fallback while frac is 0, so only an answer
                            // with a positive fraction becomes the subquestion result.
                            case PLUGIN:
                                erg = calcLoesung(qc, an.getText(), ze, getToleranz(an), true);
                                qc.setErgAntwort(j, a, erg);
                                if (an.getFraction() > frac) {
                                    frac = an.getFraction();
                                    qc.setErg(j, erg);
                                }
                                break;
                            // Each answer's own result is stored as well, so that scoring can
                            // compare against every answer. A failure is printed, and the
                            // remaining answers are still evaluated.
                            case CALCULATED:
                                try {
                                    erg = calcLoesung(qc, an.getText(), ze, getToleranz(an), false);
                                    qc.setErgAntwort(j, a, erg);
                                    if (frac == 0) qc.setErg(j, erg);
                                    if (an.getFraction() > frac) {
                                        frac = an.getFraction();
                                        qc.setErg(j, erg);
                                    }
                                } catch (Exception ex) {
                                    // Error aber weitermachen
                                    ex.printStackTrace();
                                }
                                break;
                            // Boolean answers are calculated without a target unit.
                            case BOOLSCH:
                                erg = calcLoesung(qc, an.getText(), new ZielEinheit(), getToleranz(an), false);
                                if (frac == 0) qc.setErg(j, erg);
                                if (an.getFraction() > frac) {
                                    frac = an.getFraction();
                                    qc.setErg(j, erg);
                                }
                                break;
                            case SINGLECHOICE:
                                erg = new CalcString(an.getText());
                                if (frac == 0) qc.setErg(j,erg);
                                if (an.getFraction() > frac) {
                                    frac = an.getFraction();
                                    qc.setErg(j, erg);
                                }
                                break;
                            // All answers with a positive fraction are joined with "|&|", e.g. A
                            // (1), B (0), C (0.5) give "A|&|C".
                            case MULTICHOICE:
                                String textanswer = an.getText();

                                if (an.getFraction() > 0) {
                                    // Antworten zusammenfassen
                                    if (qc.getErgebnisse().get(j).getSqErgebnis().toStringUnquoted().trim().length() == 0)

                                        qc.setErg(j,new CalcString(textanswer));

                                    else
                                        qc.setErg(j,new CalcString(qc.getErgebnisse().get(j).getSqErgebnis().toStringUnquoted() + "|&|" + textanswer));
                                }
                                break;
                            // Every answer contributes "text answer", joined with "|&|"; the first
                            // answer starts the string fresh, so pairs a→1, b→2 give "a 1|&|b 2".
                            case ZUORDNUNG:
                                textanswer = an.getText() + " " + an.getAnswer();
                                if (a==0) qc.setErg(j, new CalcString(textanswer));
                                else
                                    qc.setErg(j, new CalcString(qc.getErgebnisse().get(j).getSqErgebnis().toStringUnquoted()+"|&|"+textanswer));
                                break;
                        }
                    }
                    catch (Exception ex) {
                        // Setze ein leer Ergebnis Error
                        qc.setErg(j, new CalcString("Antwort konnte nicht berechnet werden"));
                    }
                } catch (Exception ex) {
                    qc.setErg(j, new CalcString("ZielEinheit falsch! Antwort konnte nicht berechnet werden"));
                }
            }


            // The local vars hash receives the result under the subquestion name only when the
            // check above allowed it.
            if (useFolgefehlerVar)
                vars.put(sq.getName(),qc.getErgebnisse().get(j).getSqErgebnis());
        }
    }




    /**
     * Sub-Questions erkennen und parsen für Insert in Text
     */
    public void loadTexte(QuestionCalc qc) {
        // Builds the cloze parts of qc: values are substituted into the question text, and the
        // text is split at [Qn] or <Qn> markers. Each text segment is paired with the subquestion
        // named by the marker that follows it. The method also extracts feedback for each
        // subquestion and renders the HTML of every answer. Answer order must be fixed first,
        // since the HTML is built from the ordered answers.
        QuestionRenderDTO q=qc.getQ();

        // Setze die Reihenfolge der Antworten nach Mischen
        for (SubQuestionRenderDTO sub:q.getSubQuestions()) sqService.reihenfolgeFestlegen(sub);

        List<ClozePart> clozeQuestions=new Vector<>();
        qc.setClozeQuestions(clozeQuestions);
        String text="";
        try {
            text = QuestionText.getQuestionText(q).getText().trim();
        } catch(Exception ex) { };
        // Matching and multiple-choice questions get their single subquestion renamed Q0, and a
        // [Q0] marker is appended, so they fit the same splitting path as cloze questions.
        switch (q.getQuestionType()) {
            case MoodleMatching:
            case MoodleMultichoice:
                if (q.getSubQuestions().size()>0) {
                    q.getSubQuestions().get(0).setName("Q0");
                    text+="[Q0]";
                }
                break;
        }

        // Values are substituted before the markers are searched, so markers produced by
        // substitution are found as well.
        text = getAngabeMitZahlen(qc,text);
        // suche die Fragen [Q999]
        Matcher matcher=qPattern.matcher(text);
        int start=0;
        Vector<String> listSubquestions=new Vector<>();
        // Each match closes the segment from the previous marker end up to this marker. That
        // segment gets images and plugins inserted and is attached to the named subquestion.
        while (matcher.find()) {
            String t=text.substring(start,matcher.start()).trim();
            t=insImg(qc, t, QuestionText.getQuestionText(q),false).trim();
            String name=matcher.group("name");
            SubQuestionRenderDTO sq=null;
            // A repeated marker gets a red warning and no subquestion, so each subquestion is
            // placed at most once.
            if (listSubquestions.contains(name)) {
                t+="<p><strong><span style=\"color:#ff0000\">Die Teilfrage "+name+" wird doppelt verwendet!</span></strong></p>";
                clozeQuestions.add(new ClozePart(t,null));
            } else {
                listSubquestions.add(name);
                sq = findSubQuestion(q, name);
                if (sq != null)
                    clozeQuestions.add(new ClozePart(t,sq));

                else {
                    t+="<p><strong><span style=\"color:#ff0000\">Die Teilfrage "+matcher.group("name")+" existiert nicht</span></strong></p>";
                    clozeQuestions.add(new ClozePart(t,null));
                }
            }
            start=matcher.end();
        }
        // nicht verwendete SQs zuordnen
        String rest = text.substring(start);

        List<ClozePart> finalClozeQuestions = clozeQuestions;
        // Subquestions that no cloze part names are the unassigned ones; the text after the last
        // marker and, for essays, empty parts are built from them.
        List<SubQuestionRenderDTO> nichtzugeord = q.getSubQuestions().stream()
                .filter(sq -> finalClozeQuestions.stream().noneMatch(cq -> cq.getSqName().equals(sq.getName())))
                .collect(Collectors.toList());
        // The trailing text after the last marker goes to the first unassigned subquestion.
        // ClozeCalc questions keep it without a subquestion.
        if (rest.trim().length()>0) {
            String t=insImg(qc, rest, QuestionText.getQuestionText(q),false);
            SubQuestionRenderDTO firstUnassigned = null;
            if (nichtzugeord.size()>0 && !q.getQuestionType().equals(QuestionType.MoodleClozeCalc))
                firstUnassigned=nichtzugeord.remove(0);
            clozeQuestions.add(new ClozePart(t,firstUnassigned));
        }

        // Essay questions give every remaining unassigned subquestion its own part with empty
        // text.
        if(q.getQuestionType().equals(QuestionType.MoodleEssay)) {
            while (nichtzugeord.size()>0) {
                clozeQuestions.add(new ClozePart("",nichtzugeord.remove(0)));
            }
        }
        Pattern feedbackSqPattern = Pattern.compile("(?<txt>.*?)\\[Q\\d+\\]",Pattern.DOTALL);

        // Feedback auslesen
        QuestionTextDTO feedback = QuestionText.getGeneralFeedback(q)!=null ? QuestionText.getGeneralFeedback(q) : new QuestionTextDTO();
        // The general feedback goes through the same value substitution and image insertion as the
        // question text; a missing feedback yields an empty DTO.
        text=feedback.getText();

        text = getAngabeMitZahlen(qc,text);
        text=insImg(qc, text, feedback,false, PI_TXT_TYPE.FEEDBACK).trim();

        String textFeedback=text;

        for (SubQuestionRenderDTO sq:q.getSubQuestions()) {
            // A subquestion's feedback is the text after its own marker up to the next [Q or the
            // end, e.g. "intro [Q1] good [Q2] bad" gives Q1 " good " and Q2 " bad"; the closing
            // bracket keeps [Q1] from matching [Q10].
            Pattern sqFeedbackPattern = Pattern.compile("\\[" + sq.getName() + "\\](?<txt>.*?)($|(\\[Q))", Pattern.DOTALL);
            Matcher feedbackMatcher = sqFeedbackPattern.matcher(textFeedback);
            String feedb = feedbackMatcher.find() ? feedbackMatcher.group("txt") : "";

            // The extracted piece is re-parsed as GUI HTML before images are inserted, since
            // cutting at markers can split tags.
            HTMLmain htmlMain = new HTMLmain(feedb, HTMLParser.HTMLPARSEMODE.GUI);
            feedb = htmlMain.toString(HTMLMODE.GUI, null, null,-1);
            feedb=insImg(qc, feedb, feedback,false,PI_TXT_TYPE.FEEDBACK).trim();
            sq.setTextFeedback(feedb);
        }
        qc.setFeedback(textFeedback);





        boolean dblClick=q.getQuestionType()==QuestionType.MoodleMatching||true;

        // Both the answer text and the answer side of each answer are rendered with values and
        // images, for display in the HTML DTO.
        for (SubQuestionRenderDTO sq:q.getSubQuestions()) {
            for (AnswerRenderDTO a:sq.getAnswers()) {
                HTMLMODE outp=HTMLMODE.HTML;
                String textImg = getHtmlText(qc, a.getText(), dblClick, outp);
                String answerImg = getHtmlText(qc, a.getAnswer(), dblClick, HTMLMODE.HTML);
                a.setTextHtml(textImg);
                a.setAnswerImg(answerImg);
            }
        }

        // Without any cloze part, each subquestion gets one with empty text, so every subquestion
        // still reaches the HTML DTO.
        if (clozeQuestions.size()==0)
            qc.setClozeQuestions(q.getSubQuestions().stream().map(sq -> new ClozePart("",sq)).collect(Collectors.toList()));
    }


    // finde die Frage, die im Text steht
    public SubQuestionRenderDTO findSubQuestion(QuestionRenderDTO q,String name) {
        // Null or blank names return null. Otherwise the first subquestion whose name equals the
        // given name is returned.
        if (name==null) return null;
        if (name.trim().length()==0) return null;
        for (SubQuestionRenderDTO qx:q.getSubQuestions()) {
            if (name.equals(""+qx.getName())) return qx;
        }
        return null;
    }



    // Ersetze Variablen aus den Vars und Zahlen in dem Text und füge die Bilder in der Question ein
    public String getHtmlText(QuestionCalc qc, String txt, Boolean dblClick, HTMLMODE output) {
        // Values are substituted in the requested output mode first; images are then resolved
        // against the files of the question text.
        txt = getAngabeMitZahlen(qc,txt,output);
        return insImg(qc, txt, QuestionText.getQuestionText(qc.getQ()), dblClick);
    }


    // Berechnet das Feedback des Users aus den Speziellen Subquestions und dem allgemeinen Feedback. Noch nicht implementiert
    public String getSubQuestionFeedback(QuestionRenderDTO q,SubQuestionRenderDTO sq) {
        String txt=QuestionText.getGeneralFeedback(q).getText();
        return "";
    }

    /**
     * Creates and appends an empty subquestion named Q0 when none exists, so the method always
     * returns a subquestion and may change q.
     */
    public SubQuestionRenderDTO getFirstSubquestion(QuestionRenderDTO q) {
        if (q.getSubQuestions().size()<1) {
            SubQuestionRenderDTO sq = new SubQuestionRenderDTO(q);
            sq.setName("Q0");
            q.getSubQuestions().add(sq);
        }
        return q.getSubQuestions().get(0);
    }

    /**
     * Only ClozeCalc questions lose subquestions with a null or empty name, because for them the
     * name is what links a subquestion to its marker.
     */
    public void removeEmptySubquestions(QuestionRenderDTO q) {
        if (q.getQuestionType()==QuestionType.MoodleClozeCalc) {
            // Lösche alle Subquestiones ohne Namen
            Iterator<SubQuestionRenderDTO> i=q.getSubQuestions().iterator();
            while (i.hasNext()) {
                SubQuestionRenderDTO sq=i.next();
                if (sq.getName()==null || sq.getName().isEmpty())
                    i.remove();
            }
        }
    }

    /**
     * For the listed question types and modes, answers with all five fields empty are removed. The
     * size check is re-read for each answer, so the last one is kept, and three empty answers
     * shrink to one. A subquestion left with no answers gets one empty answer.
     */
    public void removeEmptyAnswers(QuestionRenderDTO q) {
        if (q.getQuestionType()==QuestionType.MoodleMultichoice || q.getQuestionType()==QuestionType.MoodleMatching || q.getQuestionType()==QuestionType.MoodleClozeCalc) {
            for (SubQuestionRenderDTO sq:q.getSubQuestions()) {
                if (
                        sq.getMode()== SQMODE.ZUORDNUNG || sq.getMode()==SQMODE.MULTICHOICE
                                || sq.getMode()==SQMODE.CALCULATED || sq.getMode()==SQMODE.SINGLECHOICE
                ) {
                    Iterator<AnswerRenderDTO> i=sq.getAnswers().iterator();
                    while (i.hasNext()) {
                        AnswerRenderDTO a=i.next();
                        if (a.getText().isEmpty() && a.getFeedback().isEmpty() && a.getAnswer().isEmpty()
                                && a.getEinheit().isEmpty() && a.getMaxima().isEmpty() && sq.getAnswers().size()>1)
                            i.remove();
                    }

                }
                if (sq.getAnswers().size()==0) sq.getAnswers().add(new AnswerRenderDTO(sq));
            }
        }
    }

    /**
     * Marker text prepended before encryption; decryptQuestion checks for the same literal to tell
     * whether decryption produced the original.
     */
    private static final String encryptSecret="encryptedQuestion";

    public void encryt(QuestionRenderDTO q, String name, String key) {encryt(q,name,key,false);}
    public void encryt(QuestionRenderDTO q, String name, String key,boolean force) {
        // A question that already carries a licence key is left alone unless force is set, so it
        // is not encrypted twice.
        if (!force && q.getLicenceKey()!=null && !q.getLicenceKey().isEmpty()) return;
        // Maxima text and question text are both encrypted with the marker in front; the licence
        // key records the name and a hash built from the encrypted text.
        q.setMaxima(ENCRYPT.enc(encryptSecret+q.getMaxima(),key));
        String txt= ENCRYPT.enc(encryptSecret+QuestionText.getQuestionText(q).getText(),key);
        String md5="encryptedQuestion"+ENCRYPT.md5falsch(txt);
        QuestionText.getQuestionText(q).setText(txt);
        q.setLicenceKey(name+";"+md5);
    }

    /**
     * Decrypts question text and Maxima with the given key, a null key being treated as empty, and
     * strips the marker from each. The licence key is cleared at the end in every case, so a
     * second call returns at once.
     */
    public void decryptQuestion(QuestionRenderDTO q, String key) {
        boolean decryptError=false;
        if (Cmd.isEmpty(q.getLicenceKey())) return;
        if (key==null) key="";
        String md5="";
        String txt = QuestionText.getQuestionText(q).getText();
        try {
            md5 = q.getLicenceKey().split(";")[1];
            // Only when the decrypted text starts with the marker is the marker removed; the
            // decrypted text is written back either way.
            txt = ENCRYPT.decrypt(txt,key.toCharArray());
            if (txt.startsWith("encryptedQuestion"))
                txt=txt.replaceFirst("encryptedQuestion","");
            else decryptError=true;

            q.setMaxima(ENCRYPT.decrypt(q.getMaxima(),key.toCharArray()));
            if (q.getMaxima().startsWith("encryptedQuestion")) q.setMaxima(q.getMaxima().replaceFirst("encryptedQuestion",""));
            else decryptError=true;

            QuestionText.getQuestionText(q).setText(txt);


        } catch (Exception ex) {
        }
        // Runs even after an exception, e.g. a licence key without ';'; the question text then
        // stays as it was.
        q.setLicenceKey("");


    }


    /**
     * The builder receives nothing, so the result is the call with an empty argument string.
     */
    public String getPluginContext() {
        StringBuilder piDef = new StringBuilder();
        return  "initPluginContextMenues('"+piDef.toString().replaceAll("\\\\","")+"');";
    }


    // Berechnet die Lösungen und zeigt die eventuellen Fehler an --> wird für die Maxima leicht flexible Berechnung verwendet
    public CalcErgebnis calcLoesung(QuestionCalc qc,String loesung, ZielEinheit zielEinheit, CalcToleranz toleranz, boolean logError) {
        // Evaluates one solution formula against the dataset values and checks that the result
        // fits the target unit's mode. A CalcError replaces any result that fails the check. The
        // target unit, extended by the question's datasets, is attached to the returned result.
        VarHash ds=qc.getVars();
        QuestionRenderDTO q=qc.getQ();

        CalcErgebnis o;
        // mit Optimierung
        CalcParams cp=new CalcParams(zielEinheit.calcOptmodeLoesung(), CALCMODE.LOESUNG,toleranz, qc,true, q.isUseSymbolicMode());
        try {
            // Variablen passend zur Zieleinheit
            VarHash vars = zielEinheit.getVars(ds);

            // noch alle Ergebnisse der voherigen Fragen
            for (String key : ds.keySet()) {
                // Results of earlier subquestions, stored under names like Q1 or Q12, are added
                // when the target unit's variables lack them; "Q1a" does not match.
                if (key.matches("^Q\\d+$")) {
                    if (!vars.containsKey(key)) vars.putGet(ds, key);
                }
            }
            // Maxima constants are added last, on top of the unit variables and subquestion
            // results.
            vars.addHashtableCalcErgebnis(getMaximaConst(q));

            cp=cp.setVars(vars);
            // A search pattern in the target unit forces symbolic mode even when the question does
            // not use it.
            cp=cp.setSymbolicMode(zielEinheit.isSuchMuster() || q.isUseSymbolicMode()); // Symbolic

            // For preCalc questions the parser gets an empty hash, so variables reach the
            // calculation only through cp.
            if (q.isPreCalc())
                o = ParserCache.getCache().calculate(loesung, new VarHash(), cp);
            else
                o = ParserCache.getCache().calculate(loesung, vars, cp);

        } catch (Exception e) {
            o=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,e.getMessage());
        }

        // Gives a running timer the chance to stop the thread after the possibly long calculation,
        // before validation.
        LettoTimer.checkInterrupt();




        // Integer-like modes need a CalcLong, RATIONAL also accepts CalcRational, and NORMAL and
        // DEG only reject null. Modes not listed pass the result through unchecked.
        switch (zielEinheit.getMode()) {
            case DATETIME:
            case DATE:
            case TIME:
            case IP:
            case LONG:
            case HEX:
            case BIN:
                if (o == null || ! (o instanceof CalcLong ))
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Im Einheiten Mode " + zielEinheit.getMode() + " muss das Ergebnis eine Ganzzahl sein!");
                break;
            case RATIONAL:
                if (o == null || ! ((o instanceof CalcLong) || o instanceof CalcRational ))
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Im Einheiten Mode " + zielEinheit.getMode() + " muss das Ergebnis eine Ganzzahl oder ein Bruch von Ganzzahlen sein!");
                break;
            // A real numeric result becomes a plain CalcDouble of its value; complex values and
            // non-numeric results cannot give a colour.
            case COLOR:
                if (o == null || ! (o instanceof CalcNumerical)) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Ergebnis ist nicht als Farbcode interpretierbar!");
                } else {
                    if (o instanceof CalcComplexEinheit || o instanceof CalcComplex) {
                        o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "komplexe Zahl ist nicht als Farbcode interpretierbar!");
                    } else {
                        o = new CalcDouble(o.toDouble());
                    }
                }
                break;
            // The physical-quantity check runs after the numeric check, so a number with a unit
            // becomes the "without unit" error.
            case FLOAT:
                if (!(o instanceof CalcNumerical)) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                if (o instanceof CalcPhysical) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert ohne Einheit sein!");
                }
                break;
            case NORMAL:
            case DEG:
                if (o == null) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                break;
            case EINHEIT:
                // Das Ergebnis kann eine CalcComplexEinheit sein
                if (!(o instanceof CalcNumerical)) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                break;

        }
        // When the result does not match the unit's search pattern, it is recalculated with only
        // the unit variables and the Maxima constants. A second mismatch gives a MUSTERFEHLER
        // showing both the result and the expected pattern.
        if (zielEinheit.isSuchMuster() && !zielEinheit.testSchuelereingabeSuchmuster(o.toString())) {
            // Wenn das Suchmuster nicht passt, nochmals mit den Variablen der Zieleinheit rechnen und prüfen.
            try {
                VarHash vars = zielEinheit.getVars(ds);
                vars.addHashtableCalcErgebnis(getMaximaConst(q));


                o = ParserCache.getCache().calculate(loesung, vars,cp);
                if (!zielEinheit.testSchuelereingabeSuchmuster(o.toString()))
                    o = new CalcError(CalcError.Fehler.MUSTERFEHLER, o.toString()+"<->"+zielEinheit.calcSuchmuster());
            } catch (Exception e) {
                o=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,e.getMessage());
            }
        }


        // Füge die Datasets zur Zieleinheit hinzu
        List<LettoDatasetDefinition> datasets=getLettoDatasetDefinitions(q).stream()
                .map(d -> (LettoDatasetDefinition) d).collect(Collectors.toList());

        // The datasets are attached only after validation; they are part of what callers read from
        // the result's target unit.
        zielEinheit.addDatasets(datasets);
        return o.setZielEinheit(zielEinheit);
    }

    public CalcToleranz  getToleranz(AnswerRenderDTO a) {
        return new CalcToleranz(a.getTolerance());
    }


    //Ersetzt die Formelzeichen in der Angabe durch Werte
    private final String getAngabeMitZahlen(QuestionCalc qc,String angabe) {
        return getAngabeMitZahlen(qc,angabe,HTMLMODE.HTML);
    }
    /**
     * Substitution without a render context, so TeX image replacement is skipped.
     */
    public final String getAngabeMitZahlen(QuestionCalc qc,String angabe, HTMLMODE output) {
        return getAngabeMitZahlen(qc,angabe,output,null);
    }
    /**
     * Variant for TeX rendering: the context supplies the QuestionCalc and enables the image
     * replacement step.
     */
    public final String getAngabeMitZahlen(HtmlRenderContext rc,String angabe, HTMLMODE output) {
        return getAngabeMitZahlen(rc.getQc(),angabe,output,rc);
    }
    /**
     * Replaces values and files in a text. Plugin blocks written as [PI name]...[/PI name] are
     * passed to the plugin's modifyAngabe, the text is parsed as HTML, and the output is rendered
     * with the question's files and the mvars hash.
     */
    private final String getAngabeMitZahlen(QuestionCalc qc,String Angabe, HTMLMODE output, HtmlRenderContext rc) {
        // Suche alle Plugins Parameter
        HashMap<String, LettoPlugin> pList=qc.getPluginList();
        // Only plugins present in the plugin list are searched for, so loadPlugins must have run
        // before.
        for (String key:pList.keySet()) {
            Matcher m=Pattern.compile("^(?<vorher>.*)\\[PI\\s"+key+"\\](?<inhalt>.+)\\[\\/PI\\s"+key+"\\](?<nachher>.*)$",Pattern.DOTALL | Pattern.MULTILINE).matcher(Angabe);
            while (m.find()) {
                String vorher=m.group("vorher");
                String inhalt=m.group("inhalt");
                String nachher=m.group("nachher");
                Angabe=vorher+pList.get(key).modifyAngabe(inhalt, qc)+nachher;
            }
        }
        // Füge die Dateien ein, Variablen über TEXT
        HTMLmain n = new HTMLmain(Angabe,HTMLParser.HTMLPARSEMODE.GUI);
        QuestionTextDTO qt=QuestionText.getQuestionText(qc.getQ())!=null ? QuestionText.getQuestionText(qc.getQ()) : new QuestionTextDTO();

        // The file list is rebuilt on each call, so repeated calls do not accumulate duplicate
        // entries.
        qt.setLettoFiles(new Vector<>());
        qt.getFiles().forEach(f -> {
            QuestionFile lettoFile=new QuestionFile(mc.getImageService());
            mapper.map(f,lettoFile);
            qt.getLettoFiles().add(lettoFile);
            // A local copy of a file, found by md5 plus extension, gives the file its absolute
            // temp path.
            File localFile=mc.getImageService().getLocalFile(lettoFile.getMd5()+"."+lettoFile.getExtension());
            if (localFile!=null)
                lettoFile.setTmpFile(mc.getImageService().getLocalFile(lettoFile.getMd5()+"."+lettoFile.getExtension()).getAbsolutePath());
        });

        // mvars is the hash built last in loadDataset, so values, constants and Maxima results can
        // all be inserted.
        String s = n.toString(output, qt.getLettoFiles(),qc,qc.getMVars(),true);
        // Only TEXA output with a render context has its images rewritten for TeX.
        if (output==HTMLMODE.TEXA && rc != null) s= tex.replaceImageTex(s,rc);
        return s;
    }




    /**
     * Tells insPlugins whether JavaScript collected from plugins belongs to the question text or
     * to the feedback.
     */
    enum PI_TXT_TYPE {
        QUESTION,
        FEEDBACK
    };

    // Suche alle Bilder und ersetze [IMG12] durch die HTML-Anweisung mit der Indizes im qt als Bildreferenz
    private String insImg(QuestionCalc qc, String Angabe, QuestionTextDTO t, Boolean dblClick) {
        return insImg(qc,Angabe,t,dblClick,PI_TXT_TYPE.QUESTION);
    }
    /**
     * Restores escaped quotes, expands plugins, then replaces each [IMGn] or <IMGn> with the web
     * image of the file at index n; "[IMG0]" with one file becomes an img tag. Any failure is
     * printed and rethrown as a MsgException.
     */
    private String insImg(QuestionCalc qc, String Angabe, QuestionTextDTO t, Boolean dblClick, PI_TXT_TYPE pi_txt_type) {
        try {
            // erst alle verdeckten "durch  " also &quot; wieder durch " ersetzen
            Angabe = Angabe.replaceAll("\\&quot;", "\"");

            // plugins parsen
            Angabe = insPlugins(Angabe, qc,dblClick,pi_txt_type);

            // Tags are searched only after plugin expansion, so image tags produced by plugins are
            // replaced too.
            Matcher matcher = imgPattern.matcher(Angabe);
            StringBuffer buffer=new StringBuffer();

            while (matcher.find()) {
                String ImgNr =matcher.group("nr");
                // A missing number gives -1, so the range check below skips the tag.
                Integer i = ImgNr == null ? -1 : Integer.parseInt(ImgNr);
                // A tag without a number, or whose index has no file, stays in the text unchanged.
                if (i>=0 && t.getFiles().size() > i) {
                    QuestionFileDTO file = t.getFiles().get(i);
                    if (file != null) {
                        List<LettoFile> lfs=t.getLettoFiles();
                        LettoFile f=null;
                        // Prefers the file already prepared by getAngabeMitZahlen; otherwise a
                        // QuestionFile is mapped from the DTO on the spot.
                        if (lfs!=null && lfs.size()>i)
                            f = t.getLettoFiles().get(i);
                        else {
                            f = new QuestionFile(mc.getImageService());
                            mapper.map(file,f);
                        }
                        // dblClick decides whether the image opens on double click or on single
                        // click.
                        String img = f.getImageWeb(dblClick);
                        matcher.appendReplacement(buffer, img);
                    }
                }
            }
            matcher.appendTail(buffer);

            return buffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            throw new MsgException(e.getStackTrace().toString());
        }
    }

    private String insPlugins(String t, QuestionCalc question,boolean dblClick) {
        return insPlugins(t,question,dblClick,PI_TXT_TYPE.QUESTION);
    }
    /**
     * Rebuilds the text from the plugin references found in it. The text between references is
     * copied unchanged, and each reference is replaced by its HTML. A PIA reference keeps its own
     * message text, and the references nested inside it are converted and consumed in the same
     * step. JavaScript returned after a "<JAVASCRIPT>" marker is moved out of the text into the
     * script strings of qc.
     */
    private String insPlugins(String t, QuestionCalc question,boolean dblClick,PI_TXT_TYPE pi_txt_type) {
        List<PluginInfo> pluginInfos=PluginInfo.searchForPlugins(t,question);
        // parse trough the pluginInfos
        String erg="";
        int start=0;
        for (int i=0;i<pluginInfos.size();i++) {
            PluginInfo info=pluginInfos.get(i);
            // all infos with the number
            int end=info.posStart;
            erg+= t.substring(start,end);
            // References whose start lies before the PIA end are nested; i is advanced past them
            // so the outer loop does not handle them again.
            if (info.typ.equals("PIA")) {
                // take all infos until a PIA end
                start=info.startPluginMsg;
                while ((i+1)<pluginInfos.size() && pluginInfos.get(i+1).posStart<info.posEnd) {
                    end=pluginInfos.get(i+1).posStart;
                    // get the text until the following info and add it
                    erg+=t.substring(start,end);
                    // Übersetze nach html
                    erg+=pluginInfos.get(i+1).toHtml(question,dblClick);
                    start=pluginInfos.get(i+1).posEnd;
                    i++;
                }
                // We are at the end
                end= info.endPluginMsg;
                erg+=t.substring(start,end);
            } else {
                // The part before the marker stays in the text; the part after it is the script.
                String ret=toHtml(info,question,dblClick, question.getSchool());
                if (ret.contains("<JAVASCRIPT>")) {
                    String[] x = ret.split("<JAVASCRIPT>");
                    // There is no break after FEEDBACK, so a feedback script is added to both the
                    // feedback and the question script strings.
                    switch (pi_txt_type) {
                        case FEEDBACK:
                            question.setJsPluginsFeedback(question.getJsPluginsFeedback()+x[1]+"\n");
                        case QUESTION:
                            question.setJsPlugins(question.getJsPlugins()+x[1]+"\n");
                            break;
                    }
                    ret=x[0];
                }
                erg += ret;
            }
            start=info.posEnd;
        }
        erg+= t.substring(start);

        return erg;
    }




    /**
     * Turns one plugin reference into HTML. A PIG reference of a JavaScript plugin gives a hidden
     * input and a div plus, after a "<JAVASCRIPT>" marker, the init call. Any other PIG reference
     * gives an image, PIT gives the plugin's HTML, and any other type gives an empty string.
     */
    public String toHtml(PluginInfo pi, LettoQuestion q,boolean dblClick, String school) {
        // A reference to a plugin not loaded for the question shows an inline message instead of
        // failing.
        if (pi.getPluginObj()==null) return "<br/>Plugin not defined<br/>";
        ImageService imageService=mc.getPluginImageService(school);
        if (pi.getTyp().equals("PIG")) {
            if (pi.getPluginObj().isJavaScript()) {
                // Plugin html muss erzeugt werden
                String pluginName=pi.getPluginObj().getName();
                // Uses the question's current plugin number without incrementing it, unlike
                // loadPlugins, which calls getPluginNr.
                PluginDto pluginDto = pi.getPluginObj().loadPluginDto(pi.getParams(),q,imageService,q.getPluginNr());
                pluginDto.setPig(true); pluginDto.setResult(false);
                // The same init call is also added to the plugin's init scripts, so it is
                // available beyond this text.
                String jsInit=pi.getPluginObj().getInitPluginJS()+"(`"+JSON.objToJson(pluginDto)+"`, true); \n";
                QuestionPluginService piObj = (QuestionPluginService) pi.getPluginObj();
                piObj.setInitScripts(piObj.getInitScripts()+jsInit);

                // The input and div ids come from the DTO's tag name, so the init script can find
                // them.
                String html="<input class='"+pluginDto.getTagName()+"_inp hiddenPlugin'/>\n"
                        +"<div id='"+pluginDto.getTagName()+"_div' style='width:100%'></div><br/>\n";

                html+="<JAVASCRIPT>"+pi.getPluginObj().getInitPluginJS()+"(`"+JSON.objToJson(pluginDto)+"`, true);\n";
                return html;

            }

            // ansonsten direkt das Image zurückgeben
            FileDTO fileDTO= pi.getPluginObj().getImage(pi.getParams(),q,imageService);
            // The image file is turned into a URL through the image service of the school.
            String path =imageService.getURL(fileDTO.getFilename());
            return getImageWeb(path,fileDTO.getAlternate(),fileDTO.htmlImageWidth(),true)+"<BR/>";
        }
        if (pi.getTyp().equals("PIT")) {
            String txt= pi.getPluginObj().getHTML(pi.getParams(),q);
            return txt+"<BR/>";
        }
        return "";
    }


    /**
     * Builds an img tag with the link as both source and argument of openImg; dblClick selects an
     * ondblclick instead of an onclick handler. An empty link gives an empty string.
     */
    static String getImageWeb(String link, String alternateText, String width, boolean dblClick) {
        if (!Cmd.isEmpty(link))
            return String.format("<img class='lettoimage' on%sclick='openImg(\"%s\")' src=\"%s\" alt=\"%s\" style=\"width:%s;\">",
                (dblClick ? "dbl" : ""),
                    link, link, alternateText, width);

        return "";
    }

    /**
     * Loads a question and returns the dataset string for dataset number dsNr, without computing
     * results.
     */
    public String loadDataset(int id, int dsNr, LettoToken token) {
        QuestionRenderDTO qrender=loadQuestionRenderDto(id,token);

        QuestionCalc qc=new QuestionCalc(qrender,token.getSchool());
        LicenseKey key=new LicenseKey(license,"enfldsgbnlsngdlksdsgm");
        LettoConfigDto lettoConfigDto=new LettoConfigDto(key,maximaPath,lettoMac);
        qc.setLettoConfigDto(lettoConfigDto);
        postLoadQuestion(qc,dsNr);
        loadDataset(qc,dsNr,"");
        return getTestDataset(qc);
    }

    /**
     * Returns only the QuestionInfo and drops the QuestionCalc.
     */
    public QuestionInfo doPrepareQuestion(QuestionRenderDTO q,int dsNr,String dataset,String school) {
        return prepareQuestion(q,dsNr,dataset,school).qi;
    }

    /**
     * Renders a question for one dataset, preferring cached results. The returned PrepareQuest
     * holds a QuestionCalc only when the question was computed in this call; a cache hit gives
     * null.
     */
    public PrepareQuest prepareQuestion(QuestionRenderDTO q,int dsNr,String dataset,String school) {
        // Lade die Frage aus dem Cache
        QuestionCache cache = getQuestionCache();
        // The cache is keyed by dataset string, question id and school, so an explicit dataset can
        // be served without any calculation.
        QuestionInfo qi = cache.loadQuestionInfoFromCache(dataset, q.getId(), school);
        if (qi!=null)
            return new PrepareQuest(qi,null);

        // Installs the fallback configuration only when no global service is set yet.
        if (ServerConfiguration.service == null) ServerConfiguration.service = new Config();
        // Lade die Frage neu
        QuestionCalc qc=new QuestionCalc(q,school);
        LicenseKey key=new LicenseKey(license,"enfldsgbnlsngdlksdsgm");
        LettoConfigDto lettoConfigDto=new LettoConfigDto(key,maximaPath,lettoMac);
        qc.setLettoConfigDto(lettoConfigDto);
        // Decryption changes q before any values are read, and the key used ends up in the
        // QuestionInfo.
        String decryptKey=decryptQuestion(q);
        postLoadQuestion(qc,dsNr);

        // Datensatz laden und im Cache speichern
        if (Cmd.isEmpty(dataset)) {
            // Without an explicit dataset, values come from dsNr; the resulting string is cached
            // under dsNr so later calls with the same number reuse it.
            loadDataset(qc,dsNr,"");
            dataset=getTestDataset(qc);
            qc.setDataset(dataset);

            cache.cacheDataset((int) qc.getId(),dsNr,dataset,school);
            cache.cacheVarHash(dataset,q.getId(),school,VarhashMode.vars,qc);
            // After the dataset string is known, a QuestionInfo cached for that same string can be
            // returned.
            qi = cache.loadQuestionInfoFromCache(dataset, q.getId(), school);
            if (qi!=null)
                return new PrepareQuest(qi,null);

        }
        else {
            // An explicit dataset defines every value itself, so dataset number 0 is passed and
            // only affects story selection.
            loadDataset(qc, 0, dataset);
            qc.setDataset(dataset);
        }


        // Plugins are loaded, and Maxima runs only for preCalc questions; loadTexte needs the
        // results and plugins from this step.
        calcResults(qc,true,false,school);
        loadTexte(qc);

        // SubQuestions mit leerem namen bekommen den Namen Q0
        if (!q.getQuestionType().equals(QuestionType.MoodleClozeCalc)) {
            // Outside ClozeCalc, the first subquestion is named Q0 when its name is empty and gets
            // the question's points when its grade is 0 or less.
            SubQuestionRenderDTO sq = q.getFirstSubquestion();
            if (Cmd.isEmpty(sq.getName()))
                sq.setName("Q0");
            if (sq.getGrade() <= 0)
                sq.setGrade(q.getPunkte());
        }


        // The result DTO holds everything needed to score answers later: datasets, Maxima data,
        // flags, deduction, points and, per subquestion, every answer with its result, tolerance
        // and target unit.
        ErgQuestionDto erg=new ErgQuestionDto();
        erg.setLettoDatasetDefinitions(getLettoDatasetDefinitions(q));
        erg.setMaxima(q.getMaxima());
        erg.setMaximaConst(getMaximaConst(q));
        erg.setUseSymbolicMode(q.isUseSymbolicMode());
        erg.setUnitPenalty(q.getUnitPenalty());
        erg.setKonstanteMitProzent(q.isKonstanteMitProzent());
        erg.setMaxima(q.getMaxima());
        erg.setDataset(dataset);
        erg.setId(q.getId());
        erg.setPrecalc(q.isPreCalc());
        // A deduction without "%" is read as a fraction, so "0.25" becomes "25.0%"; text that does
        // not parse is kept unchanged, and null becomes "".
        String abzug=q.getAbzug();
        if (abzug==null) abzug ="";
        if (!abzug.contains("%")) {
            try { abzug =Double.parseDouble(abzug)*100+"%"; } catch(Exception ex) {};
        }
        erg.setAbzug(abzug);
        erg.setPunkte(q.getPunkte());
        // ClozeCalc questions score the sum of their subquestion grades, so grades 2 and 3 give
        // 5.0 points.
        if (q.getQuestionType().equals(QuestionType.MoodleClozeCalc)) {
            erg.setPunkte(q.getSubQuestions().stream().map(sq -> sq.getGrade()).collect(Collectors.summingDouble(Double::doubleValue)));
        }
        erg.setStreng(q.isStreng());
        // Set when any answer result is a CalcError; it becomes the error flag of the QuestionInfo
        // together with renderError.
        AtomicBoolean calcError=new AtomicBoolean(false);

        erg.setErgSubquestions(q.getSubQuestions().stream().map(sq -> {
            ErgSubquestionDto ergSq = new ErgSubquestionDto();
            ergSq.setSqName(sq.getName());
            ergSq.setGrade(sq.getGrade());
            ergSq.setSchwierigkeit(sq.getSchwierigkeit());
            ergSq.setErgAnswers(sq.getAnswers().stream().map(a -> {
                ErgAnswerDto ans = new ErgAnswerDto();
                // The gap-text mode overrides the answer unit: CaseSensitive stores "=",
                // RegularExpression stores an empty unit.
                if (q.getSingle()!=null && q.getSingle().equals(LueckentextMode.CaseSensitive))
                    ans.setEinheit("=");
                else if (q.getSingle()!=null && q.getSingle().equals(LueckentextMode.RegularExpression))
                    ans.setEinheit("");
                else
                    ans.setEinheit(a.getEinheit());

                CalcErgebnis er= sqService.getErg(qc, a);
                if (er!=null && (er instanceof CalcError)) {
                    calcError.set(true);
                }
                ans.setErg(er);
                ans.setFeedback(a.getFeedback());

                ans.setFraction(a.getFraction());
                ans.setText(a.getTextHtml());
                ans.setToleranz(getToleranz(a));
                ans.setZielEinheit(getZielEinheit(a));
                return ans;
            }).collect(Collectors.toList()));
            return ergSq;
        }).collect(Collectors.toList()));

        // Lookup by subquestion name for the HTML step; for duplicate names the first entry is
        // kept.
        Map<String, ErgSubquestionDto> ergebnisse = erg.getErgSubquestions().stream().collect(Collectors.toMap(e -> e.getSqName(), e -> e, (e1, e2) -> e1));


        AtomicBoolean renderError=new AtomicBoolean(false);

        // Erzeuge aus den SubQuestions des qc den HTML-Dto
        QuestionHtmlDTO htmlDTO=new QuestionHtmlDTO();
        htmlDTO.setIdQuestion(q.getId());
        htmlDTO.setName(q.getName());
        htmlDTO.setPluginDefinition(q.getPlugins());

        htmlDTO.setQuestionType(q.getQuestionType());
        htmlDTO.setSingle(q.getSingle());
        htmlDTO.setAddDocumentsPossible(q.isAddDocumentsPossible());
        htmlDTO.setPlugins(qc.getPluginList());
        htmlDTO.setJsPlugins(qc.getJsPlugins());
        htmlDTO.setFeedback(qc.getFeedback());
        htmlDTO.setFeedbackDto(QuestionFeedbackService.loadFeedback(qc.getFeedback()));
        htmlDTO.setJsPluginsFeedback(qc.getJsPluginsFeedback());
        htmlDTO.setRandomDataset(q.isRandomDataset());

        // Lade den Copyrighttext aus der Questioninfo, wenn kein copyright dann lade mc.getCopyright()
        String cp="";
        if (q.getQuestionInfo()!=null && q.getQuestionInfo().contains("copyright:")) {
            Pattern p = Pattern.compile("copyright:\\s*(\\w*)");
            Matcher m = p.matcher(q.getQuestionInfo());
            if (m.find())
                cp = m.group(1);
            if (!Cmd.isEmpty(cp)) {
                String cp_hinweis=ResourceReader.asStringFromPath("copyright/"+cp+".html");
                if (!Cmd.isEmpty(cp_hinweis)) cp=cp_hinweis;
            }
        }
        if (Cmd.isEmpty(cp) && !Cmd.isEmpty(mc.getCopyright())) {
            cp=mc.getCopyright();
            String cp_hinweis=ResourceReader.asStringFromPath("copyright/"+cp+".html");
            if (!Cmd.isEmpty(cp_hinweis)) cp=cp_hinweis;
        }
        htmlDTO.setCopyright(cp);

        double penalty=0;
        try {
            // The deduction is parsed as a tolerance value; a null deduction counts as "0", and
            // parse failures leave 0.
            penalty=new CalcToleranz(q.getAbzug()!=null?q.getAbzug():"0").getToleranz();
        } catch (Exception ex) {}

        htmlDTO.setPruefenAbzug(penalty);
        // One HTML subquestion per cloze part, in text order; parts without a subquestion carry
        // only their text.
        htmlDTO.setSubQuestions(qc.getClozeQuestions().stream().map(cq -> {
            SubQuestionHtmlDTO sq = new SubQuestionHtmlDTO(htmlDTO);
            String angabe=cq.getAngabe();
            // Text still containing "{=" after substitution marks the question as having a render
            // error.
            if (angabe.contains("{="))
                renderError.set(true);
            sq.setHtmlText(angabe);
            if (cq.getSq()!=null && cq.getSq().getAnswers()!=null && cq.getSq().getAnswers().size()>0)
                sq.setEh(cq.getSq().getAnswers().get(0).getEinheit());

            if (cq.getSq()!=null) {
                sq.setIdSq(cq.getSq().getId());
                try {
                    sq.setValidierungsInfo(sqService.getFirstErg(qc, cq.getSq()).getValidationInfo());
                } catch (Exception ex) { }
                sq.setInputMode(new ZielEinheit.InputMode());
                // The input mode comes from the first answer's target unit; a validation info
                // reporting any numeric or symbolic type also switches it to math input.
                if (ergebnisse.containsKey(cq.getSq().getName())) {
                    List<ErgAnswerDto> ergAnswers = ergebnisse.get(cq.getSq().getName()).getErgAnswers();
                    if (ergAnswers.size() > 0) {
                        try {
                            ZielEinheit.InputMode mode = ergAnswers.get(0).getZielEinheit().getInputmode();
                            if (sq.getValidierungsInfo() != null) {
                                ValidationInfoDto vi = sq.getValidierungsInfo();
                                if (vi.isCalcComplex() || vi.isCalcComplexEinheit() || vi.isCalcDouble() || vi.isNumeric() || vi.isCalcDoubleEinheit()
                                        || vi.isCalcLong() || vi.isCalcNumber() || vi.isCalcPhysical() || vi.isCalcPolynom() || vi.isCalcRational()
                                        || vi.isCalcSymbol())
                                    mode.setMath(true);
                            }
                            sq.setInputMode(mode);
                        } catch (Exception ex) { }
                    }
                }

                // The gap-text mode overrides the subquestion mode, as it overrode the answer unit
                // above.
                if (q.getSingle()!=null && q.getSingle().equals(LueckentextMode.CaseSensitive))
                    sq.setMode(SQMODE.TEXT);
                else if (q.getSingle()!=null && q.getSingle().equals(LueckentextMode.RegularExpression))
                    sq.setMode(SQMODE.REGEXP);
                else
                    sq.setMode(cq.getSq().getMode());

                sq.setPoints(cq.getSq().getGrade());
                sq.setName(cq.getSq().getName());
                // The simple class name of the first answer's answer value tells the client what
                // kind of value is expected.
                sq.setZielTyp(sqService.getFirstAnswer(cq.getSq()).getAnswer().getClass().getSimpleName());
                sq.setFeedback(cq.getSq().getTextFeedback());
                sq.setAnswers(cq.getSq().getAnswers().stream().map(a -> {
                    AnswerHtmlDTO an = new AnswerHtmlDTO();
                    an.setText(a.getText());
                    an.setHtmlText(a.getTextHtml());

                    an.setHtmlAnswer(a.getAnswerImg());
                    an.setShortAnswer(a.getAnswer());
                    an.setZielEinheit(getZielEinheit(a));
                    an.setFeedback(a.getFeedback());
                    return an;
                }).collect(Collectors.toList()));
                // SQ-Dto via result in den HTML-Dto
                if (!Cmd.isEmpty(sqService.getPluginName(cq.getSq()))) {
                    // Plugin DTO, name and type are copied when the subquestion names a plugin;
                    // any failure, e.g. a missing DTO, leaves them unset.
                    try {
                        sq.setPluginDto(cq.getSq().getPluginDto().toJson());
                        sq.setPluginName(sqService.getPluginName(cq.getSq()));
                        sq.setPluginTyp(htmlDTO.getPlugins().get(sq.getPluginName()).getTyp());
                    } catch (Exception ex) {
                        //nicht gesetzt
                    }
                }
                SQMODE mode=cq.getSq().getMode();
                // Shuffling is taken from the HTML subquestion, then from the subquestion. When
                // both are null, choice and matching modes, and drag-and-drop cloze questions,
                // default to shuffling.
                AntwortenMischen shuffleAnswers=sq.getAntwortenMischen();
                if (shuffleAnswers==null)
                    shuffleAnswers=cq.getSq().getShuffleAnswers();
                if (shuffleAnswers==null) {
                    if (mode==SQMODE.MULTICHOICE||mode==SQMODE.SINGLECHOICE||
                            mode == SQMODE.ZUORDNUNG||
                            (sq.getParent().getQuestionType()==QuestionType.MoodleCloze && sq.getParent().getSingle()== LueckentextMode.DragAndDrop))
                        shuffleAnswers=AntwortenMischen.Mischen;
                }
                sq.setAntwortenMischen(shuffleAnswers);


            }

            return sq;
        }).collect(Collectors.toList()));

        // Füge alle SQs die noch nicht erstellt wurden hinzu
        htmlDTO.getSubQuestions().addAll(
            q.getSubQuestions().stream().filter(sq -> sq.getGrade()>0)          // wenn Note > 0
                .filter(sq -> htmlDTO.getSubQuestions().stream().noneMatch(x -> x.getName()!=null && x.getName().equals(sq.getName())))
                .map(cq -> {
                    // Graded subquestions that no cloze part shows are added hidden, with empty
                    // text, so they are still scored. Their answers carry no target unit, and
                    // drag-and-drop does not affect their shuffle default.
                    SubQuestionHtmlDTO sq = new SubQuestionHtmlDTO(htmlDTO);
                    sq.setHtmlText("");
                    sq.setVisible(false); // nicht anzuzeigen

                    sq.setIdSq(cq.getId());
                    sq.setMode(cq.getMode());
                    sq.setPoints(cq.getGrade());
                    sq.setName(cq.getName());
                    sq.setZielTyp(sqService.getFirstAnswer(cq).getAnswer().getClass().getSimpleName());
                    try {
                        sq.setValidierungsInfo(sqService.getFirstErg(qc, cq).getValidationInfo());
                    } catch (Exception ex) { }

                    sq.setFeedback(cq.getTextFeedback());
                    sq.setAnswers(cq.getAnswers().stream().map(a -> {
                        AnswerHtmlDTO an = new AnswerHtmlDTO();
                        an.setText(a.getText());
                        an.setHtmlText(a.getTextHtml());
                        an.setHtmlAnswer(a.getAnswerImg());
                        an.setShortAnswer(a.getAnswer());
                        return an;

                    }).collect(Collectors.toList()));
                    // SQ-Dto via result in den HTML-Dto
                    if (!Cmd.isEmpty(sqService.getPluginName(cq))) {
                        try {
                            sq.setPluginDto(cq.getPluginDto().toJson());
                            sq.setPluginName(sqService.getPluginName(cq));
                            sq.setPluginTyp(htmlDTO.getPlugins().get(sq.getPluginName()).getTyp());
                        } catch (Exception ex) {
                            //nicht gesetzt
                        }
                    }

                    SQMODE mode=cq.getMode();
                    AntwortenMischen shuffleAnswers=sq.getAntwortenMischen();
                    if (shuffleAnswers==null)
                        shuffleAnswers=cq.getShuffleAnswers();
                    if (shuffleAnswers==null) {
                        if (mode==SQMODE.MULTICHOICE||mode==SQMODE.SINGLECHOICE||
                                mode == SQMODE.ZUORDNUNG)
                            shuffleAnswers=AntwortenMischen.Mischen;
                    }
                    sq.setAntwortenMischen(shuffleAnswers);
                    return sq;
                })
                .collect(Collectors.toList()));


        // Essay questions always take free-text input in their first subquestion.
        if (q.getQuestionType().equals(QuestionType.MoodleEssay))       // Muss Freitext sein
            htmlDTO.getFirstSubquestion().setMode(SQMODE.FREITEXT);



        // The QuestionInfo holds the dataset, the decryption key, the licence key and both DTOs;
        // its error flag is set when either a calculation or the render step failed.
        QuestionInfo questionInfo=new QuestionInfo(q.getId(),dataset,dsNr,decryptKey,q.getLicenceKey(),htmlDTO,erg,
                new Vector<>(),calcError.get() || renderError.get());


        // Entferne die Maxima Objekte
        questionInfo.getHtmlDto().getPlugins().values().forEach(pi -> {
            // The cast expects every plugin in the list to be a QuestionPluginService.
            QuestionPluginService x=(QuestionPluginService)pi;
            x.setPm(null);
        });

        // Ergebnistexte der Teilfragen berechnen
        InputQuestion iq=InputQuestionService.loadQuestion(-1,questionInfo,null,"");
        // The result texts of each subquestion are produced by the scoring code from the
        // QuestionInfo, so they match what scoring will compare against.
        InputQuestionService.addErgebnis(iq, erg);
        List<SqErgebnisseText> ergebnisseText=new Vector<>();
        for (InputSubQuestion sq:iq.getSubQuestions()) {
            if (sq.getAngabe()!=null) {
                SqErgebnisseText ergText=new SqErgebnisseText(sq.getAngabe().getName(),new Vector<>());
                ergText.getAntworten().addAll(ScoreService.getErgTexte(sq));
                ergebnisseText.add(ergText);
            }
        }
        questionInfo.setErgebnisseText(ergebnisseText);

        // The QuestionInfo and the variable hashes are stored only when caching is enabled;
        // otherwise the next call recomputes everything.
        if (mc.isUseCache()) {
            cache.cacheQuestionInfo(questionInfo,school);
            cache.cacheVarHash(qc,dataset,school);
        }

        return new PrepareQuest(questionInfo,qc);
    }


    /**
     * Gets the key for the collection named before ';' in the licence key and decrypts with it;
     * the key used, empty when none is found, is returned, and questions without a licence key
     * return "".
     */
    private String decryptQuestion(QuestionRenderDTO q) {
        if (!Cmd.isEmpty(q.getLicenceKey())) {
            String param = q.getLicenceKey().split(";")[0];
            LicenseKey lic = new LicenseKey(license, "enfldsgbnlsngdlksdsgm");
            String key = lic.getKeyForBeispielsammlung(param);
            if (key == null) key = "";
            decryptQuestion(q, key);
            return key;
        }
        return "";
    }

    public QuestionRenderDTO loadQuestionRenderDto(int id,LettoToken token) {
        String school = token != null ? token.getSchool() : "";
        return loadQuestionRenderDto(id, school);
    }

    /**
     * Looks in the cache first, then asks the school's data service, maps the result and caches
     * it. A question found nowhere raises "questionNotFound" instead of returning null.
     */
    public QuestionRenderDTO loadQuestionRenderDto(int id, String school) {
        QuestionRenderDTO qrender=getQuestionCache().loadQuestionRenderDto(id, school);
        if (qrender == null) {
            QuestionDTO qdto= DtoAndMsg.get(mc.getDataService(school)
                    .question.loadQuestion(id));
            qrender=QuestionMapper.service.map(qdto,new CycleAvoidingMappingContext());
            if (qrender != null) getQuestionCache().cacheQuestionRenderDto(qrender,school,true);
        }

        if (qrender==null) throw new MsgException("questionNotFound");
        return qrender;
    }


    // Lade eine Schülerfrage
    public QuestionWithAnswer loadQuestionStudent(String idEnc,int dsNr,String dataset, LettoToken token) {
        // The encrypted id must decrypt to "question:" followed by a number, e.g. "question:42"
        // gives 42; anything else raises a message exception.
        String dec=ENCRYPT.dec(idEnc,mc.getUserUserPassword());
        if (!dec.startsWith("question:")) throw new MsgException("err.question.encrypt.studentQuestion");
        dec=dec.replaceAll("question:","");
        int id=0;
        try {
            id = Integer.parseInt(dec);
        } catch (Exception ex) {
            throw new MsgException("err.question.encrypt.id.studentQuestion");
        }
        return loadQuestion(id,dsNr,dataset,token);
    }

    /**
     * Renders a question for a student without result texts. Plugins are removed from the HTML
     * DTO, and the answers are shuffled before the input is built.
     */
    public QuestionWithAnswer loadQuestion(int id, int dsNr, String dataset, LettoToken token) {
        QuestionRenderDTO qrender=loadQuestionRenderDto(id,token);


        // A linked question is replaced by the question whose id is stored in idUser, and the
        // lookup repeats until a non-linked question is reached.
        if (qrender.getQuestionType().equals(QuestionType.LinkedQuestion)) {
            return loadQuestion(qrender.getIdUser(),dsNr,dataset,token);
        }
        String school = token != null ? token.getSchool() : "";
        QuestionInfo erg= doPrepareQuestion(qrender,dsNr,dataset,school);
        erg.getHtmlDto().setPlugins(null);
        MischenService.mischenDerAntworten(erg.getHtmlDto());

        InputQuestion q=InputQuestionService.loadQuestion(-1,erg,null,"");
        return new QuestionWithAnswer(q.getAngabe(),q.getInput(),null);
    }

    /**
     * Same as loadQuestion but includes the result texts, and linked questions are not followed.
     */
    public QuestionWithAnswer loadQuestionWithErgebnisse(int id, int dsNr, String dataset, LettoToken token) {
        QuestionRenderDTO qrender=loadQuestionRenderDto(id,token);
        String school = token != null ? token.getSchool() : "";
        QuestionInfo erg= doPrepareQuestion(qrender,dsNr,dataset,school);
        erg.getHtmlDto().setPlugins(null);
        MischenService.mischenDerAntworten(erg.getHtmlDto());

        InputQuestion q=InputQuestionService.loadQuestion(-1,erg,null,"");
        return new QuestionWithAnswer(q.getAngabe(),q.getInput(),erg.getErgebnisseText());
    }

    /**
     * Prepares each requested question for its dataset and returns its input object, with the
     * detail id from the request set on it.
     */
    public List<TestAntwortDto> loadQuestionAnswers(List<CreateAnswerForQuestion> ans,LettoToken token) {
        return ans.stream()
                .map(a -> {
                    QuestionRenderDTO qrender=loadQuestionRenderDto(a.getId(),token);
                    String school = token != null ? token.getSchool() : "";
                    QuestionInfo erg=doPrepareQuestion(qrender,a.getDsNr(),a.getDataset(),school);
                    InputQuestion q=InputQuestionService.loadQuestion(-1,erg,null,"");
                    q.getInput().setIdDetail(a.getIdTd());
                    return q.getInput();
                })
                .collect(Collectors.toList());
    }

    /**
     * Same as loadQuestionAnswers but without setting the detail id.
     */
    public List<TestAntwortDto> loadQuestionDatasets(List<CreateAnswerForQuestion> ans,LettoToken token) {
        return ans.stream()
                .map(a -> {
                    QuestionRenderDTO qrender=loadQuestionRenderDto(a.getId(),token);
                    String school = token != null ? token.getSchool() : "";
                    QuestionInfo erg=doPrepareQuestion(qrender,a.getDsNr(),a.getDataset(),school);
                    InputQuestion q=InputQuestionService.loadQuestion(-1,erg,null,"");
                    return q.getInput();
                })
                .collect(Collectors.toList());
    }

    public List<QuestionListDTO> loadQuestionsInCategory(int id,LettoToken token) {
        return DtoAndMsg.get(mc.getDataService(token)
                .question.loadQuestionsInCategory(id,-1));
    }

    /**
     * Resolves the category path to an id first; an unknown path gives an empty list.
     */
    public List<QuestionListDTO> loadQuestionsInCategory(String path,LettoToken token) {
        CategorySortDTO c= DtoAndMsg.get(mc.getDataService(token).category.loadCategoryByPath(path));
        if (c == null) return new Vector<>();
        return loadQuestionsInCategory(c.getId(),token);
    }


    // Test, ob sich eine relevante Matheformel geändert hat
    private boolean checkMathChange(QuestionRenderDTO qOld, QuestionRenderDTO q) {
        // Reports a change when the Maxima text, an answer formula, a calculation flag or a
        // dataset's items differ. Comparisons run by index over the new question. Any exception,
        // including a missing old version or differing sizes, counts as a change.
        try {
            if (!qOld.getMaxima().equals(q.getMaxima())) return true;
            for (int i=0;i<q.getSubQuestions().size();i++) {
                SubQuestionRenderDTO sqOld=qOld.getSubQuestions().get(i);
                SubQuestionRenderDTO sq=q.getSubQuestions().get(i);
                for (int j=0;j<sq.getAnswers().size();j++) {
                    if (!sqOld.getAnswers().get(j).getMaxima().equals(sq.getAnswers().get(j).getMaxima()))
                        return true;
                }
            }
            if (q.isPreCalc()!=qOld.isPreCalc() || q.isSendToParser()!=qOld.isSendToParser()
                 || q.isUseSymbolicMode()!=qOld.isUseSymbolicMode() || q.isKonstanteMitProzent()!=qOld.isKonstanteMitProzent())
                return true;

            for (int i=0;i<q.getDatasetDefinitions().size();i++) {
                if (!qOld.getDatasetDefinitions().get(i).getItems().equals(q.getDatasetDefinitions().get(i).getItems()))
                    return true;
            }

        } catch (Exception ex) {
            // Zu viele Unterschiede
            return true;

        }
        return false;
    }

    /**
     * Saves a question and recalculates its Maxima data when asked or when checkMathChange finds a
     * relevant change. After a recalculation the stored question is the one returned from the
     * Maxima run.
     */
    public CalcMaximaDto saveQuestionDto(QuestionDTO qu, boolean recalc,boolean htmlErgebnis,LettoToken token) {
        CalcMaximaDto ret=null;
        QuestionRenderDTO qOld=questionCacheService.getQuestionCache().loadQuestionRenderDto(qu.getId(),token.getSchool());
        QuestionRenderDTO q=QuestionMapper.service.map(qu,new CycleAvoidingMappingContext());

        // Berechne MaximaDaten neu, wenn verlangt oder wenn sich die Mathematik geändert hat
        if (!recalc) recalc= checkMathChange(qOld,q);
        if (recalc) {
            ret = calcMaxima(q, htmlErgebnis,token);
            q=QuestionMapper.service.map(ret.getQ(),new CycleAvoidingMappingContext());
        } else
            ret = new CalcMaximaDto(qu, "");

        // Schreibe die neue Question in den Storage
        questionCacheService.addQuestionToStorage(q, true, token);
        return ret;
    }

    public CalcMaximaDto calcMaxima(int id, boolean ergebnis,LettoToken token) {
        QuestionRenderDTO qrender=loadQuestionRenderDto(id,token);
        return calcMaxima(qrender,ergebnis,token);
    }
    /**
     * Computes Maxima for dataset 0 with plugins loaded but no plugin DTOs. Returns the question
     * together with either the Maxima result or its error text, depending on ergebnis.
     */
    public CalcMaximaDto calcMaxima(QuestionRenderDTO qrender, boolean ergebnis,LettoToken token) {

        QuestionCalc qc=new QuestionCalc(qrender,token.getSchool());
        LicenseKey key=new LicenseKey(license,"enfldsgbnlsngdlksdsgm");
        LettoConfigDto lettoConfigDto=new LettoConfigDto(key,maximaPath,lettoMac);
        qc.setLettoConfigDto(lettoConfigDto);

        // Lade Datasets
        loadDataset(qc,0,"");
        loadPlugins(qc,false);
        // Berechne Maxima
        calcMaxima(qc,token.getSchool());

        String erg=ergebnis ? qc.getQ().getMaximaResult() : qc.getQ().getMaximaResultErr();
        QuestionDTO q=QuestionMapper.service.mapDto(qrender,new CycleAvoidingMappingContext());
        return new CalcMaximaDto(q,erg);
    }


    // speichert den Maxima Varhash im Cache und im qc selbst
    public void calcMaxima(QuestionCalc qc,String school) {
        // The Maxima results are cached as varhash and the updated question is cached as well, so
        // later renders can reuse them.
        maxima.calcMaxima(qc,lettoMac);
        QuestionCache cache= getQuestionCache();
        cache.cacheMaximaVarHash(qc,school);
        cache.cacheQuestionRenderDto(qc.getQ(),school,false);
    }




    /**
     * Returns one display entry per subquestion for one dataset, formatted by mode. Calculated
     * modes show the first answer's result, choice and text modes join the correct answer texts,
     * e.g. "A,C", and ZUORDNUNG gives "a<=>1,b<=>2". A subquestion name missing from the question
     * falls back to the first answer's text.
     */
    public Map<String,DatasetItem> loadResult(int id, int dsNr,LettoToken token) {
        Map<String,DatasetItem> ret=new LinkedHashMap<>();
        CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC);

        QuestionRenderDTO qrender=loadQuestionRenderDto(id,token);
        QuestionInfo qi= doPrepareQuestion(qrender,dsNr,"",token.getSchool());
        for (ErgSubquestionDto sq:qi.getErgDto().getErgSubquestions()) {
            Optional<SubQuestionRenderDTO> optSq = qrender.getSubQuestions().stream().filter(x -> x.getName().equals(sq.getSqName())).findFirst();
            if (optSq.isPresent()) {
                switch (optSq.get().getMode()) {
                    case CALCULATED:
                    case SCHIEBER:
                    case MULTIPLECALC:
                    case MULTIPLETEXT:
                        if (sq.getErgAnswers().size()>0) {
                            String name = sq.getSqName();
                            ErgAnswerDto a = sq.getErgAnswers().get(0);
                            ret.put(name, new DatasetItem(dsNr, name, a.getErg() != null ? a.getErg().toString() : "", a.getErg() != null ? a.getErg().toTex() : ""));
                        }
                        break;

                    case MULTICHOICE: case SINGLECHOICE:
                        String erg=sq.getErgAnswers().stream().filter(a -> a.getFraction()>0).map(a -> a.getText()).collect(Collectors.joining(","));
                        ret.put(sq.getSqName(),new DatasetItem(dsNr,sq.getSqName(),erg,erg));
                        break;

                    case ZUORDNUNG:
                        String matchErg=optSq.get().getAnswers().stream().map(a -> a.getText()+"<=>"+a.getAnswer()).collect(Collectors.joining(","));
                        ret.put(sq.getSqName(),new DatasetItem(dsNr,sq.getSqName(),matchErg,matchErg));
                        break;

                    case TEXT: case REGEXP:
                        String ergTxt=sq.getErgAnswers().stream().filter(a -> a.getFraction()>0).map(a -> a.getText()).collect(Collectors.joining(","));
                        ret.put(sq.getSqName(),new DatasetItem(dsNr,sq.getSqName(),ergTxt,ergTxt));
                        break;
                }
            } else {
                if (sq.getErgAnswers().size()>0) {
                    String name = sq.getSqName();
                    ErgAnswerDto a = sq.getErgAnswers().get(0);
                    ret.put(name, new DatasetItem(dsNr, name, a.getText(), a.getErg() != null ? a.getErg().toTex() : ""));
                }
            }
        }
        return ret;
    }


    /**
     * Collects variable values and first-answer results for the dataset numbers 0 to 38. Each
     * value is keyed by name and then by dataset number, with variables read back from the cache
     * after each prepare.
     */
    public Map<String,Map<Integer,DatasetItem>> loadAllResults(int id, LettoToken token) {
        CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        LicenseKey key=new LicenseKey(license,"enfldsgbnlsngdlksdsgm");
        LettoConfigDto lettoConfigDto=new LettoConfigDto(key,maximaPath,lettoMac);

        QuestionRenderDTO qrender=loadQuestionRenderDto(id,token);
        Map<String,Map<Integer,DatasetItem>> ret=new LinkedHashMap<>();

        for (int i=0;i<39;i++) {
            QuestionInfo qi= doPrepareQuestion(qrender,i,"",token.getSchool());
            VarHash vars=getQuestionCache().loadVarsFromCache(qi.getDataset(),qi.getId(),token.getSchool());
            for (String k:vars.getVars().keySet()) {
                if (!ret.containsKey(k)) ret.put(k,new LinkedHashMap<>());
                ret.get(k).put(i,new DatasetItem(i,k,vars.getString(k),vars.getTex(k)));
            }
            for (ErgSubquestionDto sq : qi.getErgDto().getErgSubquestions()) {
                if (sq.getErgAnswers().size()>0) {
                    String name = sq.getSqName();
                    if (!ret.containsKey(name)) ret.put(name,new LinkedHashMap<>());
                    ErgAnswerDto a = sq.getErgAnswers().get(0);
                    ret.get(name).put(i, new DatasetItem(i, name, a.getText(), a.getErg() != null ? a.getErg().toTex() : a.getText()));
                }
            }
        }
        return ret;
    }

    /**
     * Reads id, dsNr, param and val from the map; a missing or non-numeric id or dsNr throws a
     * NumberFormatException.
     */
    public Map<String,DatasetItem> changeOneValue(Map<String,String> vals,LettoToken token) {
        int id=Integer.parseInt(vals.get("id"));
        int dsNr=Integer.parseInt(vals.get("dsNr"));
        String param=vals.get("param");
        String val=vals.get("val");

        return changeOneValue(id,dsNr,param,val,token);


    }


    /**
     * Replaces the item of dataset param at position dsNr with a new value and recalculates that
     * dataset. Returns all variables and subquestion results plus a "ds_item_values_changed" entry
     * holding the new items string. An unknown param gives an empty map.
     */
    public Map<String,DatasetItem> changeOneValue(int id, int dsNr,String param,String val,LettoToken token) {
        QuestionRenderDTO qrender=loadQuestionRenderDto(id,token);

        QuestionCalc qc=new QuestionCalc(qrender,token.getSchool());
        LicenseKey key=new LicenseKey(license,"enfldsgbnlsngdlksdsgm");
        LettoConfigDto lettoConfigDto=new LettoConfigDto(key,maximaPath,lettoMac);
        qc.setLettoConfigDto(lettoConfigDto);

        Map<String,DatasetItem> ret=new LinkedHashMap<>();
        // Suche die Dataset-Definition mit dem Namen param
        qc.getQ().getDatasetDefinitions().stream().filter(ds -> ds.getName().equals(param)).findFirst()
                .ifPresent(d -> {
                    // Prüft den Wert
                    CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CALCMODE.LOESUNG);
                    // The value is parsed as a calculation; a physical quantity is converted to
                    // its SI value, and a value with unit is stored as its SI number.
                    CalcErgebnis o=CalcErgebnis.parse(val,cp);
                    if (o instanceof CalcPhysical)
                        o=o.rechenEinheit().getOptEinheit().wertToSIwert((CalcPhysical)o);

                    DatasetService.setDatasetItem(d,dsNr,(o instanceof CalcDoubleEinheit) ? ((CalcDoubleEinheit)o).getSIWertD()+"" : o.toString());
                    String items=d.getItems();
                    loadDataset(qc,dsNr,"");
                    calcResults(qc,true,false,token.getSchool());
                    for (String name:qc.getVars().getVars().keySet()) {
                        CalcErgebnis erg=qc.getVars().getErgebnis(name);
                        ret.put(name,new DatasetItem(dsNr,name,erg.toString(),erg.toTex()));
                    }
                    // i follows the subquestion index, so results line up with the order
                    // calcResults stored them in.
                    int i=0;
                    for (SubQuestionRenderDTO sq : qc.getQ().getSubQuestions()) {
                        if (sq.getAnswers()!=null && sq.getAnswers().size()>0) {
                            String name = sq.getName();
                            CalcErgebnis erg=qc.getErgebnisse().get(i).getSqErgebnis();
                            ret.put(name,new DatasetItem(dsNr,name,erg.toString(),erg.toTex()));
                        }
                        i++;
                    }
                    ret.put("ds_item_values_changed",new DatasetItem(dsNr, items,"",""));
                }
                );
            return ret;
    }


    /**
     * Load Varhashes for listing. If data not loaded in cache then fill them
     * @param id Question ID
     * @param dsNr Dataset number
     */
    public List<ZwischenErgebnisDto> loadVarhash(int id, int dsNr,LettoToken token) {
        // Lists each Maxima expression with its TeX form and its value for one dataset, filling
        // the cache through loadQuestion or calcMaxima when entries are missing.
        QuestionCache cache=getQuestionCache();

        // The dataset string for the number is taken from the cache. If it is missing, the
        // question is rendered once to create it, and an empty string is used if it still cannot
        // be found.
        String dataset= cache.loadDataset(id,dsNr,token.getSchool());
        if (dataset==null) {
            loadQuestion(id,dsNr,dataset,token);
            dataset= cache.loadDataset(id,dsNr,token.getSchool());
            if (dataset==null) dataset="";
        }

        // preCalc questions keep Maxima results per dataset; others keep one set under the empty
        // dataset key.
        QuestionRenderDTO q=loadQuestionRenderDto(id,token);
        // Lade die Maxima Varhashes und die Varhashes passend zum preCalc
        VarHashDto maxima= q.isPreCalc()? cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.maxima) :
                cache.loadVarhashDtoFromCache("",id,token.getSchool(), VarhashMode.maxima);

        if (maxima==null) {
            if (q.isPreCalc()) {
                loadQuestion(id,dsNr,"",token);
                maxima= cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.maxima);
            } else {
                calcMaxima(id,false,token);
                maxima= cache.loadVarhashDtoFromCache("",id,token.getSchool(), VarhashMode.maxima);
            }
        }

        // Still no Maxima data after recomputing means the question could not be computed.
        if (maxima==null) throw new MsgException("qservice.err.maxima.varhash");


        CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        // Lade die Variablen
        VarHashDto vars= cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.vars);
        if (vars==null) {
            loadQuestion(id,dsNr,dataset,token);
            vars= cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.vars);
        }
        VarHash varhash=new VarHash(vars);

        List<ZwischenErgebnisDto> ret=new Vector<>();
        for (String k:maxima.getVars().keySet()) {
            CalcErgebnis erg = CalcErgebnis.parse(maxima.getCalcErgebnisDto(k));
            // Each Maxima expression is evaluated with the dataset's values inserted and then
            // optimised numerically.
            CalcErgebnis val=erg.insertVars(varhash,cp).optimize(cp);
            ret.add(new ZwischenErgebnisDto(k,erg.toTex(),val.toTex()));
        }
        return ret;



    }


    /**
     * Loads Varhashes for listing. If data not loaded in cache then fill them
     * @param id
     * @param dsNr
     * @return
     */
    public VarHashes loadVarhashes(int id, int dsNr,LettoToken token) {
        // Returns all eight variable hashes of one dataset, in calculation and text form. They
        // come from the cache when present; otherwise they are taken from a fresh prepareQuestion
        // run.
        QuestionCache cache= getQuestionCache();

        // Rendering the question fills the dataset cache; if the string is still missing
        // afterwards, the method fails.
        String dataset=cache.loadDataset(id,dsNr,token.getSchool());
        if (dataset==null) {
            loadQuestion(id,dsNr,dataset,token);
            dataset=cache.loadDataset(id,dsNr,token.getSchool());
            if (dataset==null) throw new MsgException("qservice.err.datasetNotOk");

        }

        VarHashDto vars = cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.vars);

        VarHashDto vars2 = cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.vars);
        VarHashDto cvars = cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.cvars);
        VarHashDto mvars = cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.mvars);
        VarHashDto maxima = cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.maxima);

        VarHashDto vars_txt = cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.vars_txt);
        VarHashDto cvars_txt = cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.cvars_txt);
        VarHashDto mvars_txt = cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.mvars_txt);
        VarHashDto maxima_txt = cache.loadVarhashDtoFromCache(dataset,id,token.getSchool(), VarhashMode.maxima_txt);



        if (vars==null || cvars==null || mvars==null || maxima==null || vars_txt == null || cvars_txt == null || mvars_txt == null) {
            // noch nicht geladen, lade alle Fragen
            QuestionRenderDTO q = loadQuestionRenderDto(id, token);
            String school = token != null ? token.getSchool() : "";
            PrepareQuest erg = prepareQuestion(q, dsNr, "", school);

            // A fresh calculation supplies the hashes directly from the QuestionCalc; a cache hit
            // in prepareQuestion returns no QuestionCalc, so they are re-read from the cache.
            if (erg.qc != null) {
                // Question Neu erstellt

                dataset=erg.qc.getDataset();
                // true produces the calculation form and false the text form stored under the _txt
                // names.
                vars = erg.qc.getVars().toVarHashDto(true);
                cvars = erg.qc.getCvars().toVarHashDto(true);
                mvars= erg.qc.getMVars().toVarHashDto(true);
                maxima= erg.qc.getVarsMaxima().toVarHashDto(true);
                vars_txt = erg.qc.getVars().toVarHashDto(false);
                cvars_txt = erg.qc.getCvars().toVarHashDto(false);
                mvars_txt = erg.qc.getMVars().toVarHashDto(false);
                maxima_txt = erg.qc.getVarsMaxima().toVarHashDto(false);

            } else {
                dataset=cache.loadDataset(id,dsNr,token.getSchool());
                vars = cache.loadVarhashDtoFromCache(dataset, id, token.getSchool(), VarhashMode.vars);
                cvars = cache.loadVarhashDtoFromCache(dataset, id, token.getSchool(), VarhashMode.cvars);
                mvars  = cache.loadVarhashDtoFromCache(dataset, id, token.getSchool(), VarhashMode.mvars);
                maxima = cache.loadVarhashDtoFromCache(dataset, id, token.getSchool(), VarhashMode.maxima);
                vars_txt  = cache.loadVarhashDtoFromCache(dataset, id, token.getSchool(), VarhashMode.vars_txt);
                cvars_txt = cache.loadVarhashDtoFromCache(dataset, id, token.getSchool(), VarhashMode.cvars_txt);
                mvars_txt = cache.loadVarhashDtoFromCache(dataset, id, token.getSchool(), VarhashMode.mvars_txt);
                maxima_txt = cache.loadVarhashDtoFromCache(dataset, id, token.getSchool(), VarhashMode.maxima_txt);
            }
            // Only the vars, cvars and mvars hashes are required; the Maxima ones may stay null.
            if (vars==null || cvars == null|| mvars==null) throw new MsgException("qservice.err.questionCalcErrorVarHashes");


        }
        return new VarHashes(id,dsNr,vars,cvars,maxima,mvars,vars_txt,cvars_txt,maxima_txt,mvars_txt);
    }



    /**
     * Both cache methods return an empty string after delegating.
     */
    public  String clearCache(int id,String school,boolean removeQuestionDto) {
        getQuestionCache().clearCache(id,school,removeQuestionDto);
        return "";
    }



    public  String clearCacheAll(String school,boolean removeQuestionDto) {
        getQuestionCache().clearCache(school,removeQuestionDto);
        return "";
    }





    /**
     * Renders a question as TeX for one test answer. The dataset of the last stored answer is used
     * when present; otherwise one is generated from dsNr and cached. With an answer, the student's
     * input goes into the TeX as well.
     */
    public String prepareTex(Integer idQ, Integer dsNr, String mode, Integer idTd,String school) {

        DtoAndMsg<TestAntwortDto> res= mc.getDataService(school).td.loadLastTestAntwort(idTd);
        TestAntwortDto ta=res.getData();

        QuestionCache cache = getQuestionCache();

        QuestionRenderDTO q = loadQuestionRenderDto(idQ, school);
        if (ServerConfiguration.service == null) ServerConfiguration.service = new Config();
        // Lade die Frage neu
        QuestionCalc qc = new QuestionCalc(q,school);
        LicenseKey key = new LicenseKey(license, "enfldsgbnlsngdlksdsgm");
        LettoConfigDto lettoConfigDto = new LettoConfigDto(key, maximaPath, lettoMac);
        qc.setLettoConfigDto(lettoConfigDto);
        decryptQuestion(q);
        postLoadQuestion(qc,  dsNr);

        String dataset=ta!=null?ta.getDataset():"";
        if (Cmd.isEmpty(dataset)) {
            loadDataset(qc, dsNr, "");
            dataset=getTestDataset(qc);
            qc.setDataset(dataset);

            cache.cacheDataset((int) qc.getId(),dsNr,dataset,school);
            cache.cacheVarHash(dataset,q.getId(),school,VarhashMode.vars,qc);
        }
        else {
            // As in prepareQuestion, an explicit dataset is loaded with number 0.
            loadDataset(qc, 0, dataset);
            qc.setDataset(dataset);
        }

        calcResults(qc,true,false,school);
        loadTexte(qc);
        if (ta!=null)
            return tex.renderTex(qc, ta,mode,school);
        else
            return tex.renderTex(qc, mode,school);
    }


    /**
     * Minimal configuration used when no global server configuration is set. Only the image
     * services return real objects, through the microservice configuration; other methods return
     * null or false or do nothing.
     */
    class Config implements ServerConfigurationService {
        @Override
        public String Res(String Key) {
            return null;
        }

        @Override
        public String getOS() {
            return null;
        }

        @Override
        public boolean isLinux() {
            return false;
        }

        @Override
        public boolean isWindows() {
            return false;
        }

        @Override
        public boolean isServer() {
            return false;
        }

        @Override
        public String Get(String Key) {
            return null;
        }


        @Override
        public Vector<String> loadConfigFile(String filename) {
            return null;
        }

        @Override
        public void Msg1(String message) {

        }

        @Override
        public String getCurrentTime() {
            return null;
        }

        @Override
        public void err(String txt1, String txt2) {

        }

        @Override
        public void warn(String txt1, String txt2) {

        }

        @Override
        public void info(String txt1, String txt2) {

        }

        @Override
        public Vector<String> readResourceFile(String Resource) {
            return null;
        }

        @Override
        public ImageService getPluginImageService() {
            return mc.getPluginImageService("question");
        }

        @Override
        public ImageService getImageService() {
            return mc.getImageService();
        }

        @Override
        public ImageService getFotoImageService() {
            return mc.getImageService();
        }

        @Override
        public String getServerInfo() {
            return null;
        }
    }



    /**
     * Result of prepareQuestion: qi is always set, while qc is set only when the question was
     * calculated in that call rather than taken from the cache.
     */
    public class PrepareQuest {
        private QuestionInfo qi;
        private QuestionCalc qc;

        public PrepareQuest(QuestionInfo qi, QuestionCalc qc) {
            this.qi = qi;
            this.qc = qc;
        }
    }

}
