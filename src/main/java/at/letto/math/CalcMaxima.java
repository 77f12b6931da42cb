package at.letto.math;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.Complex;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.Cleaner;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Eine interaktive Maxima-Sitzung für eine Frage: zuerst wird das Maxima-Feld der Frage ausgeführt,
 * danach die Subfelder der Antworten mit denselben Variablen. Mit {@link PARSER#INTERN} werden dieselben
 * Aufrufe vom eigenen Parser beantwortet.
 */
public class CalcMaxima {

    private static volatile String defaultMaximaPath = "maxima";
    private static volatile int timeoutSeconds = 30;
    private static final Cleaner CLEANER = Cleaner.create();
    private static final String EOF = "\u0000EOF";
    /** Initialisierung jeder Sitzung: eindimensionale Ausgabe, keine Zeilenumbrüche, keine rat-Meldungen */
    private static final String INIT = "display2d:false$ linel:100000$ ratprint:false$";
    /** Maxima-Funktionen, die Funktionen des eigenen Parsers nachbilden */
    private static final String PARSER_FUNCTIONS = "noopt(x):=x$ opt(x):=x$";
    /** Zuweisung name: (keine Funktionsdefinition name:=) */
    private static final Pattern ASSIGN = Pattern.compile("^\\s*([A-Za-z_%][A-Za-z0-9_]*)\\s*:(?!=)");
    private static final Pattern IGNORE_INTERN = Pattern.compile("(?s)^\\s*(declare|load)\\s*\\(.*");

    private final String maximaPath;
    private final PARSER parser;
    private final boolean useSymbolicMode;
    private final CalcParamsQuestionInfo q;

    private Process process;
    private BufferedWriter toMaxima;
    private BlockingQueue<String> fromMaxima;
    private int markerNr = 0;
    private boolean parserFunctions = false;
    private VarHash[] varsMaxima = null;
    /** alle ausgeführten Zeilen des Autors */
    private final List<MaximaLine> lines = new ArrayList<>();
    /** fehlerfrei gesendete Anweisungen, werden nach einem Neustart wiederholt */
    private final List<String> history = new ArrayList<>();
    /** vom Autor zugewiesene Variablen in der Reihenfolge der ersten Zuweisung */
    private final LinkedHashSet<String> assigned = new LinkedHashSet<>();
    /** Variablen im internen Modus */
    private final VarHash internVars = new VarHash();

    public CalcMaxima(PARSER parser, boolean useSymbolicMode, CalcParamsQuestionInfo q) {
        this(null, parser, useSymbolicMode, q);
    }

    public CalcMaxima(String maximaPath, PARSER parser, boolean useSymbolicMode, CalcParamsQuestionInfo q) {
        this.maximaPath = maximaPath == null || maximaPath.isBlank() ? defaultMaximaPath : maximaPath.trim();
        this.parser = parser == null ? PARSER.MAXIMA : parser;
        this.useSymbolicMode = useSymbolicMode;
        this.q = q;
    }

    /** Setzt den Standard-Pfad des Maxima-Programms */
    public static void setMaximaPath(String path) {
        if (path != null && !path.isBlank()) defaultMaximaPath = path.trim();
    }

    /** Setzt die maximale Dauer einer Anweisung in Sekunden */
    public static void setTimeoutSeconds(int seconds) {
        if (seconds > 0) timeoutSeconds = seconds;
    }

    /** Die Parser-Funktionen werden beim Start der Sitzung in Maxima definiert */
    public void defineParserFunctions() throws MaximaTimeoutException {
        parserFunctions = true;
        if (isRunning()) send(PARSER_FUNCTIONS);
    }

    /** Variable, die vor dem Maxima-Feld gebunden werden: [0] Werte, [1] Platzhalter der Einheiten */
    public void setVarsMaxima(VarHash[] hashes) throws MaximaTimeoutException {
        varsMaxima = hashes;
        if (isRunning()) bindVars();
    }

    /**
     * Führt einen Text mit einer oder mehreren Anweisungen aus
     * @return die Zeile der letzten Anweisung, null für einen leeren Text
     */
    public MaximaLine execute(String text) throws MaximaTimeoutException {
        if (text == null || text.isBlank()) return null;
        // ein Text nur aus Kommentaren ergibt eine leere Zeile
        MaximaLine last = new MaximaLine("", "", false, "");
        for (Stmt s : split(text)) {
            if (s.err != null) last = new MaximaLine(s.body.trim(), "", true, s.err);
            else if (parser == PARSER.INTERN) last = executeIntern(s);
            else last = executeMaxima(s);
            lines.add(last);
        }
        return last;
    }

    /** Die mit setVarsMaxima gebundenen (wie values in Maxima) und die vom ausgeführten Text zugewiesenen Variablen */
    public VarHash getVars() {
        VarHash ret = new VarHash();
        // PreCalc: die Texte der Frage setzen auch die Werte des Datensatzes aus diesem VarHash ein
        if (varsMaxima != null && varsMaxima.length > 0) ret.addHashtableCalcErgebnis(varsMaxima[0]);
        for (String name : assigned) {
            if (parser == PARSER.INTERN) {
                CalcErgebnis e = internVars.get(name);
                if (e != null) ret.put(name, e);
                continue;
            }
            try {
                ensureStarted();
                Result r = analyse(send(name + ";"));
                if (!r.error) ret.put(name, parse(r.out));
            } catch (MaximaTimeoutException | RuntimeException e) {
                // Variable kann nicht gelesen werden
            }
        }
        return ret;
    }

    public void close() {
        Process p = process;
        process = null;
        if (p == null) return;
        try {
            if (p.isAlive()) {
                toMaxima.write("quit();\n");
                toMaxima.flush();
                p.waitFor(1, TimeUnit.SECONDS);
            }
        } catch (IOException | InterruptedException e) {
            // Prozess wird jedenfalls beendet
        }
        p.destroyForcibly();
    }

    public boolean hasErrors() {
        return lines.stream().anyMatch(MaximaLine::isError);
    }

    public String getAllLinesHTML() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) sb.append(lines.get(i).toHtml(i + 1));
        return sb.toString();
    }

    public String getErrorsHTML() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).isError()) sb.append(lines.get(i).toHtml(i + 1));
        return sb.toString();
    }

    // ------------------------------------------------------------------ interner Parser

    private MaximaLine executeIntern(Stmt s) {
        String in = s.body.trim();
        if (IGNORE_INTERN.matcher(in).matches()) return new MaximaLine(in, "", false, "");
        String name = null, expr = in;
        Matcher m = ASSIGN.matcher(in);
        if (m.find()) {
            name = m.group(1);
            expr = in.substring(m.end());
        }
        VarHash vars = new VarHash();
        if (varsMaxima != null) for (VarHash h : varsMaxima) vars.addHashtableCalcErgebnis(h);
        vars.addHashtableCalcErgebnis(internVars);
        try {
            CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.MAXIMA, q).setSymbolicMode(useSymbolicMode);
            CalcErgebnis e = ParserCache.getCache().calculate(expr, vars, cp);
            if (e == null || e instanceof CalcError)
                return new MaximaLine(in, "", true, e == null ? "Berechnungsfehler" : e.toString());
            if (name != null) {
                internVars.put(name, e);
                assigned.add(name);
            }
            return new MaximaLine(in, s.term == '$' ? "" : e.toString(), false, "");
        } catch (Exception e) {
            return new MaximaLine(in, "", true, "Berechnungsfehler: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ Maxima-Programm

    private MaximaLine executeMaxima(Stmt s) throws MaximaTimeoutException {
        String in = s.body.trim();
        String cmd = s.body + s.term;
        ensureStarted();
        Result r = analyse(send(cmd));
        if (!r.error) {
            history.add(cmd);
            Matcher m = ASSIGN.matcher(in);
            if (m.find()) assigned.add(m.group(1));
        }
        return new MaximaLine(in, r.error ? "" : r.out, r.error, r.msg);
    }

    private boolean isRunning() {
        return process != null && process.isAlive();
    }

    /** Startet Maxima bei Bedarf, initialisiert die Sitzung und wiederholt nach einem Neustart die bisherigen Anweisungen */
    private void ensureStarted() throws MaximaTimeoutException {
        if (isRunning()) return;
        kill();
        try {
            process = new ProcessBuilder(maximaPath, "--very-quiet").redirectErrorStream(true).start();
        } catch (IOException e) {
            process = null;
            throw new RuntimeException("Maxima kann nicht gestartet werden: " + maximaPath, e);
        }
        Process p = process;
        CLEANER.register(this, p::destroyForcibly);
        toMaxima = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8));
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        fromMaxima = queue;
        InputStream is = p.getInputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String l;
                while ((l = br.readLine()) != null) queue.add(l);
            } catch (IOException e) {
                // Prozess beendet
            }
            queue.add(EOF);
        }, "maxima-reader");
        reader.setDaemon(true);
        reader.start();

        send(INIT);
        String defs = q == null ? null : q.getMaximaDefs();
        if (defs != null && !defs.isBlank()) send(defs);
        send(macros());
        if (parserFunctions) send(PARSER_FUNCTIONS);
        bindVars();
        for (String h : history) send(h);
    }

    /** Text von letto.mac: aus der Frage, sonst aus dem Klassenpfad */
    private String macros() {
        String mac = null;
        try {
            if (q != null) mac = q.getMoodlemac();
        } catch (RuntimeException e) {
            // keine Konfiguration
        }
        if (mac == null) {
            try (InputStream in = CalcMaxima.class.getResourceAsStream("/letto.mac")) {
                mac = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                mac = "";
            }
        }
        return mac;
    }

    /** Bindet die Variablen des ersten VarHash in der Sitzung, Einheiten als Platzhalter */
    private void bindVars() throws MaximaTimeoutException {
        if (varsMaxima == null || varsMaxima.length == 0 || varsMaxima[0] == null) return;
        VarHash ph = varsMaxima.length > 1 && varsMaxima[1] != null ? varsMaxima[1] : new VarHash();
        for (String name : varsMaxima[0].keySet()) {
            CalcErgebnis e = varsMaxima[0].get(name);
            if (e != null) send(name + ":" + toMaxima(e, ph) + "$");
        }
    }

    /** Maxima-Text eines Wertes: komplexe Zahlen mit %i, Matrizen mit matrix(..), Einheiten als Platzhalter */
    static String toMaxima(CalcErgebnis e, VarHash ph) {
        if (e instanceof CalcComplex c) return komplex(c.toComplex());
        if (e instanceof CalcComplexEinheit c)
            return komplex(c.toComplex()) + "*" + MaximaTools.maximaReplaceEinheitenUndKonstante("1 " + c.rechenEinheit(), ph);
        if (e instanceof CalcMatrix m) {
            StringBuilder sb = new StringBuilder("matrix(");
            for (int i = 0; i < m.rows(); i++) {
                sb.append(i > 0 ? ",[" : "[");
                for (int k = 0; k < m.cols(); k++) sb.append(k > 0 ? "," : "").append(toMaxima(m.get(i, k), ph));
                sb.append(']');
            }
            return sb.append(')').toString();
        }
        if (e instanceof CalcVector v) {
            StringBuilder sb = new StringBuilder("[");
            for (CalcErgebnis x : v.children()) sb.append(sb.length() > 1 ? "," : "").append(toMaxima(x, ph));
            return sb.append(']').toString();
        }
        return MaximaTools.maximaReplaceEinheitenUndKonstante(e.toString(), ph);
    }

    private static String komplex(Complex c) {
        return "(" + Calculate.kompakt(c.re) + (c.im < 0 ? "-" : "+") + Calculate.kompakt(Math.abs(c.im)) + "*%i)";
    }

    /** Sendet Anweisungen und liest die Ausgabe bis zur Endmarke */
    private List<String> send(String cmd) throws MaximaTimeoutException {
        String marker = "@@ENDE_" + (++markerNr) + "@@";
        List<String> out = new ArrayList<>();
        try {
            toMaxima.write(cmd + "\nprint(\"" + marker + "\")$\n");
            toMaxima.flush();
        } catch (IOException e) {
            kill();
            out.add("Maxima wurde beendet");
            return out;
        }
        long end = System.nanoTime() + timeoutSeconds * 1_000_000_000L;
        while (true) {
            String l;
            try {
                l = fromMaxima.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                l = null;
            }
            if (l == null) {
                kill();
                throw new MaximaTimeoutException(timeoutSeconds);
            }
            if (l == EOF) {
                kill();
                out.add("Maxima wurde beendet");
                return out;
            }
            if (l.trim().equals(marker)) return out;
            if (l.startsWith("Acceptable answers are")) {
                // Maxima stellt eine Rückfrage: Sitzung beenden, sie wird bei Bedarf neu gestartet
                kill();
                out.add("Maxima stellt eine Rückfrage, die nicht beantwortet werden kann");
                return out;
            }
            if (!l.isBlank()) out.add(l);
        }
    }

    /** beendet den Prozess sofort, die Sitzung wird bei Bedarf neu gestartet */
    private void kill() {
        if (process != null) process.destroyForcibly();
        process = null;
    }

    private record Result(String out, boolean error, String msg) {}

    /** Wertet die Ausgabezeilen einer Anweisung aus */
    private static Result analyse(List<String> out) {
        boolean error = false;
        StringBuilder msg = new StringBuilder();
        for (String l : out) {
            if (l.contains("-- an error. To debug this try") || l.startsWith("incorrect syntax") || l.contains("Lisp error")
                    || l.startsWith("Maxima wurde beendet") || l.startsWith("Maxima stellt eine Rückfrage")) error = true;
        }
        if (!error) return new Result(out.isEmpty() ? "" : out.get(out.size() - 1).trim(), false, "");
        for (String l : out) {
            if (l.contains("-- an error. To debug this try")) continue;
            if (msg.length() > 0) msg.append('\n');
            msg.append(l);
        }
        return new Result("", true, msg.toString());
    }

    /** Ausgabe von Maxima mit dem Parser einlesen, ohne sie auszuwerten */
    private CalcErgebnis parse(String out) {
        try {
            CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CALCMODE.MAXIMA, q).setSymbolicMode(useSymbolicMode);
            CalcErgebnis e = ParserCache.getCache().calculate(out, new VarHash(), cp);
            if (e != null && !(e instanceof CalcError)) return e;
        } catch (Exception e) {
            // nicht lesbar
        }
        return new CalcString(out);
    }

    // ------------------------------------------------------------------ Zerlegen in Anweisungen

    private record Stmt(String body, char term, String err) {}

    /**
     * Zerlegt einen Text in Anweisungen: an ; und $ sowie an Zeilenenden außerhalb von Klammern.
     * Strings und Kommentare werden beachtet, Kommentare entfernt. Ein offener String oder Kommentar ergibt eine Fehlerzeile.
     */
    static List<Stmt> split(String text) {
        List<Stmt> ret = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '"') {
                int j = i + 1;
                while (j < n && text.charAt(j) != '"') j += text.charAt(j) == '\\' ? 2 : 1;
                if (j >= n) {
                    ret.add(new Stmt(cur + text.substring(i), ';', "Fehlendes \" am Ende eines Strings"));
                    return ret;
                }
                cur.append(text, i, j + 1);
                i = j;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int j = text.indexOf("*/", i + 2);
                if (j < 0) {
                    ret.add(new Stmt(cur + text.substring(i), ';', "Kommentar ohne */"));
                    return ret;
                }
                i = j + 1;
            } else if (c == ';' || c == '$') {
                if (!cur.toString().isBlank()) ret.add(new Stmt(cur.toString(), c, null));
                cur.setLength(0);
                depth = 0;
            } else if (c == '\n' && depth <= 0) {
                if (!cur.toString().isBlank()) ret.add(new Stmt(cur.toString(), ';', null));
                cur.setLength(0);
            } else {
                if (c == '(' || c == '[' || c == '{') depth++;
                else if (c == ')' || c == ']' || c == '}') depth--;
                cur.append(c == '\r' ? ' ' : c);
            }
        }
        if (!cur.toString().isBlank()) ret.add(new Stmt(cur.toString(), ';', null));
        return ret;
    }
}
