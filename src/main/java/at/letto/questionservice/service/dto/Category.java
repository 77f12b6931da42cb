package at.letto.questionservice.service.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Vector;

/** Kategorie-Baum mit den Fragen jeder Kategorie, als JSON neben dem Fragen-Cache gespeichert */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Category {
    private String name = "";
    private List<Category> categories = new Vector<>();
    private List<Question> questions = new Vector<>();
}
