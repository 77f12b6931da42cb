/*
 * Turns a question file's metadata and content into HTML and LaTeX fragments. The image service
 * resolves the URL of the file stored as md5.extension. getImageWeb points to that stored image
 * when it exists and otherwise embeds the file's own content as a base64 data URI with a popup
 * script. getLinkWeb emits a video, audio or download element chosen by the extension.
 */
package at.letto.questionservice.service;

import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoFile;
import at.letto.question.dto.QuestionFileDTO;
import at.letto.service.base.BaseImageService;
import at.letto.tools.LogService;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionFile extends QuestionFileDTO implements LettoFile {

	private ImageService imageService;
	private String tmpFile = "";

	public QuestionFile(ImageService imageService) {
		this.imageService = imageService;
	}

	@Override
	public String getImgTag() {
		// Builds an attribute list with a leading and trailing space and adds only the values that
		// are set; for example, width 50 and alt text x yield width="50%" alt="x".
		String ret = " ";
		if (tagWidth > 0) ret += "width=\"" + tagWidth + "%\" ";
		if (tagAlt.length() > 0) ret += "alt=\"" + tagAlt + "\" ";
		if (tagTitle.length() > 0) ret += "title=\"" + tagTitle + "\" ";
		if (tagStyle.length() > 0) ret += "style=\"" + tagStyle + "\" ";
		return ret;
	}

	public String getImgSizeTex() {
		// A width of 0 means unset and gives a fixed 100 mm. Otherwise the percentage becomes a
		// fraction of the text width, limited to the range 0.01 to 1: 50 gives
		// [width=0.5\textwidth] and 150 gives [width=\textwidth].
		if (tagWidth == 0) return "[width=100mm]";
		double sz = tagWidth / 100.0;
		String w;
		if (sz > 0.99) w = "\\textwidth";
		else if (sz < 0.01) w = "0.01\\textwidth";
		else w = sz + "\\textwidth";
		return "[width=" + w + "]";
	}


	public String getTmpFile() {
		return tmpFile;
	}

	public void setTmpFile(String tmpFile) {
		this.tmpFile = tmpFile;
	}

	@Override
	public String getLinkWeb(int nr, String attribs) {
		String webPath = imageService.getURL(md5 + "." + extension);
		// Extensions are matched with contains in the order mp4, ogg, mp3, m4a, so the first match
		// wins; each media element is produced only when a URL was found.
		if ((getExtension().contains("mp4")) && (!webPath.isEmpty())) {
			return " <video width='320' height='240' controls> " +
					" <source src='" + webPath + "' type='video/mp4'></video> ";
		}
		if ((getExtension().contains("ogg")) && (!webPath.isEmpty())) {
			return " <video width='320' height='240' controls> " +
					" <source src='" + webPath + "' type='video/ogg'></video> ";
		}
		if ((getExtension().contains("mp3")) && (!webPath.isEmpty())) {
			return " <audio controls src='" + webPath + "' type='audio/mp3' />";
		}
		if ((getExtension().contains("m4a")) && (!webPath.isEmpty())) {
			return " <audio controls src='" + webPath + "' type='audio/mp4' />";
		}
		// Without a URL the link calls openDocument with nr; otherwise it opens the URL in a new
		// tab and offers it for download under the attribs text.
		return webPath.isEmpty() ? "<a href=\"#\" onclick=\"openDocument(" + nr + ");\">" + attribs + "</a>" :
				"<a href=\"" + webPath + "\" target=\"_blank\" download=\"" + attribs + "\">" + attribs + "</a>";
	}

	@Override
	public String getImageWeb(boolean dblClick) {
		return getImageWeb(null, dblClick);
	}

	/**
	 * @return generiert den Web-Pfad
	 */
	public String getWebPath() {
		return imageService.getURL(filename);
	}

	@Override
	public String getInhalt() {
		return inhalt;
	}

	public String getFileType() {
		// The greedy .* makes the group the text after the last dot, so a.b.PNG gives png; without
		// a dot the result is empty.
		final String pattern = ".*\\.([^\\.]+)";
		final Pattern p = Pattern.compile(pattern);
		final Matcher m = p.matcher(filename);
		if (m.find()) {
			final MatchResult mr = m.toMatchResult();
			return mr.group(1).toLowerCase();
		}
		return "";
	}

	public String getImageWeb(BildAngaben ba, boolean dblClick) {
		ImageService imgService = imageService;
		if (ba == null) ba = new BildAngaben(tagWidth, this.breite);
		BaseImageService baseImgService = (BaseImageService)imgService;
		String breite = ba.getBreitenAng();
		LogService.logToTmpFile("URI: " + baseImgService.getUrlPath() + " --- Path: " + baseImgService.getLocalPath() + " --- " + imgService.existImage(filename));
		// filename is reset to md5.extension before the existence check, so getWebPath and
		// getFileType below work on that name.
		filename = getMd5() + "." + getExtension();
		if (imgService.existImage(filename)) {
			String name = getWebPath();
			dblClick =true;
			return String.format("<img class='lettoimage' on%sclick='openImg(\"%s\")' src=\"%s\" alt=\"%s\" style=\"width:%s;\">", (dblClick ? "dbl" : ""), name, name, tagTitle, breite);
		} else {
			String typ = getFileType();
			String bild = "";
			// For pdf the data URI gets empty content, and svgx content is returned as it is.
			// Other types are placed before +xml in the data URI, so svg gives image/svg+xml.
			if (!typ.equals("pdf")) {
				bild = getInhalt();
			}
			// svgx: Inhalt wird direkt zurückgegeben
			if (typ.equals("svgx")) return getInhalt();
			if (bild == null) return "";
			String b = bild.replaceAll(" ", "");
			b = b.replaceAll("\n", "");
			// The current time in milliseconds gives the popup function a different name for calls
			// made in different milliseconds.
			String funcName = "myFunction_" + System.currentTimeMillis();
			String imgStr = "<img class='lettoimage' alt='Embedded Image' width='100%' src='data:image/" + typ + "+xml;charset=utf-8;base64," + b + "'>";
			String script = "<script>function " + funcName + "() {" +
					"var myWindow = window.open(\"\", \"MsgWindow" + System.currentTimeMillis() + "\", \"width=800, height=500\"); " +
					"myWindow.document.documentElement.innerHTML='';" +
					"myWindow.document.open();" +
					"myWindow.focus(); " +
					"myWindow.document.write(\"<p>" + imgStr + "</p>\");" +
					"}" +
					"</script>".replaceAll("\\s", "");
			String img = "<img class='lettoimage' on" + (dblClick ? "dbl" : "") + "click=\"" + funcName + "()\"  alt=\"Embedded Image\" width=\"" + breite + "\" src=\"data:image/" + typ + "+xml;charset=utf-8;base64," + bild + "\" handle.focus();" + "><br />";
			return img + script;
		}
	}




}
