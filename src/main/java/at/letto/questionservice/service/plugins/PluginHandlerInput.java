/*
 * Keeps a plugin definition string for a handler, together with the plugin instance and the
 * parameter string built from it. Subclasses supply answer and image handling.
 */
package at.letto.questionservice.service.plugins;

import java.lang.reflect.Constructor;

public abstract class PluginHandlerInput {

    private String params = "";
    private QuestionPluginService pi;
    private String pluginDef;

    public abstract String getAnswer();
    public abstract void setAnswer(String s);
    public abstract String getImg();

    public String getParameter(){
        return params;
    }
    public void setParameter(String params){
        this.params = params;
    }

    public void setPluginDef(String piDef) {
        pluginDef = piDef;
        // Fields are separated by ;#; and hold the class name, the plugin name and optional
        // parameters. For example, "a.B;#;p1;#;x" gives class a.B, name p1 and params x.
        String[] parameters = piDef.split(";#;");
        try {
            String className = parameters[0];
            String name = parameters[1];
            String params = "";
            // If the third field is missing, params stays empty.
            try {
                params = parameters[2];
            } catch(Exception e){}
            // The class is loaded by name and needs a public (String, String) constructor whose
            // instance is a QuestionPluginService. If any step fails, pi and params keep their
            // earlier values, while pluginDef already holds the new string.
            Class<?> c = Class.forName(className);
            Constructor<?> constructor = c.getConstructor(String.class, String.class);
            setPi((QuestionPluginService) constructor.newInstance(name, params));
            this.params = params;
        } catch (Exception e) {
        }
    }

    public String getPluginDef() {
        return pluginDef;
    }

    public QuestionPluginService getPi() {
        return pi;
    }

    public void setPi(QuestionPluginService pi) {
        this.pi = pi;
    }

}
