package at.letto.math.calculate;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.einheiten.ZielEinheit.MODE;
import at.letto.math.enums.CALCMODE;
import at.letto.tools.enums.Score;
import at.letto.tools.tex.Tex;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Regeln zum Einlesen und Bewerten von Schülereingaben.
 * Die Eingabe wird abhängig von der erwarteten Lösung und der Ziel-Einheit gelesen und mit der Lösung
 * innerhalb der Toleranz (nach Umrechnung in SI-Einheiten) verglichen.
 */
public class ScoreTools {

    private static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("[yyyy-MM-dd][d.M.yyyy]"),
            ZEIT = DateTimeFormatter.ofPattern("H:mm[:ss]"),
            DATUM_ZEIT = DateTimeFormatter.ofPattern("[yyyy-MM-dd][d.M.yyyy] H:mm[:ss]");

    /** Liest eine Schülereingabe, siehe {@link #parseAnswer(String, String, CalcErgebnis, ZielEinheit, boolean, CalcParamsQuestionInfo)} */
    public static CalcErgebnis parseAnswer(String eingabe, CalcErgebnis wert, ZielEinheit ze, boolean vorschau, CalcParamsQuestionInfo qi) {
        return parseAnswer(null, eingabe, wert, ze, vorschau, qi);
    }

    /**
     * Liest eine Schülereingabe, geleitet von der erwarteten Lösung und der Ziel-Einheit
     * @param texEingabe TeX-Form der Eingabe vom Client (nur Information, kann null sein)
     * @param eingabe    Text der Eingabe
     * @param wert       erwartete Lösung (bestimmt, ob symbolisch gelesen wird), kann null sein
     * @param ze         Ziel-Einheit: Mode, Einheit, Force-Mode
     * @param vorschau   Vorschau: Variable der Frage werden nicht verwendet
     * @param qi         Informationen zur Frage, kann null sein
     * @return die gelesene Eingabe, CalcString("") für eine leere Eingabe, CalcError für eine ungültige Eingabe
     */
    public static CalcErgebnis parseAnswer(String texEingabe, String eingabe, CalcErgebnis wert, ZielEinheit ze, boolean vorschau, CalcParamsQuestionInfo qi) {
        return lese(eingabe, wert != null && isSymbolic(wert), ze, qi);
    }

    /** liest eine Eingabe, symbolisch: Ausdruck nicht auswerten */
    private static CalcErgebnis lese(String eingabe, boolean symbolisch, ZielEinheit ze, CalcParamsQuestionInfo qi) {
        if (ze == null) ze = new ZielEinheit();
        if (eingabe == null || eingabe.isBlank()) return new CalcString("");
        String t = eingabe.trim();
        // Dezimalkomma bei einer einfachen Zahl: 20,5 W -> 20.5 W
        if (t.matches("[-+]?\\d+,\\d+([^\\d,].*)?")) t = t.replaceFirst(",", ".");
        MODE mode = ze.getMode();
        try {
            CalcErgebnis g = parseGanzzahl(t, mode);
            if (g != null) return g;
            symbolisch |= mode.symbolic();
            CalcParams cp = new CalcParams(symbolisch ? ZielEinheit.OPTMODE.NONE : ZielEinheit.OPTMODE.NUMERIC,
                    CALCMODE.EQUALS, null, qi, true, symbolisch);
            CalcErgebnis e = ParserCache.getCache().calculate(t, new VarHash(), cp);
            if (e == null) return new CalcError(CalcError.Fehler.SYNTAXFEHLER, "Eingabe kann nicht gelesen werden: " + eingabe);
            if (e instanceof CalcError) return e;
            // eine Zahl ohne Einheit wird in der Ziel-Einheit gelesen, wenn die Einheit nicht erzwungen wird
            Einheit eh = ze.getEinheit();
            if (eh != null && !ze.isForcemodeForce() && e instanceof CalcNumerical && !(e instanceof CalcPhysical)
                    && !eh.getRechenEinheit().isEins())
                e = mitEinheit(e, eh);
            return e;
        } catch (RuntimeException ex) {
            return new CalcError(CalcError.Fehler.SYNTAXFEHLER, "Eingabe kann nicht gelesen werden: " + eingabe
                    + (ex.getMessage() == null ? "" : " (" + ex.getMessage() + ")"));
        }
    }

    /**
     * Bewertet eine Schülereingabe
     * @param texEingabe    TeX-Form der Eingabe (kann null sein)
     * @param eingabeString Text der Eingabe
     * @param eingabe       gelesene Eingabe, null: wird aus eingabeString gelesen
     * @param wert          Lösung
     * @param ze            Ziel-Einheit der Lösung
     * @param points        Punkte für eine richtige Antwort
     * @param tol           Toleranz
     * @param qi            Informationen zur Frage, kann null sein
     * @param unitPenalty   Abzug bei einem Einheitenfehler als Anteil der Punkte (Werte über 1 gelten als Prozent)
     * @param useSymbolicMode Frage im symbolischen Modus
     */
    public static ScoreInfoDto scoreAnswer(String texEingabe, String eingabeString, CalcErgebnis eingabe, CalcErgebnis wert, ZielEinheit ze,
                                           double points, CalcToleranz tol, CalcParamsQuestionInfo qi, double unitPenalty, boolean useSymbolicMode) {
        if (ze == null) ze = new ZielEinheit();
        if (tol == null) tol = new CalcToleranz();
        if (eingabe == null && eingabeString != null) eingabe = parseAnswer(texEingabe, eingabeString, wert, ze, false, qi);
        if (eingabe == null) eingabe = new CalcString(eingabeString == null ? "" : eingabeString);
        if (wert == null || wert instanceof CalcError) return info(eingabe, ze, 0, points, Score.FALSCH_Lehrer);
        if (wert instanceof CalcString) {
            // Text: ohne Force-Mode ohne Unterscheidung der Groß- und Kleinschreibung
            String s = wert.toStringUnquoted().trim();
            String e = (eingabeString != null ? eingabeString : eingabe.toStringUnquoted()).trim();
            boolean ok = ze.isForcemodeForce() ? s.equals(e) : s.equalsIgnoreCase(e);
            return info(new CalcString(e), ze, ok ? points : 0, points, ok ? Score.OK : Score.FALSCH);
        }
        if (eingabe instanceof CalcError) return info(eingabe, ze, 0, points, Score.FALSCH);
        if (eingabe instanceof CalcString && eingabe.toStringUnquoted().isBlank())
            return info(eingabe, ze, 0, points, Score.FALSCH);
        MODE mode = ze.getMode();
        try {
            boolean ok;
            if (isGanzzahlMode(mode) || mode == MODE.COLOR) {
                if (!(mode == MODE.COLOR ? wert instanceof CalcNumerical : wert instanceof CalcLong) || Double.isNaN(wert.toDouble()))
                    return info(eingabe, ze, 0, points, Score.ANGABEFEHLER_EH);
                ok = eingabe instanceof CalcNumerical && eingabe.toDouble() == wert.toDouble();
            } else if (mode == MODE.RATIONAL) {
                if (!(wert instanceof CalcLong || wert instanceof CalcRational))
                    return info(eingabe, ze, 0, points, Score.ANGABEFEHLER_EH);
                ok = (eingabe instanceof CalcLong || eingabe instanceof CalcRational)
                        && Math.abs(eingabe.toDouble() - wert.toDouble()) <= 1e-12 * Math.max(1, Math.abs(wert.toDouble()));
            } else if (wert instanceof CalcBoolean) {
                ok = eingabe instanceof CalcBoolean && ((CalcBoolean) eingabe).toBoolean() == ((CalcBoolean) wert).toBoolean();
            } else if (useSymbolicMode || mode.symbolic() || isSymbolic(wert)) {
                VarHash vars = qi == null ? null : qi.getVars();
                ok = !(eingabe instanceof CalcString) && wert.equalsSymbolic(eingabe, vars, tol);
            } else {
                return scoreNumerisch(eingabe, wert, ze, points, tol, unitPenalty);
            }
            return info(eingabe, ze, ok ? points : 0, points, ok ? Score.OK : Score.FALSCH);
        } catch (RuntimeException ex) {
            return info(eingabe, ze, 0, points, Score.NichtEntschieden);
        }
    }

    /** Vergleich von Zahlenwerten mit Einheiten */
    private static ScoreInfoDto scoreNumerisch(CalcErgebnis eingabe, CalcErgebnis wert, ZielEinheit ze, double points,
                                               CalcToleranz tol, double unitPenalty) {
        if (!eingabe.isNumeric()) return info(eingabe, ze, 0, points, Score.FALSCH);
        Einheit zeh = ze.getEinheit();
        RechenEinheit rw = einheitVon(wert);
        // eine Lösung ohne Einheit gilt in der Ziel-Einheit
        if (zeh != null && rw.isEins() && !zeh.getRechenEinheit().isEins()) {
            wert = mitEinheit(wert, zeh);
            rw = einheitVon(wert);
        }
        if (zeh != null && !rw.sameDimension(zeh.getRechenEinheit()))
            return info(eingabe, ze, 0, points, Score.EINHEITENFEHLER_Lehrer);
        RechenEinheit re = einheitVon(eingabe);
        if (zeh == null && rw.isEins() && !re.isEins()) {
            // die Einheit zählt nicht: Lösung und Frage haben keine Einheit
            boolean ok = !isComplex(eingabe) && (tol.equals(wert.toDouble(), eingabe.toDouble())
                    || tol.equals(wert.toDouble(), eingabe.toDouble() / faktor(re)));
            return info(eingabe, ze, ok ? points : 0, points, ok ? Score.OK : Score.FALSCH);
        }
        if (rw.sameDimension(re)) {
            boolean ok = gleich(wert, eingabe, tol);
            return info(eingabe, ze, ok ? points : 0, points, ok ? Score.OK : Score.FALSCH);
        }
        // Einheit fehlt oder falsch: stimmt die Zahl so, wie sie geschrieben wurde?
        double ist = eingabe.toDouble() / faktor(re);
        double si = wert.toDouble();
        boolean zahlOk = tol.equals(si, ist) || tol.equals(si / faktor(rw), ist)
                || (zeh != null && tol.equals(si / zeh.getFaktor(), ist));
        if (!zahlOk) return info(eingabe, ze, 0, points, Score.FALSCH);
        double abzug = unitPenalty > 1 ? unitPenalty / 100 : unitPenalty;
        abzug = Math.max(0, Math.min(1, abzug));
        return info(eingabe, ze, points * (1 - abzug), points, Score.EINHEITENFEHLER);
    }

    /** Zahlenvergleich innerhalb der Toleranz über die SI-Werte */
    private static boolean gleich(CalcErgebnis wert, CalcErgebnis eingabe, CalcToleranz tol) {
        double w = wert.toDouble(), e = eingabe.toDouble();
        if (!isComplex(wert) && !isComplex(eingabe) && Double.isFinite(w) && Double.isFinite(e))
            return tol.equals(w, e);
        return wert.equals(eingabe, tol);
    }

    /**
     * TeX-Vorschau einer Eingabe
     * @param input Eingabe
     * @param vi    erwarteter Ergebnistyp
     * @param eh    Einheit bzw. Ziel-Einheit der Antwort
     * @param qi    Informationen zur Frage, kann null sein
     * @return TeX ohne $, " " wenn die Eingabe nicht gelesen werden kann
     */
    public static String parseEingabeTex(String input, ValidationInfoDto vi, String eh, CalcParamsQuestionInfo qi) {
        if (input == null || input.isBlank()) return " ";
        ZielEinheit ze = zielEinheit(eh);
        switch (ze.getMode()) {
            case BOOLSCH: case LONG: case FLOAT: case IP: case HEX: case BIN: case COLOR: case DEG:
            case DATE: case DATETIME: case TIME:
                return Tex.stringToTex(input);
            default:
        }
        if (vi != null && vi.isCalcString()) return Tex.stringToTex(input);
        // die Eingabe wird in der geschriebenen Einheit angezeigt
        if (ze.getMode() == MODE.EINHEIT) {
            ZielEinheit z = new ZielEinheit();
            z.setPrintmode(ze.getPrintmode());
            z.setCalc(ze.isCalc());
            ze = z;
        }
        try {
            CalcErgebnis e = parse(input, vi, ze, qi);
            if (e == null || e instanceof CalcError) return " ";
            String tex = e.toTex(ze);
            return tex == null || tex.isEmpty() ? " " : tex;
        } catch (RuntimeException ex) {
            return " ";
        }
    }

    /**
     * Prüft eine Eingabe
     * @param input    Eingabe
     * @param vi       erwarteter Ergebnistyp
     * @param eh       Einheit bzw. Ziel-Einheit der Antwort
     * @param qi       Informationen zur Frage, kann null sein
     * @param vorschau Prüfung für die Vorschau (Variable der Frage werden nicht verwendet)
     * @return null für eine gültige Eingabe, sonst eine Meldung
     */
    public static String validate(String input, ValidationInfoDto vi, String eh, CalcParamsQuestionInfo qi, boolean vorschau) {
        if (input == null || input.isBlank()) return null;
        if (vi != null && vi.isCalcString()) return null;
        ZielEinheit ze = zielEinheit(eh);
        CalcErgebnis e = parse(input, vi, ze, qi);
        if (e == null) return "Die Eingabe kann nicht gelesen werden!";
        if (e instanceof CalcError) return "Die Eingabe kann nicht gelesen werden: " + e;
        if (ze.getMode() != MODE.NORMAL && ze.getMode() != MODE.EINHEIT && !ze.getMode().symbolic()
                && ze.getMode() != MODE.BOOLSCH && !(e instanceof CalcNumerical))
            return "Die Eingabe muss ein Zahlenwert sein!";
        boolean symbolisch = ze.getMode().symbolic() || (vi != null && (vi.isCalcSymbol() || vi.isCalcPolynom()));
        if (!symbolisch && vi != null && vi.isNumeric() && !e.varsVector().isEmpty())
            return "Unbekannte Variable in der Eingabe: " + String.join(", ", e.varsVector());
        return null;
    }

    // ------------------------------------------------------------------ Hilfsfunktionen

    private static CalcErgebnis parse(String input, ValidationInfoDto vi, ZielEinheit ze, CalcParamsQuestionInfo qi) {
        return lese(input, vi != null && (vi.isCalcSymbol() || vi.isCalcPolynom()), ze, qi);
    }

    private static ZielEinheit zielEinheit(String eh) {
        try {
            return new ZielEinheit(eh == null ? "" : eh);
        } catch (RuntimeException ex) {
            return new ZielEinheit();
        }
    }

    private static ScoreInfoDto info(CalcErgebnis eingabe, ZielEinheit ze, double ist, double soll, Score status) {
        return new ScoreInfoDto(eingabe, ze, ist, soll, status);
    }

    private static boolean isGanzzahlMode(MODE m) {
        return m == MODE.LONG || m == MODE.HEX || m == MODE.BIN || m == MODE.IP
                || m == MODE.DATE || m == MODE.TIME || m == MODE.DATETIME;
    }

    /** ein Ausdruck mit freien Variablen */
    private static boolean isSymbolic(CalcErgebnis e) {
        return !(e instanceof CalcString || e instanceof CalcBoolean || e instanceof CalcError) && !e.isNumeric()
                && !e.varsVector().isEmpty();
    }

    private static boolean isComplex(CalcErgebnis e) {
        return e instanceof CalcComplex || e instanceof CalcComplexEinheit;
    }

    /** Einheit, in der der Wert geschrieben ist */
    private static RechenEinheit einheitVon(CalcErgebnis e) {
        RechenEinheit r = e.rechenEinheit();
        return r == null ? RechenEinheit.EINS : r;
    }

    private static double faktor(RechenEinheit r) {
        return r.getFaktor() == 0 ? 1 : r.getFaktor();
    }

    /** Zahl ohne Einheit mit einer Einheit versehen: 20 und W ergibt 20 W */
    private static CalcErgebnis mitEinheit(CalcErgebnis e, Einheit eh) {
        if (e instanceof CalcComplex c) return new CalcComplexEinheit(c.toComplex(), eh.getRechenEinheit());
        if (e instanceof CalcNumerical && Double.isFinite(e.toDouble())) return new CalcDoubleEinheit(e.toDouble(), eh.getRechenEinheit());
        return e;
    }

    /** Modes mit eigener Schreibweise (hex, bin, ip, Farbcode, Datum, Zeit, Wahrheitswert), null wenn der Parser lesen soll */
    private static CalcErgebnis parseGanzzahl(String t, MODE mode) {
        String s = t.replace(" ", "");
        switch (mode) {
            case HEX:
                s = s.replaceFirst("^(0x|0X|#)", "").replaceFirst("[hH]$", "");
                return new CalcLong(Long.parseLong(s, 16));
            case BIN:
                s = s.replaceFirst("^(0b|0B)", "").replaceFirst("[bB]$", "");
                return new CalcLong(Long.parseLong(s, 2));
            case IP:
                String[] p = s.split("\\.");
                if (p.length != 4) throw new IllegalArgumentException("IP-Adresse a.b.c.d erwartet");
                long ip = 0;
                for (String x : p) {
                    int b = Integer.parseInt(x);
                    if (b < 0 || b > 255) throw new IllegalArgumentException("IP-Adresse: " + x);
                    ip = ip * 256 + b;
                }
                return new CalcLong(ip);
            case COLOR:
                if (s.startsWith("#")) return new CalcDouble(Long.parseLong(s.substring(1), 16));
                return null;
            case BOOLSCH:
                if (s.matches("(?i)true|wahr|ja|1")) return new CalcBoolean(true);
                if (s.matches("(?i)false|falsch|nein|0")) return new CalcBoolean(false);
                return null;
            case DATE:
                if (!t.matches("\\d+")) return new CalcLong(LocalDate.parse(t, DATUM).toEpochDay() * 86400);
                return null;
            case TIME:
                if (!t.matches("\\d+")) return new CalcLong(LocalTime.parse(t, ZEIT).toSecondOfDay());
                return null;
            case DATETIME:
                if (!t.matches("\\d+")) return new CalcLong(LocalDateTime.parse(t, DATUM_ZEIT).toEpochSecond(ZoneOffset.UTC));
                return null;
            default:
                return null;
        }
    }
}
