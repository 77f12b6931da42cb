package at.letto.tools.enums;

/** Art, wie die Antworten gemischt werden */
public enum AntwortenMischen {
    Nicht_mischen, Mischen, Nur_links_mischen, Nur_rechts_mischen
}
