package at.letto.question.dto;


import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Zwischenergebnis: Name, symbolischer TeX-Ausdruck und TeX mit eingesetzten Werten */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class ZwischenErgebnisDto {
    private String name = "";
    private String tex = "";
    private String texValue = "";
}
