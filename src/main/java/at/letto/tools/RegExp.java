package at.letto.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hilfsfunktionen für reguläre Ausdrücke */
public final class RegExp {

    private RegExp() {}

    /** @return alle Treffer von regex in text in ihrer Reihenfolge, eine leere Liste wenn keiner */
    public static List<MatchResult> findMatches(String regex, String text) {
        List<MatchResult> ret = new ArrayList<>();
        if (regex == null || text == null) return ret;
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) ret.add(m.toMatchResult());
        return ret;
    }
}
