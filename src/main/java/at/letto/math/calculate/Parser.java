/*
 * Turns an expression string into a CalcErgebnis tree with a one-token-lookahead tokenizer feeding
 * a recursive-descent parser. next() advances the shared cursor pos and fills typ, tok, einheit
 * and imag for the current token. Each grammar method inspects that token, consumes it with next()
 * and calls the next tighter level, so operator precedence follows the call chain from oder down
 * to primaer. parse() must prime the first token before descending and afterwards demands END, so
 * leftover input is an error.
 */
package at.letto.math.calculate;

import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.einheiten.RechenEinheit;

import java.util.ArrayList;
import java.util.List;

/**
 * Tokenizer und rekursiver Abstieg zum Ausdrucksbaum. Syntaxfehler werfen IllegalArgumentException.
 * Grammatik (schwächste Bindung zuerst): or, and, not, Vergleich (== != # &lt; &lt;= &gt; &gt;= =), + -, * / . ∠,
 * unäres -, ^ bzw. ** (rechtsassoziativ), n! (factorial), Primär: Zahl [Einheit], "Text", Name, Name(Argumente), (Ausdruck), [Liste].
 * Eine Einheit wird nur direkt nach einer Zahl gelesen (10 kV, 2mA, 5 m/s^2); 2j bzw. 2i ist imaginär.
 */
final class Parser {
    private enum T { NUM, ID, STR, OP, END }

    private final String s;
    private int pos;
    private T typ;
    private String tok;
    private String einheit;
    private boolean imag;
    /**
     * Text of the previous token: the operator itself after an OP, "x" after anything else. It
     * starts as "(" so that a leading unary plus counts as following an opening bracket.
     */
    private String vorher = "(";

    private Parser(String s) { this.s = s; }

    static CalcErgebnis parse(String text) {
        Parser p = new Parser(text);
        p.next();
        CalcErgebnis e = p.oder();
        // Leftover input such as the "3" in "2 3" ends up here; pos already points just past the
        // offending token.
        if (p.typ != T.END) throw new IllegalArgumentException("Unerwartetes Zeichen '" + p.tok + "' an Position " + p.pos);
        return e;
    }

    // ------------------------------------------------------------------ Tokenizer
    private static boolean idStart(char c) { return Character.isLetter(c) || c == '_'; }
    private static boolean idChar(char c) { return Character.isLetterOrDigit(c) || c == '_'; }
    private static boolean ehChar(char c) { return Character.isLetter(c) || c == '°' || c == '%'; }
    private char at(int i) { return i < s.length() ? s.charAt(i) : '\0'; }

    private void next() {
        // Records the token being left before it is overwritten; unaer reads this to decide
        // whether a unary plus is allowed.
        if (typ != null) vorher = typ == T.OP ? tok : "x";
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        // Unit and imaginary flag belong only to the number token just read and must not leak into
        // later tokens.
        einheit = null; imag = false;
        if (pos >= s.length()) { typ = T.END; tok = "Ende des Ausdrucks"; return; }
        char c = s.charAt(pos);
        int st = pos;
        // A number starts with a digit, or with a dot that is followed by a digit (".5"); a lone
        // "." is the operator.
        if (Character.isDigit(c) || (c == '.' && Character.isDigit(at(pos + 1)))) {
            // Takes every letter and digit after 0x or 0b; whether these are valid digits is
            // checked only later in zahl.
            if (c == '0' && (at(pos + 1) == 'x' || at(pos + 1) == 'b') && Character.isLetterOrDigit(at(pos + 2))) {
                pos += 2;
                while (Character.isLetterOrDigit(at(pos))) pos++;
            } else {
                while (Character.isDigit(at(pos))) pos++;
                if (at(pos) == '.') { pos++; while (Character.isDigit(at(pos))) pos++; }
                // The exponent is taken only if digits follow the optional sign. In "2e" the 'e'
                // is left behind and may then be read as a unit or an identifier.
                if ((at(pos) == 'e' || at(pos) == 'E')) {
                    int p = pos + 1;
                    if (at(p) == '+' || at(p) == '-') p++;
                    if (Character.isDigit(at(p))) { pos = p; while (Character.isDigit(at(pos))) pos++; }
                }
            }
            typ = T.NUM; tok = s.substring(st, pos);
            // In "2j" the letter makes the number imaginary only if no identifier character
            // follows; in "2in" the 'i' stays and leseEinheit may read "in".
            if ((at(pos) == 'i' || at(pos) == 'j') && !idChar(at(pos + 1))) { imag = true; pos++; }
            leseEinheit();
            return;
        }
        if (idStart(c) || (c == '%' && Character.isLetter(at(pos + 1)))) {
            pos++;
            while (idChar(at(pos))) pos++;
            typ = T.ID; tok = s.substring(st, pos);
            return;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length() && s.charAt(pos) != '"') {
                // A backslash takes the next character literally, so \" puts a quote into the text
                // instead of ending it.
                if (s.charAt(pos) == '\\' && pos + 1 < s.length()) pos++;
                sb.append(s.charAt(pos++));
            }
            if (pos >= s.length()) throw new IllegalArgumentException("Text ohne schließendes Anführungszeichen");
            pos++;
            typ = T.STR; tok = sb.toString();
            return;
        }
        // Two-character operators are tested first so that "<=" is not split into "<" and "=".
        for (String op : new String[]{"<=", ">=", "==", "!=", "&&", "||", "**"})
            if (s.startsWith(op, pos)) { pos += 2; typ = T.OP; tok = op; return; }
        if ("+-*/^()[],<>=!#.∠".indexOf(c) >= 0) { pos++; typ = T.OP; tok = String.valueOf(c); return; }
        throw new IllegalArgumentException("Unbekanntes Zeichen '" + c + "' an Position " + pos);
    }

    /** liest eine Einheit direkt nach einer Zahl: Namen, verbunden mit * und /, Exponenten ^n, Klammern, führendes 1/ */
    private void leseEinheit() {
        int i = pos;
        while (at(i) == ' ') i++;
        // tiefe counts the open brackets; name is true while a unit name, "(" or a leading "1/" is
        // expected, and false while only * or / may continue the unit. The scan uses its own index
        // i and moves pos only when a candidate is accepted.
        int start = i, tiefe = 0;
        boolean name = true;
        // End positions of every complete unit prefix found at bracket depth zero; these are the
        // candidates tried below.
        List<Integer> enden = new ArrayList<>();
        while (i < s.length()) {
            char c = at(i);
            if (name) {
                if (c == '(') { tiefe++; i++; continue; }
                if (c == '1' && i == start && at(i + 1) == '/') { i++; name = false; continue; }
                if (!ehChar(c)) break;
                int a = i;
                while (ehChar(at(i))) i++;
                // Scanning stops if the letters run into a digit, an underscore or "(", or are not
                // a known unit name. So in "5 m(" no unit is taken and m( stays a function call.
                if (Character.isDigit(at(i)) || at(i) == '_' || at(i) == '(' || !RechenEinheit.isEinheitName(s.substring(a, i))) break;
                // Accepts ^n, ^-n, ^(n) and ^(-n). A malformed exponent stops the scan before this
                // name's end is recorded, so "5 m^x" yields no unit.
                if (at(i) == '^') {
                    int p = i + 1;
                    boolean kl = at(p) == '(';
                    if (kl) p++;
                    if (at(p) == '-') p++;
                    if (!Character.isDigit(at(p))) break;
                    while (Character.isDigit(at(p))) p++;
                    if (kl) { if (at(p) != ')') break; p++; }
                    i = p;
                }
                // Closes only brackets opened inside the unit; a candidate is recorded only at
                // depth zero, so "(m/s" never becomes one.
                while (at(i) == ')' && tiefe > 0) { tiefe--; i++; }
                if (tiefe == 0) enden.add(i);
                name = false;
            } else {
                // * or / continues the unit only before a letter, °, % or "(". In "2 m*3" the unit
                // ends after m and * stays an operator.
                if ((c == '*' || c == '/') && (ehChar(at(i + 1)) || at(i + 1) == '(')) { i++; name = true; }
                else break;
            }
        }
        // Tries the candidates from longest to shortest and keeps the first one
        // RechenEinheit.parse accepts. For "5 m/s^2" the candidates end after m and after s^2, so
        // "m/s^2" is tried first. If none parses, einheit stays null and pos is unchanged.
        for (int k = enden.size() - 1; k >= 0; k--) {
            String t = s.substring(start, enden.get(k));
            try {
                RechenEinheit.parse(t);
                einheit = t;
                pos = enden.get(k);
                return;
            } catch (RuntimeException ignored) {}
        }
    }

    // ------------------------------------------------------------------ Parser
    private boolean ist(String op) { return (typ == T.OP || typ == T.ID) && tok.equals(op); }

    private void erwarte(String op) {
        if (!ist(op)) throw new IllegalArgumentException("'" + op + "' erwartet statt '" + tok + "'");
        next();
    }

    private CalcErgebnis oder() {
        CalcErgebnis e = und();
        while (ist("or") || ist("||")) { next(); e = CalcSymbol.op("or", e, und()); }
        return e;
    }

    private CalcErgebnis und() {
        CalcErgebnis e = nicht();
        while (ist("and") || ist("&&")) { next(); e = CalcSymbol.op("and", e, nicht()); }
        return e;
    }

    private CalcErgebnis nicht() {
        // Prefix not recurses, so "not not a" works, and it binds looser than comparisons, so "not
        // a<b" negates the whole comparison.
        if (ist("not") || ist("!")) { next(); return CalcSymbol.op("not", nicht()); }
        return vergleich();
    }

    private CalcErgebnis vergleich() {
        CalcErgebnis e = summe();
        // Takes at most one comparison: in "a<b<c" the second "<" is left over and parse fails.
        // "#" becomes "!=", while "=" is kept as its own operator.
        if (typ == T.OP && List.of("==", "!=", "#", "<", "<=", ">", ">=", "=").contains(tok)) {
            String op = tok.equals("#") ? "!=" : tok;
            next();
            e = CalcSymbol.op(op, e, summe());
        }
        return e;
    }

    private CalcErgebnis summe() {
        CalcErgebnis e = produkt();
        while (ist("+") || ist("-")) { String op = tok; next(); e = CalcSymbol.op(op, e, produkt()); }
        return e;
    }

    private CalcErgebnis produkt() {
        CalcErgebnis e = unaer();
        while (ist("*") || ist("/") || ist(".") || ist("∠")) { String op = tok; next(); e = CalcSymbol.op(op, e, unaer()); }
        return e;
    }

    private CalcErgebnis unaer() {
        if (ist("-")) {
            next();
            CalcErgebnis e = unaer();
            // A numeric operand is negated at once, anything else gets a neg node. The minus is
            // taken before potenz, so "-2^2" negates the whole power.
            return e instanceof CalcNumerical ? Calculate.negate(e) : CalcSymbol.op("neg", e);
        }
        // A unary plus is skipped only at the start or after "(", "[" or ","; in "2*+3" it reaches
        // primaer, which throws.
        if (ist("+") && List.of("(", "[", ",").contains(vorher)) { next(); return unaer(); }
        return potenz();
    }

    private CalcErgebnis potenz() {
        CalcErgebnis e = primaer();
        while (ist("!")) { next(); e = new SymbolFunction("factorial", List.of(e)); }
        // The exponent is read by unaer, which recurses back here. That makes 2^3^2 equal to
        // 2^(3^2) and permits 2^-1. Factorials bind first, so "3!^2" squares 3!.
        if (ist("^") || ist("**")) { next(); e = CalcSymbol.op("^", e, unaer()); }
        return e;
    }

    private CalcErgebnis primaer() {
        String t = tok;
        switch (typ) {
            case NUM: {
                // The number is built before next(), because next() resets imag and einheit.
                CalcErgebnis z = zahl(t, imag, einheit);
                next();
                return z;
            }
            case STR: next(); return new CalcString(t);
            case ID: {
                next();
                if (t.equals("true") || t.equals("false")) return new CalcBoolean(t.equals("true"));
                if (ist("(")) {
                    next();
                    // A ")" right after "(" gives an empty argument list instead of trying to
                    // parse an expression.
                    List<CalcErgebnis> a = ist(")") ? new ArrayList<>() : liste();
                    erwarte(")");
                    return new SymbolFunction(t, a);
                }
                return new CalcSymbol(t);
            }
            case OP:
                // Parentheses produce no node of their own; they only return the inner tree.
                if (t.equals("(")) { next(); CalcErgebnis e = oder(); erwarte(")"); return e; }
                if (t.equals("[")) {
                    next();
                    List<CalcErgebnis> a = ist("]") ? new ArrayList<>() : liste();
                    erwarte("]");
                    return Calculate.vektor(a);
                }
            // Any other operator token falls through from the OP case into this error, as does
            // END.
            default:
                throw new IllegalArgumentException(typ == T.END ? "Unerwartetes Ende des Ausdrucks" : "Unerwartetes Zeichen '" + t + "'");
        }
    }

    private List<CalcErgebnis> liste() {
        List<CalcErgebnis> a = new ArrayList<>();
        a.add(oder());
        while (ist(",")) { next(); a.add(oder()); }
        return a;
    }

    /**
     * 0x/0b text is read in base 16 or 2 ("0x1F" gives 31), plain digits as a long, everything
     * else as a double. With a unit or an imaginary flag the value becomes a double: "10 kV" gives
     * CalcDoubleEinheit(10.0, kV), "2j" gives CalcComplex(0, 2.0).
     */
    private static CalcErgebnis zahl(String t, boolean imag, String einheit) {
        double d;
        CalcNumerical n;
        if (t.startsWith("0x") || t.startsWith("0b")) {
            try { n = new CalcLong(Long.parseLong(t.substring(2), t.charAt(1) == 'x' ? 16 : 2)); }
            catch (NumberFormatException e) { throw new IllegalArgumentException("Ungültige Zahl " + t); }
        } else if (t.matches("\\d+")) {
            // Digits beyond the long range fall back to a double: "99999999999999999999" gives
            // 1.0E20.
            try { n = new CalcLong(Long.parseLong(t)); } catch (NumberFormatException e) { n = new CalcDouble(Double.parseDouble(t)); }
        } else n = new CalcDouble(Double.parseDouble(t));
        d = n.toDouble();
        if (einheit != null) {
            RechenEinheit eh = RechenEinheit.parse(einheit);
            return imag ? new CalcComplexEinheit(new Complex(0, d), eh) : new CalcDoubleEinheit(d, eh);
        }
        return imag ? new CalcComplex(0, d) : n;
    }
}
