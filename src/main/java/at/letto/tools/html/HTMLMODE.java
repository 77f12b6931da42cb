package at.letto.tools.html;

/** Ausgabemodi beim Rendern eines geparsten Fragetextes (siehe HTMLrenderService) */
public enum HTMLMODE {
    /** Rechner-Syntax */ CALC,
    /** Formelinhalt für XML/XHTML-Export */ FORMELXML,
    /** Inhalt einer $...$ Formel als TeX */ FORMEL,
    /** Quelltext, Zeilenumbruch als \n */ TEXT,
    /** Quelltext für den Editor */ GUI,
    /** Web-Darstellung */ HTML,
    /** wie HTML ohne Formelbegrenzer */ PLAINTEXT,
    /** Listing-Inhalt in XHTML/HTML */ XHTMLLIST,
    /** Listing-Inhalt in XML */ XMLLIST,
    /** Listing-Inhalt in TeX */ TEXLIST,
    /** Moodle-XML */ XML,
    /** XHTML-Export */ XHTML,
    TEXN, TEXA, TEXF, TEXD, TEXS, TEXSE, TEXEN, TEXI
}
