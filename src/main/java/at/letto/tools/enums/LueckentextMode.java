package at.letto.tools.enums;

/** Modus eines Lückentextes */
public enum LueckentextMode {
    CaseSensitive, RegularExpression, DragAndDrop
}
