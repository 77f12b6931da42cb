package at.letto.plugins.dto;

/** Ergebnis des Setzens einer Plugin-Konfiguration; der Fragen-Service reicht es nur durch und liest keine Eigenschaft davon */
public class PluginConfigDto {
}
