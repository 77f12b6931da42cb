package at.letto.math.einheiten;

/** RechenEinheit, die durch eine konkrete Einheit mit numerischem Faktor festgelegt ist (z.B. Antwort eines Plugins) */
public class RechenEinheitNumeric extends RechenEinheit {

    public RechenEinheitNumeric(Einheit einheit) {
        super(einheit == null ? RechenEinheit.EINS : einheit.getRechenEinheit());
    }
}
