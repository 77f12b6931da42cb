package at.letto.plugins.dto;

/** Bild eines Plugins; der Fragen-Service reicht es nur durch und liest keine Eigenschaft davon */
public class PluginImageResultDto {
}
