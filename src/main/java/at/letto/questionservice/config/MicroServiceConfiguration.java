/*
 * Binds the question service's own properties (open-access flag, base address, cache and prerender
 * switches, file and web paths for images) and hands out lazily created REST clients and image
 * services. The setup and login clients are each built once, on first use. Data-service clients
 * and plugin image services are cached per school in concurrent maps. Once injection is done, init
 * registers this configuration with the web security setup together with the question endpoint.
 */
package at.letto.questionservice.config;

import at.letto.basespringboot.config.BaseMicroServiceConfiguration;
import at.letto.basespringboot.security.WebSecurityConfig;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.globalinterfaces.ImageService;
import at.letto.login.restclient.RestLoginService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.plugins.service.RestPluginManagerService;
import at.letto.question.endpoints.QuestionEndpoint;
import at.letto.security.LettoToken;
import at.letto.service.base.BaseImageService;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.setup.restclient.RestSetupService;
import at.letto.setup.restclient.SetupService;
import at.letto.tools.Cmd;
import at.letto.tools.LogService;
import at.letto.tools.rest.MsgException;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MicroServiceConfiguration extends BaseMicroServiceConfiguration {

    private PluginManagerService pluginManagerService = null;

    /** Localhost Setup - Addresse ohne Configurations **/
    @Value("${letto_default_dataservice:}")
    private String defaultDataService = "";

    /** Open - Berechtigungen für alle Schüler **/
    @Value("${letto_question_open:true}")
    @Getter private boolean questionOpen;

    /** Baseadress des Services für letto_question **/
    @Value("${letto.question.baseadress}") @Getter private String baseadress = "";

    /** Veränderte Fragen Cachen **/
    @Value("${letto.question.cache}") @Getter private boolean useCache ;

    /** Bilder Vorrendern beim Hinzufügen/ändern einer Frage **/
    @Value("${letto.question.preRender}") @Getter private boolean preRender ;

    /** Copyright fürs Impressum in allen html-Seiten **/
    @Value("${letto.question.copyright}") @Getter private String copyright = "";

    @Autowired
    private WebSecurityConfig webSecurityConfig;
    /**
     * Runs after field injection, so webSecurityConfig is already set when it is called here.
     */
    @PostConstruct
    public void init(){
        /** letto_MimimumRecht, letto_Endpunktrecht */
        webSecurityConfig.init(this,new QuestionEndpoint());
    }

    /**
     * Builds the cache directory for each school. With pathQuestions "/data/q" and a token for
     * school "abc", the result is "/data/q/abc/". Without a token the base address takes the
     * school's place, giving "/data/q/question/" for base address "question".
     */
    public String getCachePath(LettoToken token) {
        if (token != null) return pathQuestions+"/"+token.getSchool()+"/";
        else return pathQuestions + "/"+ baseadress + "/";
    }

    private SetupService setupService;
    private RestLoginService loginService;
    /**
     * Data-service clients keyed by school short name. Both getDefaultDataservice and the setup
     * lookup in getDataService fill it, so a stored client is reused for that school.
     */
    private Map<String,RestLettoDataService> dataservices = new ConcurrentHashMap<>();

    public PluginManagerService getPluginManagerService() {
        if (pluginManagerService == null) pluginManagerService = new RestPluginManagerService(getSetupService());
        return pluginManagerService;
    }
    /**
     * Built on first use from the setup service URI and the user password. A construction error is
     * rethrown unchecked and leaves the field null, so the next call tries again.
     */
    public SetupService getSetupService() {
        if (setupService == null) {
            try {
                setupService = new RestSetupService(getSetupServiceUri(), "user", getUserUserPassword());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return setupService;
    }
    /**
     * Same lazy pattern as getSetupService, but against the login service URI.
     */
    public RestLoginService getLoginService() {
        if (loginService == null) {
            try {
                loginService = new RestLoginService(getLoginServiceUri(), "user", getUserUserPassword());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return loginService;
    }
    /**
     * Each school gets its own client pointing at the one default address. If construction throws,
     * nothing is stored and the map lookup returns null.
     */
    public RestLettoDataService getDefaultDataservice(String school) {
        if (!dataservices.containsKey(school)) {
            try {
                dataservices.put(school, new RestLettoDataService(defaultDataService, "user", getUserUserPassword(), school));
            } catch (Exception e) {}
        }
        return dataservices.get(school);
    }
    /**
     * The token must be non-null, since its school is read directly.
     */
    public RestLettoDataService getDataService(LettoToken token) {
        return getDataService(token.getSchool());
    }
    /**
     * A configured default address applies to every school. Otherwise a cached client is returned,
     * or else the setup service's school list is searched by short name and that school's data URI
     * becomes a new cached client. If no short name matches, MsgException err.dataserviceNotFound
     * is thrown.
     */
    public RestLettoDataService getDataService(String school) {
        if (!Cmd.isEmpty(defaultDataService)) return getDefaultDataservice(school);
        if (dataservices.containsKey(school)) return dataservices.get(school);
        Optional<ServiceSchuleDto> schule = getSetupService().getSchulen().stream().filter(s -> s.getShortname().equals(school)).findFirst();
        if (schule.isPresent()) {
            String uri = schule.get().getDataUri();
            RestLettoDataService dataService = new RestLettoDataService(uri, "user", getUserUserPassword(), school);
            dataservices.put(school, dataService);
            return dataService;
        } else throw new MsgException("err.dataserviceNotFound");
    }

    /** Speicherort für Image-Files **/
    @Value("${letto.pathImages}")
    private String pathImages ;
    @Value("${letto.pathImagesPlugins}")
    private String pathPlugins;
    @Value("${letto.pathProjekte}")
    @Getter private String pathProjekte;
    @Value("${letto.pathQuestions}")
    @Getter private String pathQuestions;

    /** Web-Path für Image-Files **/
    @Value("${letto.webPathImages}")
    private String webpathImages ;
    @Value("${letto.webPathImagesPlugins}")
    private String webPathImagesPlugins ;
    @Value("${letto.webPathImagesProjekte}")
    @Getter private String webPathImagesProjekte ;

    private Map<String,ImageService> pluginImageServices = new ConcurrentHashMap<>();
    /**
     * An empty school falls back to "question". For school "abc", files go under pathPlugins +
     * "/abc" and are served at webPathImagesPlugins + "/abc". One service is kept per school, and
     * its URL path is logged when it is created.
     */
    public ImageService getPluginImageService(String school) {
        if (Cmd.isEmpty(school)) school = "question";
        if (!pluginImageServices.containsKey(school)) {
            try {
                ImageService pluginImageService = new BaseImageService(pathPlugins+"/"+school,webPathImagesPlugins+"/"+school,true);
                LogService.logToTmpFile("URL-Plugin: "+((BaseImageService) pluginImageService).getUrlPath());
                pluginImageServices.put(school,pluginImageService);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return pluginImageServices.get(school);
    }

    ImageService imageService;
    /**
     * Returns one image service over the image file path and web path, created on the first call;
     * construction errors are rethrown unchecked.
     */
    public ImageService getImageService() {
        if (imageService == null) {
            try {
                imageService = new BaseImageService(pathImages,webpathImages,true);
                LogService.logToTmpFile("URL-Image: "+((BaseImageService) imageService).getUrlPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return imageService;
    }

    ImageService fotoService;

}
