/*
 * Base for plugin configuration handlers. setPlugin stores the plugin and loads its configuration
 * string as the current answer, and getImg always returns an empty string.
 */
package at.letto.questionservice.service.plugins;

import at.letto.globalinterfaces.LettoPlugin;

import jakarta.annotation.PostConstruct;

public abstract class PluginHandlerConfig extends PluginHandlerInput {

    protected QuestionPluginService questionPlugin;

    @PostConstruct
    public void init(){
    }

    public abstract String getAnswer();
    public abstract void setAnswer(String s);

    public void setPlugin(LettoPlugin questionPlugin){
        // Throws ClassCastException unless the given plugin is a QuestionPluginService.
        this.questionPlugin = (QuestionPluginService) questionPlugin;
        setAnswer(questionPlugin.getConfig());
    }

    @Override
    public String getImg(){
        return "";
    }

    public void setPluginDef(String piDef) {
        super.setPluginDef(piDef);
    }
}
