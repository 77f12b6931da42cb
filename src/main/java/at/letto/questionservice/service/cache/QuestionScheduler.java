package at.letto.questionservice.service.cache;

import at.letto.tools.Cmd;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

// verwaltet je Schule die Ids, die zeitgesteuert gerendert werden sollen
public class QuestionScheduler {

    /**
     * Maps each school to due times and their question ids. Each id appears at most once per
     * school.
     */
    HashMap<String, HashMap<Date, Integer>> ids = new HashMap<>();

    public void addQuestion(String school, int idQuestion) {
        // An empty school is due at once, any other school ten minutes after adding.
        SCHEDULE schedule = Cmd.isEmpty(school) ? SCHEDULE.IMMEDIATE : SCHEDULE.TEN_MINUTES;

        if (!ids.containsKey(school)) {
            ids.put(school, new HashMap<>());
        }
        Map<Date, Integer> schoolIds = ids.get(school);
        // Re-adding an id drops its old entry, so the due time moves to the new one.
        if (schoolIds.containsValue(idQuestion)) {
            schoolIds.values().remove(idQuestion);
        }
        // Two adds within the same millisecond share a Date key, and the later id replaces the
        // earlier one.
        switch (schedule) {
            case IMMEDIATE -> {
                schoolIds.put(new Date(), idQuestion);
            }
            case TEN_MINUTES -> {
                Calendar date = Calendar.getInstance();
                date.add(Calendar.MINUTE, 10);
                schoolIds.put(date.getTime(), idQuestion);
            }
        }
    }

    private List<Integer> loadRenderIDs(String school) {
        if (!ids.containsKey(school)) {
            ids.put(school, new HashMap<>());
        }
        HashMap<Date, Integer> schoolIds = ids.get(school);
        Date akt = new Date();
        // Due means strictly before now. Entries are never removed here, so they are returned
        // again on later calls.
        return schoolIds.keySet().stream().filter(d -> d.before(akt)).map(d -> schoolIds.get(d)).collect(Collectors.toList());
    }

    // liefert je Schule die IDs, deren Renderzeitpunkt bereits erreicht ist.
    public Map<String, List<Integer>> loadRenderIDs() {
        Map<String, List<Integer>> erg = new HashMap<>();
        for( String s : ids.keySet()) {
            erg.put(s,loadRenderIDs(s));
        }
        return erg;
    }

}
