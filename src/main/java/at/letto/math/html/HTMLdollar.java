package at.letto.math.html;

/** einzelnes Dollarzeichen, das keine Formel begrenzt */
public class HTMLdollar extends HTMLnode {
}
