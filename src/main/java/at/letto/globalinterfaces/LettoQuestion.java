package at.letto.globalinterfaces;

import at.letto.plugins.dto.PluginQuestionDto;

import java.util.LinkedHashMap;

/** Eine Frage mit ihren Plugins, Datensätzen und Teilfragen, wie sie die Berechnung und die Darstellung sehen */
public interface LettoQuestion extends CalcParamsQuestionInfo {
    /** @return die nächste freie Plugin-Nummer (jeder Aufruf erhöht sie) */
    int getPluginNr();
    void addDataset(String name, String bereich, String einheit, boolean useTemplate);
    PluginQuestionDto toPluginQuestionDto();
    /** @return das Plugin mit dem Namen oder null */
    LettoPlugin getPlugin(String name);
    /** @return alle Plugins der Frage in der Reihenfolge ihrer Definition */
    LinkedHashMap<String, LettoPlugin> getPluginList();
}
