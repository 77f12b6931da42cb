package at.letto.math.html;

/** Formel $...$, die Unterknoten sind der geparste Formelinhalt */
public class HTMLformel extends HTMLparent {
}
