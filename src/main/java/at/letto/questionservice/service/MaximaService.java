/*
 * Computes the answers of a question by running its Maxima field through a CalcMaxima instance,
 * which uses either an external Maxima process or the internal parser, and then evaluates every
 * answer's Maxima subfield. calcMaxima is the driver. It corrects the subquestion modes,
 * substitutes the datasets into the field, prepends type declarations built by addDeclaration,
 * lets plugins extend the field and executes it. It then fills the variable maps held by
 * QuestionCalc and writes answer texts, answer strings and HTML messages back into the
 * QuestionRenderDTO. For calculated, boolean and plugin subquestions it calls calcLoesung, which
 * evaluates the solution with the parser and checks the result against the target unit's mode.
 */
package at.letto.questionservice.service;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.CalcMaxima;
import at.letto.math.MaximaLine;
import at.letto.math.MaximaTools;
import at.letto.math.PARSER;
import at.letto.math.UnitDefinitions;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcCalcable;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.math.plugins.PluginInfo;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.question.dto.AnswerRenderDTO;
import at.letto.question.dto.DatasetrenderDTO;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.SubQuestionRenderDTO;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.threads.LettoTimer;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

/*
 * Berechnet die Antworten einer Frage mit Maxima bzw. dem internen Parser
 */
@Service
@Data
public class MaximaService {

    /**
     * Only used when the external Maxima process is chosen. Spring overwrites the value from the
     * property after construction, so the initializer only applies when the object is built
     * without Spring injection.
     */
    @Value("${letto.maxima.maximaPath}")
    private String maximaPath = "maxima";
    /**
     * Supplies the target unit, tolerance, dataset definitions and Maxima constants that
     * calcMaxima and calcLoesung read for each answer or question.
     */
    QuestionRenderService questionRenderService;
    /**
     * Substitutes dataset definitions into the Maxima field and returns a dataset's value at index
     * 0, which is used only to detect its type.
     */
    @Autowired
    DatasetService datasetService;

    /**
     * Creates its own QuestionRenderService instead of receiving one, so datasetService is only
     * set if Spring injects the field.
     */
    public MaximaService() {
        questionRenderService = new QuestionRenderService();
    }

    public MaximaService(@Lazy QuestionRenderService questionRenderService) {
        this.questionRenderService = questionRenderService;
    }

    /**
     * Returns false as soon as any subquestion's mode does not fit the question type, but keeps
     * looping so every subquestion is corrected when korrigiere is true. Example: a MoodleMatching
     * question with a CALCULATED subquestion gets mode ZUORDNUNG and the call returns false.
     * Multichoice questions accept MULTICHOICE and SINGLECHOICE and turn anything else into
     * MULTICHOICE. Other question types and an empty subquestion list give true.
     */
    public boolean konsistenzCheck(QuestionRenderDTO q, boolean korrigiere) {
        boolean konsistent = true;
        for (SubQuestionRenderDTO sq : q.getSubQuestions()) {
            if (q.getQuestionType() == QuestionType.MoodleMultichoice
                    && sq.getMode()!= SQMODE.MULTICHOICE && sq.getMode()!= SQMODE.SINGLECHOICE){
                if(korrigiere) {
                    sq.setMode(SQMODE.MULTICHOICE);
                }
                konsistent = false;
            }
            if (q.getQuestionType() == QuestionType.MoodleMatching && sq.getMode()!= SQMODE.ZUORDNUNG){
                if(korrigiere) {
                    sq.setMode(SQMODE.ZUORDNUNG);
                }
                konsistent = false;
            }
        }
        return konsistent;
    }

    /*
     *  Berechnet das Maxima-Feld der Frage und die Maxima-Subfelder aller Antworten
     *  und schreibt die Ergebnisse und Meldungen in die Frage zurück.
     */
    public void calcMaxima(QuestionCalc qc, String configFile) {    //TODO: configFile ist noch nicht berücksichtigt
        QuestionRenderDTO q = qc.getQ();
        VarHash vars = qc.getVars();
        VarHash cvars = qc.getCvars();
        // Fresh maps are stored on qc and read back, so the locals and qc refer to the same
        // objects and writes through the locals are visible through qc.
        qc.setMvars(new VarHash());
        VarHash mvars = qc.getMVars();
        qc.setVarsMaxima(new VarHash());
        VarHash varsMaxima = qc.getVarsMaxima();

        // Runs with correction before any sq.getMode() is read, so the CALCULATED filter and the
        // mode switch below see the corrected modes; the returned flag is not used.
        konsistenzCheck(q, true);

        /*
         * Im PreCalc-Mode werden die Texte der Antworten berechneter Teilfragen gelöscht
         */
        if (q.isPreCalc()) {
            // Clearing these texts matters because further down an empty computed result falls
            // back to the answer text; in pre-calc mode a stale text therefore cannot survive as
            // the answer.
            q.getSubQuestions().stream().filter(sq -> sq.getMode().equals(SQMODE.CALCULATED)).forEach(sq -> {
                sq.getAnswers().forEach(a -> a.setText(""));});
        }
        String ret = "";
        CalcMaxima m = null;
        // The internal parser needs no executable path; only the Maxima variant is given
        // maximaPath.
        if (q.isSendToParser()) {
            m = new CalcMaxima(PARSER.INTERN, q.isUseSymbolicMode(), qc);
        } else {
            m = new CalcMaxima(maximaPath, PARSER.MAXIMA, q.isUseSymbolicMode(), qc);
        }
        String MaximaFeld = q.getMaxima();

        //Maximas Vektor Basis muss geladen werden wenn CalcErgebnisse mit Vekoren angefragt werden
        boolean isVectorRechnung = false;

        /*
         * Ersetzen die Datasets
         */
        Vector<String> varlist = new Vector<>();
        // Each definition is substituted into the field in turn, so later definitions see the
        // output of earlier ones. A vector or matrix value at index 0 marks the question as a
        // vector calculation.
        for (DatasetrenderDTO def:q.getDatasetDefinitions()){
            MaximaFeld = datasetService.setMaximaFeld(def, MaximaFeld, varlist);

            CalcErgebnis w = datasetService.getWert(def, 0);
            if(w instanceof CalcVector || w instanceof CalcMatrix){
                isVectorRechnung = true;
            }
        }
        // Stores the field after dataset substitution but before load(vect), declarations and
        // plugin lines are added, so the question keeps the shorter form.
        q.setMaxima(MaximaFeld);    //TODO wozu wird in objekt wieder zurückgeschrieben?

        // The vect package is only loaded for the external Maxima process; the internal parser
        // never gets this line.
        if (!q.isSendToParser() && isVectorRechnung) {
            MaximaFeld = "load(vect)\n" + MaximaFeld;
        }

        /*
         * Ohne PreCalc-Mode werden die Typen der Datasets mit declare deklariert
         */
        if (!q.isPreCalc()) {
            // addDeclaration prepends, so the last dataset's declaration ends up first and every
            // declaration sits above load(vect). Example: datasets a (vector) and b (long) give
            // "declare(b,integer)", then "declare(a,nonscalar)", then "load(vect)".
            for (DatasetrenderDTO def:q.getDatasetDefinitions()){
                CalcErgebnis w = datasetService.getWert(def, 0);	// Werte können alle Typen sein
                MaximaFeld = addDeclaration(w, def.getName(), MaximaFeld);
            }
        }

        /*
        Die Plugins ergänzen das Maxima-Feld
         */
        MaximaFeld = PluginInfo.reloadMaximaFull(qc, MaximaFeld,
                new PluginMaximaCalcModeDto(!q.isSendToParser(), q.isPreCalc()));

        /*
         * Maxima-Subfelder der Antworten vorbereiten
         */
        VarHash maximaVarsMitEH = new VarHash();
        // Every answer's working subfield starts as a copy of its Maxima text. maximaVarsMitEH is
        // shared with the main field's replacement below, so units found in answers are also
        // declared in the main field.
        for (SubQuestionRenderDTO sq : q.getSubQuestions()) {
            for (AnswerRenderDTO a : sq.getAnswers()) {
                a.setMaximaSubFeld(a.getMaxima());
                // Einheiten ersetzen !
                if (!q.isSendToParser() && !a.getMaximaSubFeld().startsWith(":")) {
                    // Subfields starting with ":" are parser commands that are evaluated later
                    // without Maxima, so their units and constants are left untouched.
                    a.setMaximaSubFeld(MaximaTools.maximaReplaceEinheitenUndKonstante(a.getMaximaSubFeld(), maximaVarsMitEH));
                }
            }
        }

        // Keeps the last executed Maxima line, whose input is used for MoodleCalculated questions.
        MaximaLine erg = null;
        try {
            /*
             * Einheiten Ersetzen
             */
            if (!q.isSendToParser()) {
                // The replacement collects each unit or constant into maximaVarsMitEH. The loop
                // then declares its type at the top of the field, using the same rules as for
                // datasets.
                MaximaFeld = MaximaTools.maximaReplaceEinheitenUndKonstante(MaximaFeld, maximaVarsMitEH);
                for (String name : maximaVarsMitEH.keySet()) {
                    MaximaFeld = addDeclaration(maximaVarsMitEH.getErgebnis(name), name, MaximaFeld);
                }
            }

            /*
             * Nun wird das Maxima-Feld (global in der Frage abgespeichert) übergeben
             */
            if (q.isPreCalc()) {
                /*
                 * Im PreCalc-Mode werden die Variablen abhängig von KonstanteMitProzent
                 * aus vars oder cvars übergeben
                 */
                if (!q.isSendToParser()) {
                    // Parser functions are only defined in the external Maxima process; the
                    // internal parser does not need them.
                    m.defineParserFunctions();
                }
                // The unit map is always passed together with either vars or cvars, depending on
                // KonstanteMitProzent.
                m.setVarsMaxima(new VarHash[]{vars, maximaVarsMitEH});
                if (q.isKonstanteMitProzent()) {
                    m.setVarsMaxima(new VarHash[]{vars, maximaVarsMitEH});
                } else {
                    m.setVarsMaxima(new VarHash[]{cvars, maximaVarsMitEH});
                }
                erg = m.execute(MaximaFeld);
            } else {
                erg = m.execute(MaximaFeld);
            }

            // Only MoodleCalculated copies the last line's input into the first answer. This
            // happens after the subfields were copied, so the subfields evaluated below are not
            // affected.
            if (erg != null && q.getQuestionType() == QuestionType.MoodleCalculated) {
                /*
                 * Die Eingabe der letzten Maxima-Zeile wird in die erste Antwort übernommen
                 */
                String[] x = erg.getIn().split(":");
                AnswerRenderDTO a = q.getFirstAnswers().get(0);
                if (x.length == 2) {
                    a.setMaxima(x[0]);
                } else {
                    a.setMaxima(erg.getIn());
                }
            }
        } catch (MaximaTimeoutException e) {
            // On timeout nothing else is written into the question; the Maxima instance is closed
            // before returning.
            m.close();
            q.setMaximaResultErr("<h3>Maxima-Timeout</h3>Die Anfrage an Maxima hat zulange gedauert und wurde unterbrochen!");
            return;
        } catch (Exception e) {
            // Any other failure during execution also ends the calculation without writing
            // results, only the error message.
            m.close();
            q.setMaximaResultErr("<h3>Berechnungsfehler im Maxima-Feld! Die Berechnung wurde abgebrochen");
            return;
        }

        // The variables Maxima or the parser defined while running the field; they are the base
        // for all maps built below.
        VarHash maximaVars = m.getVars();

        /**
         * Einheiten von gesammten VarHash ersetzen
         */
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        for (String varname : maximaVars.keySet()) {
            // Each result is re-evaluated numerically with the unit variables inserted, and the
            // new value replaces the old one under the same name.
            maximaVars.put(varname, maximaVars.getErgebnis(varname).insertVars(maximaVarsMitEH, cp));
        }

        /**
         * Suche und Ersetze die Einheiten
         */
        cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC).setSymbolicMode(false);   // ich brauche keine symbolischen Ausdrücke wenn ich mit Einheiten arbeite
        // Units come from the field text, the dataset variables and the collected unit variables.
        // They are only replaced in maximaVars in pre-calc mode with the external Maxima process.
        UnitDefinitions unitDefinitions = new UnitDefinitions(MaximaFeld);
        unitDefinitions.addUnits(vars);
        unitDefinitions.addUnits(maximaVarsMitEH);
        if (q.isPreCalc() && !q.isSendToParser()) {
            unitDefinitions.replaceUnit(maximaVars, cp);
        }

        /*
         * Variablen als Maxima-Angabe in die Frage zurückschreiben
         */
        q.setMaximaAngabe(maximaVarsMitEH.buildString() + ";::;" + maximaVars.buildString());

        // vars is replaced by a new map holding a copy of cvars, and qc is pointed at it. In
        // non-pre-calc mode the solutions below are computed from this copy.
        vars = new VarHash();
        qc.setVars(vars);
        vars.addHashtableCalcErgebnis(cvars);

        /*
         * hasUntis: gibt es Variablen mit Einheiten? Nur im PreCalc-Mode mit Maxima wird das geprüft
         */
        boolean hasUntis = true;
        // In pre-calc mode varsMaxima and mvars become fresh copies of maximaVars. hasUntis stays
        // true with the internal parser. With Maxima it becomes true only if a variable in vars or
        // maximaVarsMitEH is physical with a unit other than one.
        if (q.isPreCalc()) {
            varsMaxima = new VarHash();
            qc.setVarsMaxima(varsMaxima);
            varsMaxima.addHashtableCalcErgebnis(maximaVars);
            mvars = new VarHash();
            qc.setMvars(mvars);
            mvars.addHashtableCalcErgebnis(maximaVars);
            if (!q.isSendToParser()) {
                hasUntis = false;
                for (String vname : vars.keyset()) {
                    CalcErgebnis e = vars.getErgebnis(vname);
                    if (e instanceof CalcPhysical && !e.rechenEinheit().isEins()) {
                        hasUntis = true;
                    }
                }
                for (String vname : maximaVarsMitEH.keyset()) {
                    CalcErgebnis e = maximaVarsMitEH.getErgebnis(vname);
                    if (e instanceof CalcPhysical && !e.rechenEinheit().isEins()) {
                        hasUntis = true;
                    }
                }
            }
        } else {
            // Without pre-calc, varsMaxima (the map created at the start) first takes the unit
            // variables. It then takes each Maxima result with those units inserted, using the
            // question's symbolic mode.
            VarHash mc = maximaVarsMitEH;
            VarHash mv = maximaVars;
            varsMaxima.addHashtableCalcErgebnis(maximaVarsMitEH);
            /*
             * Maxima-Variablen mit eingesetzten Einheiten übernehmen
             */
            cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CALCMODE.MAXIMA, qc);
            cp.setSymbolicMode(q.isUseSymbolicMode());
            for (String name : mv.keySet()) {
                varsMaxima.putInsertVars(name, mv.get(name), mc, cp);
            }

            // mvars combines cvars with every varsMaxima entry, each evaluated with the cvars
            // values inserted.
            mvars = new VarHash();
            qc.setMvars(mvars);
            mvars.addHashtableCalcErgebnis(cvars);

            cp.setSymbolicMode(q.isUseSymbolicMode());
            for (String name : varsMaxima.keySet())
                mvars.putInsertVars(name, varsMaxima.get(name), cvars, cp);
        }

        /*
         * Hier werden nun die Ergebnisse geschrieben
         */

        VarHash varResults = new VarHash();
        // Subquestions are processed in list order, so in pre-calc mode a subquestion can only use
        // the 100% results of earlier subquestions stored in varResults.
        for (SubQuestionRenderDTO sq : q.getSubQuestions()) {

            // Jede Frage MUSS eine Antwort haben - erzweingen einer Standard-Antwort
            if (sq.getAnswers().size() == 0) sq.getAnswers().add(new AnswerRenderDTO(sq));

            /*
             * Hat keine Antwort einer berechneten Teilfrage 100%, so wird die erste Antwort auf 100% gesetzt
             */
            if (sq.getMode() == SQMODE.CALCULATED) {
                // Guarantees that a calculated subquestion has a correct answer. Example:
                // fractions 50 and 99 give found=false, so the first answer is set to 100. The
                // list cannot be empty because a default answer was added just before.
                boolean found = false;
                for (AnswerRenderDTO a : sq.getAnswers()) {
                    if (a.getFraction() > 99) found = true;
                }
                if (!found) sq.getAnswers().get(0).setFraction(100);
            }


            for (AnswerRenderDTO a : sq.getAnswers()) {
                String Erg;

                try {

                    // A subfield made only of whitespace yields an empty result, which later falls
                    // back to the answer text.
                    if (a.getMaximaSubFeld().matches("^\\s*$")) {
                        Erg = "";
                    } else if (q.isSendToParser() || !a.getMaximaSubFeld().trim().startsWith(":")) {
                        String ms = a.getMaximaSubFeld().trim();
                        // Shortcut in pre-calc mode: a subfield that is just a name Maxima already
                        // defined, such as "U", takes that stored value without running the engine
                        // again.
                        if (q.isPreCalc() && maximaVars.containsKey(ms)) {
                            Erg = maximaVars.getErgebnis(ms).toStringUnquoted();
                        } else {
                            // Otherwise the subfield is executed by the same engine instance, so
                            // it can use every variable the main field defined.
                            Erg = m.execute(a.getMaximaSubFeld()).getOut();

                            /*
                             * zuerst die Variablen mit Einheiten einsetzen
                             */
                            if (maximaVarsMitEH.keySet().size() > 0) {
                                // Tries to insert the unit variables into the textual output; if
                                // parsing fails, the raw output is kept.
                                try {
                                    CalcErgebnis ex = ParserCache.getCache().calculate(Erg, maximaVarsMitEH, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
                                    Erg = ex.toStringUnquoted();
                                } catch (Exception e) {
                                }
                            }

                            if (q.isPreCalc()) {
                                if (!q.isSendToParser()) {
                                    // With external Maxima in pre-calc mode, the subfield is
                                    // computed again by the parser from varsMaxima with the
                                    // answer's target unit. This replaces Erg only if no exception
                                    // occurs.
                                    try {
                                        ZielEinheit zielEinheit = questionRenderService.getZielEinheit(a);
                                        String maximaSubFeld = a.getMaximaSubFeld();
                                        CalcErgebnis ex = ParserCache.getCache().calculate(maximaSubFeld, varsMaxima,
                                                new CalcParams(zielEinheit.calcOptmodeLoesung()).setSymbolicMode(q.isUseSymbolicMode()));
                                        Erg = ex.toStringUnquoted(zielEinheit);
                                    } catch (Exception e) {
                                    }
                                }

                                /*
                                 * Gibts die Einheit und wurde das Ergebnis NUMERIC ermittelt
                                 */
                                try {
                                    // The result is parsed with the unit variables and converted
                                    // to the target unit. The warning is added when the question
                                    // has units, no target unit is set, the result is
                                    // dimensionless and the mode is not symbolic.
                                    CalcErgebnis ex = ParserCache.getCache().calculate(Erg, maximaVarsMitEH, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
                                    /*
                                     * Die Zieleinheit einsetzen!
                                     */
                                    ZielEinheit zielEinheit = questionRenderService.getZielEinheit(a);
                                    //TODO eventuell überflüssig
                                    if (hasUntis && !q.isSendToParser() && (zielEinheit == null || zielEinheit.getEinheit() == null) && ex.rechenEinheit().isEins() && !zielEinheit.getMode().symbolic()) {
                                        ret += "<div style='color:orange;'>WARNUNG: Maxima kann die Einheit von " + sq.getName() + " nicht ermitteln und es ist keine Zieleinheit definiert! " + Erg + "</div><br>";
                                    }
                                    /*
                                     * Einheiten auf Vergröserungsfaktor verändern, wennn Zieleinheit angegeben wurde
                                     */
                                    if(zielEinheit!=null){
                                        // Applies the target unit's scale factor. A unit given in
                                        // the target unit then converts the result, with the force
                                        // flag passed along.
                                        ex = ex.setZielEinheit(zielEinheit);
                                    }
                                    if (zielEinheit.getEinheit() != null) {
                                        ex = ex.setEinheit(zielEinheit.getEinheit(), zielEinheit.isForcemodeForce());
                                    }
                                    Erg = ex.toStringUnquoted(zielEinheit);
                                } catch (Exception exe) {
                                    //TODO eventuell überflüssig
                                    if (!q.isSendToParser() && questionRenderService.getZielEinheit(a) == null) {
                                        // When parsing fails, a warning is only produced for the
                                        // external Maxima process and only if the answer has no
                                        // target unit.
                                        ret += "<div style='color:orange;'>WARNUNG: Maxima kann die Einheit von " + sq.getName() + " nicht ermitteln und es ist keine Zieleinheit definiert! " + Erg + "</div><br>";
                                    }
                                }
                            }
                        }
                    } else {
                        /*
                         * Beginnt das Subfeld mit : so wird mit dem Parser berechnet,
                         * bei :: ohne Optimierung des Ergebnisses
                         */
                        String cmd = a.getMaximaSubFeld().trim().substring(1);
                        cp = new CalcParams(ZielEinheit.OPTMODE.MAXIMA, CALCMODE.MAXIMA, new CalcToleranz(), qc, true, q.isUseSymbolicMode());
                        // Example: ":a+b" is computed as "a+b" with OPTMODE.MAXIMA, while "::a+b"
                        // uses OPTMODE.NONE.
                        if (cmd.startsWith(":")) {
                            cmd = cmd.substring(1);
                            cp = cp.setOptmode(ZielEinheit.OPTMODE.NONE);
                        }

                        /*
                         * Befehl parsen und mit den Maxima-Variablen berechnen
                         */
                        if (cmd.length() != 0) {
                            try {
                                // The parsed command is cached by ParserCache and evaluated
                                // against maximaVars, the raw results of the Maxima field.
                                Vector<CalcCalcable> ve = ParserCache.getCache().getCalcable(cmd);
                                CalcErgebnis e = Calculate.calcableToCalcErgebnis(ve, maximaVars, cp);
                                Erg = e.toStringUnquoted(questionRenderService.getZielEinheit(a));
                            } catch (Exception ex) {
                                // A failing parser command aborts the whole question: every Maxima
                                // line plus the failing command goes into the error message, and
                                // no further answers are processed.
                                q.setMaximaResultErr(m.getAllLinesHTML() + "<br>Fehler bei Berechnung von " + cmd + "<br>");
                                m.close();
                                return;
                            }
                        } else {
                            // A subfield of just ":" or "::" gives an empty result.
                            Erg = "";
                        }
                    }
                } catch (MaximaTimeoutException e) {
                    // A timeout while running an answer subfield ends the calculation like a
                    // timeout in the main field.
                    m.close();
                    q.setMaximaResultErr("<h3>Maxima-Timeout</h3>Die Anfrage an Maxima hat zulange gedauert und wurde unterbrochen!");
                    return;
                }

                /*
                 * Ergebnis wird bei berechenbaren Fragetypen in den Text der Antwort geschrieben,
                 * sonst wird der Text der Antwort verwendet
                 */
                if (Erg.trim().length() > 0 && (
                        q.getQuestionType() == QuestionType.MoodleClozeCalc && (sq.getMode() == SQMODE.CALCULATED || sq.getMode() == SQMODE.BOOLSCH || sq.getMode() == SQMODE.PLUGIN || sq.getMode() == SQMODE.FREITEXT || sq.getMode() == SQMODE.REGEXP || sq.getMode() == SQMODE.TEXT)
                                || q.getQuestionType() == QuestionType.MoodleCalculated
                                || q.getQuestionType() == QuestionType.MoodleCalculated_Multi
                                || q.getQuestionType() == QuestionType.MoodleCalculated_Simple
                )) {
                    // The computed result becomes the answer text only if it is non-empty and the
                    // question type or subquestion mode is a computable one. Otherwise the
                    // existing text is used, so a blank result never clears a given text.
                    a.setText(Erg);
                } else {
                    Erg = a.getText();
                }

                /*
                 * Antwort je nach Modus der Teilfrage aufbereiten
                 */
                List<LettoDatasetDefinition> datasets = questionRenderService.getLettoDatasetDefinitions(q)
                        .stream().map(d->(LettoDatasetDefinition)d).collect(Collectors.toList());
                // Each subquestion mode turns the final text into the answer string; modes without
                // a case keep their previous answer string.
                switch (sq.getMode()) {
                    case TEXT:
                        // The answer is the quoted text. A target unit in FORCE mode adds
                        // "casesensitive", e.g. "Ohm" becomes "\"Ohm\" casesensitive". A unit that
                        // cannot be parsed is marked instead.
                        ZielEinheit ze = new ZielEinheit();
                        try {
                            ze = new ZielEinheit(a.getEinheit(), datasets);
                            if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE) {
                                a.setAnswer("\"" + a.getText() + "\" casesensitive");
                            } else {
                                a.setAnswer("\"" + a.getText() + "\"");
                            }
                        } catch (RuntimeException e) {
                            a.setAnswer("\"" + a.getText() + "\" mit falscher Zieleinheit");
                        }
                        break;

                    // Same rule as TEXT, but tagged as a regular expression. When the unit cannot
                    // be parsed, the answer string leaves out the text.
                    case REGEXP:
                        ze = new ZielEinheit();
                        try {
                            ze = new ZielEinheit(a.getEinheit(), datasets);
                            if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE) {
                                a.setAnswer("\"" + a.getText() + "\" regular Expression casesensitive");
                            } else {
                                a.setAnswer("\"" + a.getText() + "\" regular Expression");
                            }
                        } catch (RuntimeException e) {
                            a.setAnswer("regular Expression mit falscher Zieleinheit");
                        }
                        break;

                    // These three modes compute the solution with the parser, check it and format
                    // it with the target unit.
                    case CALCULATED:
                    case BOOLSCH:
                    case PLUGIN:
                        /*
                         * Die Lösung wird mit dem Parser berechnet und geprüft
                         */
                        CalcErgebnis calcErg = null;
                        ze = new ZielEinheit();
                        // A name prefix such as "a: " is added to messages only when the question
                        // has more than one subquestion.
                        String qName = q.getSubQuestions().size() > 1 ? sq.getName() + ": " : "";
                        try {
                            // If reading the target unit fails, ze keeps its default object so the
                            // calculation can still go on.
                            ze = questionRenderService.getZielEinheit(a);
                        } catch (RuntimeException e) {
                            ret += qName + "Ziel-Einheit konnte nicht geparst werden!<br/>";
                        }

                        try {
                            // An empty result becomes an empty string value instead of going
                            // through the parser.
                            if (Erg.equals("")) {
                                calcErg = new CalcString("");
                            } else {
                                // In pre-calc mode the solution is computed from the 100% results
                                // of the earlier subquestions; otherwise it is computed from vars,
                                // the copy of cvars.
                                if (q.isPreCalc()) {
                                    /*
                                     * Im PreCalc-Mode wird mit den bisherigen Ergebnissen der Teilfragen berechnet
                                     */
                                    calcErg = calcLoesung(qc, varResults, Erg, ze, questionRenderService.getToleranz(a), true);

                                } else {
                                    calcErg = calcLoesung(qc, vars, Erg, ze, questionRenderService.getToleranz(a), true);
                                }
                            }

                            /*
                             * Lösungen mit 100% werden unter dem Namen der Teilfrage gemerkt
                             */
                            if (a.getFraction() > 99.9) {
                                // Only answers above 99.9% are stored under the subquestion name.
                                // A later 100% answer of the same subquestion overwrites an
                                // earlier one.
                                varResults.put(sq.getName(), calcErg);
                            }
                            /*
                             * Fehler werden gemeldet und das Ergebnis als Text übernommen
                             */
                            if (calcErg instanceof CalcError) {
                                // An error result is reported in red and replaced by its text, so
                                // formatting below still produces an answer string.
                                ret += "<div style='color:red;'> Fehler bei " + sq.getName() + " Error: " + Erg + "</div><br>";
                                calcErg = new CalcString(Erg);
                            }
                            /*
                             * Nicht numerische Ergebnisse werden geprüft, außer die Zieleinheit
                             * erwartet einen symbolischen Ausdruck
                             */
                            else if (!calcErg.isNumeric() && !q.isUseSymbolicMode() && sq.getMode() != SQMODE.PLUGIN) {
                                // Symbolic target modes expect variables and get no warning.
                                switch (ze.getMode()) {
                                    /*
                                     *  Wenn symbolische Ausdrücke erwartet werden, dann gibt es keine Warnung
                                     */
                                    case SYMBOL:
                                    case FUNCTION:
                                    case LAPLACE:
                                    case OMEGA:
                                    case FREQUENZ:
                                        break;
                                    /*
                                     * Ansonsten dürfen nur Variable der Form Q<n> enthalten sein
                                     */
                                    default:
                                        boolean varsOK = true;
                                        // Every variable must look like Q followed by digits.
                                        // Example: Q1 and Q12 pass, while "x" or "Q1a" set varsOK
                                        // to false and produce the typo warning.
                                        for (String v : calcErg.varsVector()) {
                                            if (!v.matches("^Q\\d+$")) {
                                                varsOK = false;
                                            }
                                        }
                                        if (!varsOK) {
                                            ret += "<div style='color:orange;'>WARNUNG: Ergebnis von " + sq.getName() + " ist symbolisch (Tippfehler?) : " + Erg + "</div><br>";
                                        }
                                        break;
                                }
                            }
                        } catch (RuntimeException e) {
                            // The error text is kept, and calcErg may stay null, which skips the
                            // formatting block below.
                            ret += qName + "Lösung konnte nicht berechnet werden :" + e.getMessage() + "<br/>";
                        }

                        /*
                         * Das Ergebnis wird mit der Zieleinheit geprüft und als Antwort eingesetzt
                         */

                        if (calcErg != null && ze != null) {
                            /*
                             * Ergebnis als Variable mit dem Namen der Teilfrage eintragen, falls noch nicht vorhanden
                             */
                            if (!varsMaxima.containsKey(sq.getName())) {
                                // A Maxima variable with the subquestion's name keeps priority,
                                // and among the answers the first one stored wins.
                                varsMaxima.put(sq.getName(), calcErg);
                            }

                            if (sq.getMode() != SQMODE.BOOLSCH && sq.getMode() != SQMODE.PLUGIN) {
                                // The unit check runs for calculated answers only when not in
                                // pre-calc mode or when the internal parser is used. Only a FALSCH
                                // result adds a message.
                                cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CALCMODE.MAXIMA, questionRenderService.getToleranz(a), qc);
                                if (!q.isPreCalc() || q.isSendToParser()) {
                                    //TODO prüfen?
                                    CalcSymbol.EinheitsCheck echeck = ze.checkEinheit(calcErg, cp);
                                    switch (echeck.getResult()) {
                                        case FALSCH:
                                            ret += qName + echeck.getMsg() + "<br/>";
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            String se = "";
                            // The target unit gets the question's datasets before formatting.
                            // Boolean answers keep their previous answer string even though the
                            // value is computed.
                            ze.addDatasets(datasets);
                            se=calcErg.toString(ze);
                            if (sq.getMode() != SQMODE.BOOLSCH) a.setAnswer(se);

                            break;
                        }
                }

            }
        }

        // maximaResult always holds the warnings plus every Maxima line. maximaResultErr holds
        // only the warnings unless the engine reported errors, in which case the error header and
        // error lines follow.
        String msgFehler = "<span style=\"color:red;\">Es traten Fehler bei der Maxima-Berechnung auf!</span><br><br>";
        q.setMaximaResult(m.hasErrors() ? ret + msgFehler + m.getAllLinesHTML() : ret + m.getAllLinesHTML());
        q.setMaximaResultErr(m.hasErrors() ? ret + msgFehler + m.getErrorsHTML() : ret);
        // The engine is closed here on the normal path, just as on each early return above.
        m.close();
    }

    /**
     * ruft die Berechnung der Lösung auf
     */
    public CalcErgebnis calcLoesung(QuestionCalc qc, VarHash ds, String loesung, ZielEinheit zielEinheit, CalcToleranz toleranz, boolean logError) {
        // Computes the solution with the parser from the variables the target unit selects out of
        // ds, then checks the result against the target unit's mode. Any exception turns into a
        // CalcError instead of being thrown, so callers always get a result.
        QuestionRenderDTO q = qc.getQ();

        /*
         * Jetzt wird das Ergebnis mit Hilfe des Parsers berechnet
         *   - also die Zahlen usw. werden eingesetzt.
         */
        CalcParams cp = new CalcParams(zielEinheit.calcOptmodeLoesung(), CALCMODE.LOESUNG, toleranz, qc, true, q.isUseSymbolicMode());
        CalcErgebnis o;

        try {
            // Subquestion results named like Q1 or Q2 are copied from ds only when the target
            // unit's selection does not already contain them, so the selected values take
            // precedence.
            VarHash vars = zielEinheit.getVars(ds);

            /*
             * Variablen der Form Q<n> aus ds übernehmen, wenn sie noch fehlen
             */
            for (String key : ds.keySet()) {
                if (key.matches("^Q\\d+$")) {
                    if (!vars.containsKey(key)) {
                        vars.putGet(ds, key);
                    }
                }
            }

            /*
             * Die Maxima-Konstanten hinzufügen
             */
            vars.addHashtableCalcErgebnis(questionRenderService.getMaximaConst(q));
            // The parameters carry the variables as well, and a pattern target unit or the
            // symbolic question mode switches to symbolic evaluation.
            cp = cp.setVars(vars);

            /**
             * Bei Suchmuster oder im symbolischen Modus wird symbolisch gerechnet
             */
            cp = cp.setSymbolicMode(zielEinheit.isSuchMuster() || q.isUseSymbolicMode());
            // A parser exception becomes a BERECHNUNGSFEHLER carrying the exception message.
            o = ParserCache.getCache().calculate(loesung, vars, cp);
        } catch (Exception e) {
            o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, e.getMessage());
        }
        LettoTimer.checkInterrupt();

        /*
         * Allfällige Checks vornehmen
         */
        switch (zielEinheit.getMode()) {
            // Integer formats require a long value. Example: DATE with the double 3.5 becomes an
            // error stating that an integer is needed.
            case DATETIME:
            case DATE:
            case TIME:
            case IP:
            case LONG:
            case HEX:
            case BIN:
                if (o != null && o instanceof CalcLong)
                    break;
                else
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Im Einheiten Mode " + zielEinheit.getMode() + " muss das Ergebnis eine Ganzzahl sein!");
                break;

            // Accepts a long or a rational value; any other type becomes an error.
            case RATIONAL:
                if (o != null && (o instanceof CalcLong) || (o instanceof CalcRational))
                    break;
                else
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Im Einheiten Mode " + zielEinheit.getMode() + " muss das Ergebnis eine Ganzzahl oder ein Bruch von Ganzzahlen sein!");
                break;

            // A real numeric value is turned into a double for the colour code; complex or
            // non-numeric values become errors.
            case COLOR:
                if (o != null && o instanceof CalcNumerical) {
                    if (o instanceof CalcComplexEinheit || o instanceof CalcComplex) {
                        o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "komplexe Zahl ist nicht als Farbcode interpretierbar!");
                    } else {
                        o = new CalcDouble(o.toDouble());
                    }
                } else {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Ergebnis ist nicht als Farbcode interpretierbar!");
                }
                break;

            // Two checks in order: non-numeric values fail first, and a physical value that passes
            // as numeric fails the second check because it carries a unit.
            case FLOAT:
                if (!(o instanceof CalcNumerical)) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                if (o instanceof CalcPhysical) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert ohne Einheit sein!");
                }
                break;

            // These modes only reject a missing result.
            case DEG:
            case NORMAL:
                if (o == null) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                break;

            // The unit mode requires any numeric value.
            case EINHEIT:
                if (!(o instanceof CalcNumerical)) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                break;
        }

        /*
         * Die Antwort muss dem Suchmuster entsprechen!
         *    -> wenn der Test negativ ist, dann wird die Antwort einem
         *       finalen check unterzogen
         */
        if (zielEinheit.isSuchMuster() && !zielEinheit.testSchuelereingabeSuchmuster(o.toString())) {
            // On a pattern mismatch the solution is computed again from the variables selected by
            // the target unit plus the Maxima constants, without the copied Q values. If it still
            // does not match, the result becomes MUSTERFEHLER with result and pattern joined by
            // "<->".
            try {
                VarHash vars = zielEinheit.getVars(ds);
                /*
                 * Die Maxima-Konstanten hinzufügen
                 */
                vars.addHashtableCalcErgebnis(questionRenderService.getMaximaConst(q));

                o = ParserCache.getCache().calculate(loesung, vars, cp);
                if (!zielEinheit.testSchuelereingabeSuchmuster(o.toString())) {
                    o = new CalcError(CalcError.Fehler.MUSTERFEHLER, o.toString() + "<->" + zielEinheit.calcSuchmuster());
                }
            } catch (Exception e) {
                o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, e.getMessage());
            }
        }

        /*
         * Die Zieleinheit bekommt alle Datasets
         */
        List<LettoDatasetDefinition> datasets = questionRenderService.getLettoDatasetDefinitions(q)
                .stream().map(d->(LettoDatasetDefinition)d).collect(Collectors.toList());
        // The target unit receives every dataset definition and is attached to the result, so
        // callers format the result with it.
        zielEinheit.addDatasets(datasets);
        return o.setZielEinheit(zielEinheit);
    }

    /**
     * Hier wird der Typ des CalcErgebnisses in maxima deklariert
     *
     * @param w ERgebnis
     * @param name Name der Variable
     */
    public static String addDeclaration(CalcErgebnis w, String name, String maxima) {
        // Prepends a Maxima declare line for the value's type: vectors and matrices become
        // nonscalar, complex values complex, longs integer. Strings, other types and null leave
        // the text unchanged. Example: w a long, name "n", maxima "x:n+1" gives
        // "declare(n,integer)" followed by a newline and "x:n+1".
        if (w instanceof CalcVector || w instanceof CalcMatrix) {
            maxima = "declare(" + name + ",nonscalar)" + "\n" + maxima;
        } else if (w instanceof CalcComplex || w instanceof CalcComplexEinheit) {
            maxima = "declare(" + name + ",complex)" + "\n" + maxima;
        } else if (w instanceof CalcString) {
        } else if (w instanceof CalcLong) {
            maxima = "declare(" + name + ",integer)" + "\n" + maxima;
        }
        return maxima;
    }




}
