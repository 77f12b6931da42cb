package at.letto.tools.enums;

/** Symbol eines Fragenkommentars */
public enum IconType {
    WARNING, BLOCKED
}
