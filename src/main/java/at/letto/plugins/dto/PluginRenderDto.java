package at.letto.plugins.dto;

/** gerendertes Ergebnis eines Plugins (HTML bzw. LaTeX); der Fragen-Service reicht es nur durch und liest keine Eigenschaft davon */
public class PluginRenderDto {
}
