package at.letto.plugins.dto;

/** Informationen für den Konfigurationsdialog eines Plugins; der Fragen-Service reicht es nur durch und liest keine Eigenschaft davon */
public class PluginConfigurationInfoDto {
}
