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
     * Maps each school to its question ids and their due times. Each id appears at most once per
     * school.
     */
    HashMap<String, HashMap<Integer, Date>> ids = new HashMap<>();

    public synchronized void addQuestion(String school, int idQuestion) {
        // An empty school is due at once, any other school ten minutes after adding.
        SCHEDULE schedule = Cmd.isEmpty(school) ? SCHEDULE.IMMEDIATE : SCHEDULE.TEN_MINUTES;

        if (!ids.containsKey(school)) {
            ids.put(school, new HashMap<>());
        }
        Map<Integer, Date> schoolIds = ids.get(school);
        // Re-adding an id replaces its entry, so the due time moves to the new one.
        switch (schedule) {
            case IMMEDIATE -> {
                schoolIds.put(idQuestion, new Date());
            }
            case TEN_MINUTES -> {
                Calendar date = Calendar.getInstance();
                date.add(Calendar.MINUTE, 10);
                schoolIds.put(idQuestion, date.getTime());
            }
        }
    }

    private List<Integer> loadRenderIDs(String school) {
        if (!ids.containsKey(school)) {
            ids.put(school, new HashMap<>());
        }
        HashMap<Integer, Date> schoolIds = ids.get(school);
        Date akt = new Date();
        // Due means strictly before now. The returned ids are removed, so each is rendered once.
        List<Integer> due = schoolIds.keySet().stream().filter(id -> schoolIds.get(id).before(akt)).collect(Collectors.toList());
        schoolIds.keySet().removeAll(due);
        return due;
    }

    // liefert je Schule die IDs, deren Renderzeitpunkt bereits erreicht ist.
    public synchronized Map<String, List<Integer>> loadRenderIDs() {
        Map<String, List<Integer>> erg = new HashMap<>();
        for( String s : ids.keySet()) {
            erg.put(s,loadRenderIDs(s));
        }
        return erg;
    }

}
