package at.letto.plugins.enums;

/** Eingabeelement einer Plugin-Teilfrage */
public enum InputElement { TextField, TextArea, ComboBox, Hidden }
