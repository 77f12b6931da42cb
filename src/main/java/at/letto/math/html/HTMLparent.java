package at.letto.math.html;

import java.util.List;
import java.util.Vector;

/** Knoten mit Unterknoten */
public abstract class HTMLparent extends HTMLnode {

    /** Unterknoten in Dokumentreihenfolge, nie null */
    protected final List<HTMLnode> nodes = new Vector<>();

    public List<HTMLnode> getNodes() { return nodes; }
}
