package at.letto.tools.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Hülle jeder REST-Antwort: die Daten und eine Meldung (leer bei Erfolg)
 * @param <T> Typ der Daten
 */
@Getter @Setter @NoArgsConstructor
public class DtoAndMsg<T> {

    /** Nutzdaten der Antwort */
    private T data;

    /** Fehlermeldung oder Meldungsschlüssel, leer bei Erfolg */
    private String msg = "";

    public DtoAndMsg(T data) {
        this.data = data;
    }

    /** @return eine Antwort ohne Daten mit der Meldung msg */
    public static <T> DtoAndMsg<T> error(String msg) {
        DtoAndMsg<T> d = new DtoAndMsg<>();
        d.setMsg(msg == null ? "" : msg);
        return d;
    }

    /** @return die Daten der Antwort oder null, wenn keine Antwort oder keine Daten vorliegen */
    public static <T> T get(DtoAndMsg<T> d) {
        return d == null ? null : d.getData();
    }
}
