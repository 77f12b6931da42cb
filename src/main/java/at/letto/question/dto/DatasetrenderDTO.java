package at.letto.question.dto;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Arrays;
import java.util.Vector;

/**
 * Datensatz-Definition für die Darstellung. {@code items} hält die Werte aller Datensätze als Text,
 * getrennt durch {@link #ITEM_SEPARATOR} (Text-Datensätze "G:" durch {@link #STORY_SEPARATOR});
 * {@code dataset_items} ist die zerlegte Form und wird bei Bedarf neu aufgebaut.
 */
@Getter @Setter @NoArgsConstructor
public class DatasetrenderDTO {
    public static final String ITEM_SEPARATOR = ";";
    public static final String STORY_SEPARATOR = "#story#";

    public enum DATASETTYPE { INT, MATRIX, REGULARMATRIX, VECTOR, DOUBLE, COMPLEXPOL, COMPLEXKAR, COMPLEX, STRING, REGEXP, SORTEDINT, SORTEDFLOAT, SORTEDSTRING }

    private int id;
    @JsonBackReference("qDataset")
    private QuestionRenderDTO parent;
    private String status = "";
    private String name = "";
    private String type = "";
    private String einheit = "";
    private String distribution = "";
    private double minimum;
    private double maximum;
    private int decimals;
    private int itemcount;
    private String zahlenbereich = "";
    private int ziffern;
    protected String items = "";
    protected Vector<String> dataset_items;

    public void setName(String s)          { name = s == null ? "" : s; }
    public void setEinheit(String s)       { einheit = s == null ? "" : s; }
    public void setZahlenbereich(String s) { zahlenbereich = s == null ? "" : s; }

    public void setItems(String items) {
        this.items = items == null ? "" : items;
        this.dataset_items = null;
    }

    /** die einzelnen Werte aus items (Zwischenspeicher, nicht in JSON); wird aus items neu aufgebaut, wenn nicht gesetzt */
    @JsonIgnore
    public Vector<String> getDataset_items() {
        if (dataset_items == null) {
            dataset_items = new Vector<>();
            if (items != null && !items.isEmpty()) {
                String sep = items.contains(STORY_SEPARATOR) || zahlenbereich.startsWith("G:") ? STORY_SEPARATOR : ITEM_SEPARATOR;
                dataset_items.addAll(Arrays.asList(items.split(java.util.regex.Pattern.quote(sep), -1)));
            }
        }
        return dataset_items;
    }
}
