/*
 * Serves the question category pages along two parallel route sets. The /question/open pages and
 * actions check the questionOpen flag first, while the /question/session/teacher pages are for
 * users who logged in with a token; JSON endpoints under /question/api sit alongside them. Page
 * handlers fill the model from CategoryService and render index or indexSession, and actions such
 * as upload, delete and the toggles redirect back to the matching index. Token login trades a
 * temporary token with the login service, creates a session and redirects to the teacher index.
 */
package at.letto.questionservice.controller;

import at.letto.export.dto.api.ImportRequestDto;
import at.letto.questionservice.config.LoggingConfiguration;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.config.StartupConfiguration;
import at.letto.questionservice.service.CategoryService;
import at.letto.questionservice.service.dto.Category;
import at.letto.questionservice.service.login.LoginService;
import at.letto.questionservice.service.login.SessionBean;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class CategoryController {

	@Autowired
	CategoryService categoryService;

	@Autowired
	MicroServiceConfiguration mc;

	@Autowired
	StartupConfiguration startup;

	@Autowired
	LoginService loginService;

	@Autowired
	LoggingConfiguration loggingConfiguration;

	@Resource(name = "sessionBean")
	SessionBean sessionBean;

	/**
	 * Wraps CategoryService.loadCategories into the DtoAndMsg response entity for both
	 * cat_loadtree endpoints.
	 */
	private ResponseToolsObject r = new ResponseToolsObject("Questionservice","CategoryController");

	/**
	 * These flags live in a singleton controller, so a toggle by one user flips them for every
	 * user and every page.
	 */
	private boolean deleteActive=false;
	private boolean showIds=false;

	// All mappings start with /question

	private String redirectLogin() {
		// For base address "question" this gives "redirect:/question/open/login_err", which the
		// login handler below serves.
		return "redirect:/"+mc.getBaseadress()+"/open/login_err";
	}

	/**
	 * Target of failed guards and failed token logins. It has no questionOpen check, so it stays
	 * reachable when the open pages are disabled.
	 */
	@RequestMapping("/question/open/login_err")
	public String login(@RequestParam(value="path",required=false) final String path, Model model) {
		return "loginError";
	}



	@RequestMapping("/question/open")
	public String indexOpen(@RequestParam(value="path",required=false) final String path,
						Model model) {
		// check if the service is allowed to run
		if (!mc.isQuestionOpen()) return redirectLogin();

		model.addAttribute("baseadress",mc.getBaseadress());
		model.addAttribute("maincats", categoryService.getCategories());
		model.addAttribute("name","Name");
		model.addAttribute("deleteActive",deleteActive);
		model.addAttribute("showIds",showIds);
		model.addAttribute("open",true);
		mc.getCopyright();
		// path is optional and may be null when it is passed to searchFromPath.
		categoryService.searchFromPath(path,model);
		return "index";
	}

	/**
	 * Same content as /question/open except that the baseadress attribute is not added.
	 */
	@RequestMapping("/question/open/cat_main")
	public String index(@RequestParam(value="path",required=false) final String path,
				Model model) {

		// check if the service is allowed to run
		if (!mc.isQuestionOpen()) return redirectLogin();

		model.addAttribute("maincats", categoryService.getCategories());
		model.addAttribute("name","Name");
		model.addAttribute("deleteActive",deleteActive);
		model.addAttribute("showIds",showIds);
		model.addAttribute("open",true);
		categoryService.searchFromPath(path,model);
		return "index";
	}

	@RequestMapping("/question/session/teacher/index")
	public String indexSession(@RequestParam(value="path",required=false) final String path, Model model,
								HttpServletRequest request) {
		// Called first, before the session bean's token is read for the model below.
		loginService.updateSessionToken();
		model.addAttribute("baseadress",mc.getBaseadress());
		model.addAttribute("maincats", categoryService.getCategories());
		model.addAttribute("name","Name");
		// For base address "question" this is "/question/api/student/loadQuestion"; the view gets
		// it alongside the raw token string.
		model.addAttribute("service","/"+mc.getBaseadress()+"/api/student/loadQuestion");
		model.addAttribute("deleteActive",deleteActive);
		model.addAttribute("showIds",showIds);
		model.addAttribute("open",true);
		model.addAttribute("token",sessionBean.getLettoToken().getToken());
		mc.getCopyright();
		categoryService.searchFromPath(path,model);
		return "indexSession";
	}

	@RequestMapping("/question/open/login_with_token")
	public String loginSession(@RequestParam final String token,
								HttpServletRequest request) {
		return tokenLogin(token,request);
	}

	  /**
	   * Treats the incoming value as a temporary token and exchanges it for a JWT at the login
	   * service. If that JWT is invalid, the incoming value itself is tried as a JWT. Any
	   * exception, including one from the exchange, redirects to the login error page.
	   */
	  public String tokenLogin(
			@RequestParam final String token,
			HttpServletRequest request) {
		try {
			String jwts = mc.getLoginService().jwtTokenFromTempToken(token, mc.getServerSecret());
			LettoToken lettoToken = new LettoToken(jwts,mc.getJwtSecret());
			if (!lettoToken.isValid()) {
				lettoToken = new LettoToken(token,mc.getJwtSecret());
				if (!lettoToken.isValid()) return "redirect:/"+mc.getBaseadress()+"/open/login_err";
			}

			loginService.checkSessionsAlive();
			HttpSession session = loginService.createSession(request,lettoToken);
			String username = lettoToken.getUsername();
			// A null session means none could be created; both outcomes are written to the login
			// log with the token's username.
			if (session == null) {
				loggingConfiguration.getLoginLogger().logMessage("LOGIN FAIL - cannot create session - user: "+username);
				return "redirect:/"+mc.getBaseadress()+"/open/login_err";
			} else
				loggingConfiguration.getLoginLogger().logMessage("LOGIN OK user: "+username);

		} catch(Exception e) {
			return "redirect:/"+mc.getBaseadress()+"/open/login_err";
		}
		return "redirect:/" + mc.getBaseadress() + "/session/teacher/index";
	}

	/**
	 * When open access is off, this returns a bare 403 rather than the redirect the page handlers
	 * use.
	 */
	@PostMapping("/question/open/cat_loadtree")
	@CrossOrigin
	public ResponseEntity<DtoAndMsg<List<Category>>> loadCategories() {
		// check if the service is allowed to run
		if (!mc.isQuestionOpen()) return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		return r.getResponse(CategoryService::loadCategories, categoryService);
	}

	/**
	 * The student API variant skips the questionOpen check.
	 */
	@PostMapping("/question/api/student/cat_loadtree")
	@CrossOrigin
	public ResponseEntity<DtoAndMsg<List<Category>>> loadCategoriesSession() {
		return r.getResponse(CategoryService::loadCategories, categoryService);
	}

	@PostMapping("/question/open/cat_upload")
	@CrossOrigin
	public String uploadFile(@RequestParam("file") MultipartFile file, RedirectAttributes attributes) {
		// check if the service is allowed to run
		if (!mc.isQuestionOpen()) return redirectLogin();

		categoryService.uploadFile(file,attributes);
		return "redirect:/"+mc.getBaseadress()+"/open";
	}

	@PostMapping("/question/session/teacher/cat_upload")
	@CrossOrigin
	public String uploadFileToken(@RequestParam("file") MultipartFile file, RedirectAttributes attributes) {
		categoryService.uploadFile(file,attributes);
		return "redirect:/"+mc.getBaseadress()+"/session/teacher/index";
	}

	/**
	 * Import entry point taking a JSON request; it answers with an empty body.
	 */
	@PostMapping("/question/api/teacher/cat_upload")
	@CrossOrigin
	@ResponseBody
	public String uploadFileFromExportService(@RequestBody ImportRequestDto impRequest) {
		categoryService.uploadFile(impRequest);
		return "";
	}

	@RequestMapping("/question/open/delcat/{name}")
	public String view(@PathVariable("name") final String name, Model model) {
		// check if the service is allowed to run
		if (!mc.isQuestionOpen()) return redirectLogin();

		categoryService.delMainCat(name);
		return "redirect:/"+mc.getBaseadress()+"/open";
	}

	@RequestMapping("/question/session/teacher/delcat/{name}")
	public String viewSession(@PathVariable("name") final String name, Model model) {
		categoryService.delMainCat(name);
		return "redirect:/"+mc.getBaseadress()+"/session/teacher/index";
	}


	@RequestMapping("/question/open/toogleRemove")
	public String toggleRemove() {
		// check if the service is allowed to run
		if (!mc.isQuestionOpen()) return redirectLogin();

		// The first call turns deletion mode on and the second turns it off again, for all users
		// at once.
		deleteActive=!deleteActive;
		return "redirect:/"+mc.getBaseadress()+"/open";
	}

	@RequestMapping("/question/session/teacher/toogleRemove")
	public String toggleRemoveSession() {
		deleteActive=!deleteActive;
		return "redirect:/"+mc.getBaseadress()+"/session/teacher/index";
	}

	@RequestMapping("/question/open/toogleIds")
	public String toggleIds() {
		// check if the service is allowed to run
		if (!mc.isQuestionOpen()) return redirectLogin();
		showIds=!showIds;
		return "redirect:/"+mc.getBaseadress()+"/open";
	}

	@RequestMapping("/question/session/teacher/toogleIds")
	public String toggleIdsSession() {
		showIds=!showIds;
		return "redirect:/"+mc.getBaseadress()+"/session/teacher/index";
	}

	//////////////////// local functions ///////////////////////////
	private LettoToken loadToken() {
		// Requires an authenticated request whose details are a LettoToken; otherwise the cast or
		// the lookup throws.
		Authentication authentication
			= SecurityContextHolder.getContext().getAuthentication();
		return (LettoToken) authentication.getDetails();
	}

}
