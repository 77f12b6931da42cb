/*
 * Converts a parsed HTMLnode tree into text for the output format selected by the HTMLMODE of an
 * HtmlRenderContext. The public entry point collects output in a StringBuilder, a type switch
 * sends each node to its own renderHTML overload, and each overload picks its output with a switch
 * on the mode: TeX commands for the TEX modes, XML or XHTML markup, or bracketed source
 * placeholders for GUI and TEXT. Children are rendered through renderNodes, often with a context
 * derived by rc.htmlMode, rc.vars or rc.newline, so one mode can nest inside another, such as a
 * formula inside HTML that is rendered in FORMEL. Variables and {=...} formulas are evaluated
 * against the context's VarHash with the Calculate library. Table column counting and collected
 * plugin images live on the context, so the order in which children render matters.
 */
package at.letto.questionservice.service;

import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoSubQuestion;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.CalcPolynom;
import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.math.html.HTMLcalculate;
import at.letto.math.html.HTMLdollar;
import at.letto.math.html.HTMLentity;
import at.letto.math.html.HTMLformel;
import at.letto.math.html.HTMLimage;
import at.letto.math.html.HTMLlink;
import at.letto.math.html.HTMLmain;
import at.letto.math.html.HTMLnode;
import at.letto.math.html.HTMLparent;
import at.letto.math.html.HTMLquestion;
import at.letto.math.html.HTMLtag;
import at.letto.math.html.HTMLtext;
import at.letto.math.html.HTMLvariable;
import at.letto.math.html.HTMLwert;
import at.letto.questionservice.dto.print.SubQuestionPrintDto;
import at.letto.questionservice.service.dto.HtmlRenderContext;
import at.letto.tools.RegExp;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.tex.Tex;

import java.io.File;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class HTMLrenderService {

    /**
     * Written to only when the dispatcher meets a node type it has no overload for.
     */
    final static Logger LOGGER = LoggerFactory.getLogger(HTMLrenderService.class);

    /**
     * Used by the TEX paths for plugin images and for sub-questions that have a print DTO. It is
     * read as it stands, so those paths fail with a NullPointerException while it is null.
     */
    public TexService texService;

    /**
     * Entry point for any node. It calls the private dispatcher, because a reference typed as
     * HTMLnode would not select the typed overloads. renderNodes also uses this String form for
     * each child.
     */
    public String renderHTML(HTMLnode node, HtmlRenderContext rc) {
        StringBuilder sb = new StringBuilder();
        renderHTML(sb,node,rc);
        return sb.toString();
    }

    /**
     * The instanceof tests run in this order, so if one of these node classes extends another, the
     * first listed match decides the overload. Node types not listed produce no output, only a log
     * entry.
     */
    private void renderHTML(StringBuilder sb, HTMLnode n, HtmlRenderContext rc) {
             if (n instanceof HTMLmain)               renderHTML(sb,(HTMLmain) n,rc);
        else if (n instanceof HTMLformel)             renderHTML(sb,(HTMLformel) n,rc);
        else if (n instanceof HTMLtag)                renderHTML(sb,(HTMLtag) n,rc);
        else if (n instanceof HTMLwert)               renderHTML(sb,(HTMLwert) n,rc);
        else if (n instanceof HTMLcalculate)          renderHTML(sb,(HTMLcalculate) n,rc);
        else if (n instanceof HTMLdollar)             renderHTML(sb,(HTMLdollar) n,rc);
        else if (n instanceof HTMLentity)             renderHTML(sb,(HTMLentity) n,rc);
        else if (n instanceof HTMLimage)              renderHTML(sb,(HTMLimage) n,rc);
        else if (n instanceof HTMLlink)               renderHTML(sb,(HTMLlink) n,rc);
        else if (n instanceof HTMLquestion)           renderHTML(sb,(HTMLquestion) n,rc);
        else if (n instanceof HTMLtext)               renderHTML(sb,(HTMLtext) n,rc);
        else if (n instanceof HTMLvariable)           renderHTML(sb,(HTMLvariable) n,rc);
        else LOGGER.error("ungültiger HTML-Knoten "+n.getClass().getName());
    }


    /********************************************************************************************************
     * HTMLmain
     *******************************************************************************************************/

    public void renderHTML(StringBuilder sb, HTMLmain node, HtmlRenderContext rc) {
        // Without a variable table, the physics constants from Calculate are used, so later
        // lookups such as rc.getVars().containsKey always have a VarHash. The substituted context
        // is handed only to this node's children.
        if (rc.getVars()==null) {
            rc=rc.vars(Calculate.getConstants(Calculate.CONST.PHYSIC));
        }
        // Children are rendered in document order into the same builder, so every overload appends
        // at the current end of the output.
        for (HTMLnode n: node.getNodes()) renderHTML(sb, n, rc);
    }

    /**
     * Renders each child in turn. Once any child's output ends with "_", every later HTMLvariable
     * child in FORMEL mode gets an empty VarHash, so it cannot resolve and prints its own name in
     * braces. Example: children "U_" then variable i give "U_{i}", the index name rather than the
     * value of i.
     */
    private void renderNodes(StringBuilder sb, HTMLparent node, HtmlRenderContext rc) {
        boolean underscore = false; // check for _xxx um ungeklammerte Indizies in Variable __i einzufügen
        for (int i=0;i<node.getNodes().size();i++) {
            HTMLnode n = node.getNodes().get(i);
            String ret;
            // The i>0 test is implied by the flag, which can only be set after an earlier child
            // has been appended.
            if (i>0 && underscore && n instanceof HTMLvariable && rc.getHtmlMode()==HTMLMODE.FORMEL)
                 ret = renderHTML( n, rc.vars(new VarHash()));
            else ret = renderHTML( n, rc);
            sb.append(ret);
            // The flag is never reset, so it holds for all remaining children of this parent, not
            // just the next one.
            if (ret.endsWith("_")) underscore = true;
        }
    }

    /**
     * String form of renderNodes, used where the caller must inspect or wrap the children's output
     * before appending it, for example to test it for emptiness.
     */
    private String renderNodes( HTMLparent node, HtmlRenderContext rc) {
        StringBuilder sb = new StringBuilder();
        renderNodes(sb,node,rc);
        return sb.toString();
    }

    /*******************************************************************************************************
     * HTMLformel
     *******************************************************************************************************/
    public void renderHTML(StringBuilder sb, HTMLformel node, HtmlRenderContext rc) {
        // Output for a $...$ formula depends on the mode. Modes not listed here, none being missed
        // in the shown enum cases, would append nothing.
        switch (rc.getHtmlMode()) {
            case CALC:
            case FORMELXML:
            case FORMEL:
            case TEXT:
            case GUI:
                // In these modes the formula keeps its source dollars and the children render in
                // the current mode, so the text can be parsed again later.
                sb.append("$");
                renderNodes(sb, node, rc);
                sb.append("$");
                break;
            case HTML:
                String s = renderNodes(node, rc.htmlMode(HTMLMODE.FORMEL));
                // An empty formula becomes the "&dollar;" entity instead of an empty "$$" pair.
                // Non-empty content is rendered in FORMEL mode between single dollars.
                if (s.trim().length() == 0) sb.append("&dollar;");
                else sb.append("$" + s + "$");
                break;
            // PLAINTEXT drops the dollars and renders the contents as plain text.
            case PLAINTEXT:
                renderNodes(sb, node, rc.htmlMode(HTMLMODE.PLAINTEXT));
                break;
            case XHTMLLIST:
            case XMLLIST:
            case TEXLIST:
                // The listing modes keep their own mode for the contents so that listing escaping
                // still applies, and use the same empty-formula entity as HTML.
                s = renderNodes(node, rc);
                if (s.trim().length() == 0) sb.append("&dollar;");
                else sb.append("$" + s + "$");
                break;
            case XML:
            case XHTML:
                // XML and XHTML render the contents as FORMELXML and wrap them in double dollars.
                // An empty result becomes the "&dollar;" entity.
                s = renderNodes(node,rc.htmlMode(HTMLMODE.FORMELXML));
                if (s.trim().length()==0) sb.append("&dollar;");
                else sb.append("$$"+s+"$$");
                break;
            case TEXN:
            case TEXA:
            case TEXF:
            case TEXD:
            case TEXS:
            case TEXSE:
            case TEXEN:
            case TEXI:
                // The FORMELXML pass only tests whether the formula is empty. Non-empty formulas
                // are rendered a second time in FORMEL for the output, so any child side effects
                // on the context happen twice. An empty formula yields a single dollar passed
                // through Tex.stringToTex.
                s = renderNodes(node,rc.htmlMode(HTMLMODE.FORMELXML));
                if (s.trim().length()==0) sb.append(Tex.stringToTex("$"));
                else sb.append("$"+renderNodes( node, rc.htmlMode(HTMLMODE.FORMEL))+"$");
                break;
        }
    }

    /*******************************************************************************************************
     * HTMLtag
     *******************************************************************************************************/
    public void renderHTML(StringBuilder sb, HTMLtag node, HtmlRenderContext rc) {
        // Decides by tag name: line breaks, page breaks, plugin tags (PIA, PIG, PIT), known HTML
        // tags, and otherwise a transparent pass-through of the children.
        String tag = node.getTag();
        // The newline flag is switched off for a table and back on inside each td. Because the
        // derived context is passed down, a br that sits in a table but outside any cell emits
        // nothing, while a br inside a cell does.
        if (tag.equals("table")) rc = rc.newline(false);
        if (tag.equals("td"))    rc = rc.newline(true);
        // A br is emitted only while the newline flag is set. TEX modes use a blank line, which is
        // a paragraph break in TeX, and text-like modes use a plain newline.
        if (tag.equals("br")) {
            if (rc.isNewline()) {
                switch (rc.getHtmlMode()) {
                    case CALC:
                    case FORMELXML:
                    case FORMEL:
                        sb.append("\n");
                        break;
                    case TEXT:
                        sb.append("\n");
                        break;
                    case GUI:
                        sb.append("<br/>");
                        break;
                    case HTML:
                    case PLAINTEXT:
                    case XML:
                        sb.append("<br/>");
                        break;
                    case XHTMLLIST:
                    case XMLLIST:
                        sb.append("\n");
                        break;
                    case XHTML:
                        sb.append("<br/>");
                        break;
                    case TEXN:
                    case TEXA:
                    case TEXF:
                    case TEXD:
                    case TEXS:
                    case TEXSE:
                    case TEXEN:
                    case TEXI:
                        sb.append("\n\n");
                        break;
                }
            }
        }
        else if (tag.equals("newpage")) {
            // Page breaks become "\newpage" in FORMEL, TEXLIST and the TEX modes and a "[newpage]"
            // marker elsewhere. HTML and PLAINTEXT are not listed, so they emit nothing for this
            // tag.
            switch (rc.getHtmlMode()) {
                case CALC:
                case FORMELXML:
                case TEXT:
                case GUI:
                case XHTMLLIST:
                case XMLLIST:
                case XML:
                case XHTML:
                    sb.append("[newpage]");
                    break;
                case FORMEL:
                case TEXLIST:
                case TEXN:
                case TEXA:
                case TEXF:
                case TEXD:
                case TEXS:
                case TEXSE:
                case TEXEN:
                case TEXI:
                    sb.append("\\newpage\n");
                    break;
            }
        }
        else if (tag.equals("PIA")||tag.equals("PIG")||tag.equals("PIT")) {
            // The tag text is decoded with XMLToString and gets a leading space when it is not
            // empty, so it can be appended right after the tag name, as in "[PIA" + attr + "]".
            String attr = HTMLtool.XMLToString(node.getText());
            if (attr.length()>0) attr=" "+attr;
            attr.replaceAll("&nbsp;"," ").replaceAll("&quot;","\"");
            String PIname="",PIparam="";
            LettoPlugin plugin=null;
            // [PIA <PIname> "<params>" ]
            for (MatchResult mr : RegExp
                    .findMatches("^\\s*([^\\s]+)\\s+\"((?:[^\\\\\"]|\\\\\"|\\\\[^\"])*)\"", attr.trim()))
            {
                // Quoted form: a name, whitespace, then parameters in double quotes that may
                // contain \" escapes, which stay in PIparam. Example: myplug "a=\"1\"" gives
                // PIname myplug and PIparam a=\"1\". A plugin is looked up only when rc.getQc() is
                // present.
                PIname = mr.group(1);
                PIparam = mr.group(2);
                if (rc.getQc() !=null) plugin=rc.getQc().getPlugin(PIname);
            }
            // If the quoted form did not match, or matched a name with no plugin, the text is
            // parsed again as name plus rest. Example: myplug x=1 y=2 gives PIparam "x=1 y=2". In
            // the second case the rest keeps its quotes, so myplug "a" gives PIparam "a" with the
            // quotes.
            if (plugin == null) {
                // [PIA <PIname> <params> ]
                for (MatchResult mr : RegExp
                        .findMatches("^\\s*([^\\s]+)\\s*(.*)", attr))
                {
                    PIname = mr.group(1);
                    PIparam = mr.group(2);
                    if (rc.getQc()!=null)  plugin=rc.getQc().getPlugin(PIname);
                }
            }
            // In text-like modes the plugin tags stay in square-bracket form so the source
            // survives a round trip. PIT is replaced by the plugin's HTML only when a plugin was
            // found, and otherwise by its rendered children.
            switch (rc.getHtmlMode()) {
                case CALC:
                case FORMELXML:
                case FORMEL:
                case TEXT:
                case GUI:
                case HTML:
                case PLAINTEXT:
                case XHTMLLIST:
                case XMLLIST:
                case TEXLIST:
                case XHTML:
                    if (tag.equals("PIA")) { // [PIA xxxx] text [/PIA]
                        sb.append("[PIA" + attr + "]");
                        renderNodes(sb, node, rc);
                        sb.append("[/PIA]");
                    } else if (tag.equals("PIT")) {  // [PIT xxxx] text [/PIT] (wenn null dann der Text)
                        sb.append("[PIT" + attr + "]");
                        if (plugin!=null)  sb.append(plugin.getHTML(PIparam,rc.getQc()));
                        else renderNodes(sb, node, rc);
                        sb.append("[/PIT]");
                    } else if (tag.equals("PIG")) {
                        sb.append("[PIG" + attr + "/]");
                    }
                    break;

                // XML writes angle-bracket plugin tags. For PIG, the plugin's image is embedded
                // inline as a base64 data URI. Without a plugin or an image file, only the empty
                // PIG element remains.
                case XML:
                    if (tag.equals("PIA")) {
                        sb.append("<PIA" + attr + ">");
                        renderNodes(sb, node, rc);
                        sb.append("</PIA>");
                    }
                    if (tag.equals("PIT")) {
                        sb.append("<PIT" + attr + ">");
                        if (plugin!=null)  sb.append(plugin.getHTML(PIparam,rc.getQc()));
                        else renderNodes(sb, node, rc);
                        sb.append("</PIT>");
                    }
                    if (tag.equals("PIG")) {
                        sb.append("<PIG" + attr + ">");
                        if (plugin!=null) {
                            ImageService imageService = rc.getPluginImageService();
                            FileDTO fileDTO=plugin.getImage(PIparam,rc.getQc(),imageService);
                            if (fileDTO!=null) {
                                sb.append("<img src=\"data:image/png+xml;charset=utf-8;base64,");
                                sb.append(imageService.loadImageBase64(fileDTO.getFilename())+"\" ");
                                sb.append(fileDTO.imageAttributes()+">\n");
                            }
                        }
                        sb.append("</PIG>");
                    }
                    break;
                // TEX modes keep only the content: PIA becomes its children, PIG becomes an
                // \includegraphics of the plugin image, and PIT appends nothing.
                case TEXN:
                case TEXA:
                case TEXF:
                case TEXD:
                case TEXS:
                case TEXSE:
                case TEXEN:
                case TEXI:
                    if (tag.equals("PIA")) { // [PIA] text [/PIA]
                        renderNodes(sb, node, rc);
                    }
                    else if (tag.equals("PIG")) {// [PIG<file>params] node text [/PIG]
                        // The image is fetched through the context's plugin ImageService. It is
                        // used only when a local file with a non-empty absolute path exists.
                        if (plugin!=null) {
                            ImageService imageService = rc.getPluginImageService();
                            FileDTO fileDTO = plugin.getImage(PIparam,rc.getQc(),imageService);
                            if (fileDTO!=null) {
                                File f = imageService.getLocalFile(fileDTO.getFilename());
                                if (f!=null) {
                                    String imgFile = f.getAbsolutePath();
                                    if (imgFile!=null && imgFile.length()>0) {
                                        // The same "plugin_" name is passed to texService together
                                        // with the base64 image, recorded in rc.getPluginImages(),
                                        // and referenced under img/ in the TeX output, so these
                                        // three must stay in step.
                                        String filename="plugin_"+fileDTO.getFilename();
                                        String pluginImageString = texService.createPluginImageString(filename, imageService.loadImageBase64(fileDTO.getFilename()));
                                        rc.getPluginImages().add(pluginImageString);

                                        // The stored width is taken as a percentage of the text
                                        // width, and values below 1 count as 100. Example: 50
                                        // gives "[width=0.5\textwidth]", and 0 gives
                                        // "[width=1.0\textwidth]".
                                        int w=(int) fileDTO.getWidth();
                                        if (w<1) w=100;
                                        String width="";
                                        width=w/100.0+"\\textwidth";
                                        if (width.length()>0) width="[width="+width+"]";
                                        sb.append("\\includegraphics"+width+"{img/"+filename+"}");
                                    }
                                }
                            }
                        }
                    }
                    else if (tag.equals("PIT")) { // [PIT] node [/PIT]
                        if (plugin!=null) sb.append("");
                    }
                    break;
            }
        }
        else if (HTMLtag.isKnownTag(tag)) { // EIGENTLICHE HTML TAGS
            // Unlike the plugin tags, the attribute text is used raw, without XMLToString. A
            // leading space is added when it is not empty, so it follows the tag name directly.
            String attr = node.getText();
            if (tag.equals("table")) {
            }
            if (attr.length()>0) attr=" "+attr;
            String subtext="";
            switch(rc.getHtmlMode()) {
                case CALC:
                case FORMELXML:
                case FORMEL:
                    // Children are rendered before the choice is made, so "empty" means the
                    // rendered text is empty, not that the tag has no child nodes.
                    subtext= renderNodes(node, rc);
                    if (subtext.equals("")) sb.append("<"+tag+attr+">");
                    else {
                        sb.append("<"+tag+attr+">");
                        sb.append(subtext+"<"+tag+">");
                    }
                    break;
                case TEXT:
                case GUI:
                    // TEXT and GUI keep a listing in square brackets and other tags as
                    // angle-bracket elements. A tag whose rendered content is empty becomes
                    // self-closing.
                    subtext= renderNodes(node, rc);
                    if (tag.toLowerCase().equals("listing")) {
                        // [<listing attr/>] [<listing attr>subtext</listing>]
                        if (subtext.equals("")) sb.append("["+tag+attr+"/]");
                        else {
                            sb.append("["+tag+attr+"]");
                            sb.append(subtext+"[/"+tag+"]");
                        }
                    } else {
                        // <<tag attr/>> <<tag attr/>>subtext</<tag>>
                        if (subtext.equals("")) sb.append("<"+tag+attr+"/>");
                        else {
                            sb.append("<"+tag+attr+">");
                            sb.append(subtext+"</"+tag+">");
                        }
                    }
                    break;
                case HTML:
                case PLAINTEXT:
                    // A pre that only wraps a listing, either alone or after one text node such as
                    // a newline, renders just the listing, which emits its own pre element. The
                    // leading text node is dropped in that case.
                    if (tag.equals("pre")) {
                        if (node.getNodes().size()==1 && (node.getNodes().get(0) instanceof HTMLtag) && (((HTMLtag) node.getNodes().get(0)).getTag().equals("listing"))) {
                            renderHTML(sb, (HTMLtag) node.getNodes().get(0),rc);
                        }
                        else if (node.getNodes().size()==2 && (node.getNodes().get(1) instanceof HTMLtag) && (((HTMLtag) node.getNodes().get(1)).getTag().equals("listing")) && (node.getNodes().get(0) instanceof HTMLtext)) {
                            renderHTML(sb, (HTMLtag) node.getNodes().get(1),rc);
                        }
                        else {
                            subtext = renderNodes(node, rc);
                            if (subtext.equals("")) sb.append("<" + tag + attr + "/>");
                            else sb.append("<" + tag + attr + ">" + subtext + "</" + tag + ">");
                        }
                    } else {
                        // Listings become a prettyprint pre block whose children render as
                        // XHTMLLIST, so text there is not XML-escaped again.
                        if (tag.toLowerCase().equals("listing")) {
                            sb.append("<pre class=\"prettyprint linenums\">");
                            renderNodes(sb, node, rc.htmlMode(HTMLMODE.XHTMLLIST));
                            sb.append("</pre>");
                        } else {
                            // <<tag attr/>> <<tag attr/>>subtext</<tag>>
                            subtext = renderNodes(node, rc);
                            if (subtext.equals("")) sb.append("<" + tag + attr + "/>");
                            else sb.append("<" + tag + attr + ">" + subtext + "</" + tag + ">");
                        }
                    }
                    break;
                case XHTMLLIST:
                case XMLLIST:
                case TEXLIST:
                    // innerText mit entsprechende Kodierung
                    // <ignoriert tag
                    subtext= renderNodes(node, rc);
                    // Listing modes drop the markup and keep only the children's rendered text.
                    sb.append(subtext);
                    break;
                case XML:
                    // XML keeps every known tag. Only a listing switches its contents to XMLLIST.
                    if (tag.toLowerCase().equals("listing")) {
                        // [<listing attr/>] [<listing attr>subtext</listing>]
                        subtext= renderNodes(node, rc.htmlMode(HTMLMODE.XMLLIST));
                    } else {
                        subtext= renderNodes(node, rc);
                    }
                    if (subtext.equals("")) sb.append("<"+tag+attr+"/>");
                    else {
                        sb.append("<"+tag+attr+">");
                        sb.append(subtext+"</"+tag+">");
                    }
                    break;
                case XHTML:
                    // XHTML writes listings in square brackets and other tags as elements, with
                    // attributes passed through HTMLnode.XMLAttr in both cases.
                    if (tag.toLowerCase().equals("listing")) {
                        // [<listing attr/>] [<listing attr>subtext</listing>]
                        subtext= renderNodes(node, rc.htmlMode(HTMLMODE.XHTMLLIST));
                        if (subtext.equals("")) sb.append("["+tag+ HTMLnode.XMLAttr(attr)+"/]");
                        else {
                            sb.append("["+tag+ HTMLnode.XMLAttr(attr)+"]");
                            sb.append(subtext+"[/"+tag+"]");
                        }
                    } else {
                        // <<tag attr/>> <<tag attr/>>subtext</<tag>>
                        subtext= renderNodes(node, rc);
                        if (subtext.equals("")) sb.append("<"+tag+ HTMLnode.XMLAttr(attr)+"/>");
                        else {
                            sb.append("<"+tag+ HTMLnode.XMLAttr(attr)+">");
                            sb.append(subtext+"</"+tag+">");
                        }
                    }
                    break;
                case TEXN:
                case TEXA:
                case TEXF:
                case TEXD:
                case TEXS:
                case TEXSE:
                case TEXEN:
                case TEXI:
                    // The children are rendered once in the current TEX mode before the tag is
                    // examined. Table cells and rows therefore update the column counter on
                    // rc.getContext() before the enclosing tr or table branch appends.
                    subtext= renderNodes(node,rc);
                    // A link keeps only its text in TEXD and becomes \href in the other TEX modes.
                    // Example: <a href="x.html">Doc</a> gives \href{x.html}{Doc}. With empty text
                    // the URL doubles as the text, and without an href attribute nothing is
                    // appended.
                    if (tag.equals("a")) {
                        // href
                        if (rc.getHtmlMode() == HTMLMODE.TEXD) {
                            // keinen link
                            sb.append(subtext);
                        } else {
                            Pattern P_HREF = Pattern.compile("href=\"([^\"]+)\"",Pattern.DOTALL | Pattern.MULTILINE);
                            Matcher m = P_HREF.matcher(attr);
                            if (m.find()) {
                                MatchResult result = m.toMatchResult();
                                if (subtext.equals("")) sb.append("\\href{" + result.group(1) + "}{" + result.group(1) + "}");
                                else sb.append("\\href{" + result.group(1) + "}{" + subtext + "}");
                            }
                        }
                    }
                    else if (tag.equals("p")) {
                        // Paragraphs are separated by blank lines, which TeX reads as paragraph
                        // breaks.
                        sb.append("\n\n"+subtext+"\n\n");
                    }
                    // Überschriften
                    else if (tag.equals("h1")) {                        sb.append("\n\n{\\bfseries\\huge "+subtext+"}\n\n");                    }
                    else if (tag.equals("h2")) {                        sb.append("\n\n{\\bfseries\\LARGE "+subtext+"}\n\n");                    }
                    else if (tag.equals("h3")) {                        sb.append("\n\n{\\Large "+subtext+"}\n\n");                    }
                    else if (tag.equals("h4")) {                        sb.append("\n\n{\\large "+subtext+"}\n\n");                    }
                    else if (tag.equals("h5")) {                        sb.append("\n\n{\\small "+subtext+"}\n\n");                    }
                    else if (tag.equals("h6")) {                        sb.append("\n\n{\\tiny "+subtext+"}\n\n");                    }
                    else if (tag.equals("address"))    	{  sb.append("\n\n{\\itshape "+subtext+"}\n\n");                    }
                    else if (tag.equals("caption")) {
                        // caption muss im macro gespeichert werden um später die longtable zu erzeugen
                        sb.append("\\def\\caption{yyyyyyy"+subtext+"yyyyyyy}");
                    }
                    else if (tag.equals("table")) {
                        // jetzt haben wir die ganze table
                        // table longtabelle
                        String regex="\\\\def\\\\caption\\{yyyyyyy(.*)yyyyyyy\\}";
                        // A caption child has left a \def\caption{yyyyyyy...yyyyyyy} marker inside
                        // the rendered table body. It is found, removed and printed before the
                        // table. Example: a body starting with the marker holding "Tab 1" emits
                        // "Tab 1" followed by the table. The greedy group runs to the last closing
                        // marker.
                        if (rc.getHtmlMode() == HTMLMODE.TEXD) {
                            Matcher m;
                            if ((m=Pattern.compile(regex).matcher(subtext)).find()) {
                                subtext = subtext.replaceAll(regex,"");
                                sb.append("\n\n"+m.group(1));
                            }
                            sb.append("\n\n\\begin{longtable}{|p{35mm}|p{65mm}|p{35mm}|p{30mm}|}\\hline "+subtext+"\\end{longtable}\n\n");
                        } else {
                            Matcher m;
                            if ((m=Pattern.compile(regex).matcher(subtext)).find()) {
                                subtext = subtext.replaceAll(regex,"");
                                sb.append("\n\n"+m.group(1));
                            }
                            // Outside TEXD, a bordered tabular with a fixed thirty l columns is
                            // used, so the column count does not have to be known. TEXD instead
                            // uses a four-column longtable with fixed widths, which can break
                            // across pages.
                            sb.append("\n\n\\begin{tabular}{|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|l|}\\hline ");
                            sb.append(subtext+"\\end{tabular}\n\n");
                        }
                    }
                    else if (tag.equals("tr")) {
                        // tablerow
                        sb.append(subtext+"\\tabularnewline\\hline ");
                        // The column counter is reset after the whole row has rendered, so the
                        // next row's first cell again gets no leading "&". Example: cells A and B
                        // give "A&B\tabularnewline\hline ". The first row depends on the counter's
                        // starting value in the context.
                        rc.getContext().setSpalte(0);
                    }
                    else if (tag.equals("td")) {
                        // tabledata
                        if (rc.getContext().getSpalte()==0) {
                            // The first cell of a row appends without a separator and sets the
                            // counter. Every later cell is prefixed with "&", the TeX column
                            // separator.
                            sb.append(subtext);
                            rc.getContext().setSpalte(1);
                        } else {
                            sb.append("&"+subtext);
                        }
                    }
                    else if (tag.equals("ul")) {
                        // unordered list
                        sb.append("\\begin{itemize}"+subtext+"\\end{itemize}");
                    }
                    else if (tag.equals("ol")) { // ordered list
                        sb.append("\\begin{enumerate}"+subtext+"\\end{enumerate}");
                    }
                    else if (tag.equals("li")) { // item
                        sb.append("\\item "+subtext);
                    }

                    else if (tag.equals("img")) { // Bild
                        // Only TEXD turns embedded data-URI images into files. Other TEX modes
                        // print the img tag as escaped text, and a src that is not a base64 data
                        // URI produces nothing.
                        if (rc.getHtmlMode() == HTMLMODE.TEXD) {
                            // src=\"data:.*base64\\,\"
                            Pattern P_SRC = Pattern.compile("src=\"data:([^;]*);base64\\,([^\"]*)\".*", Pattern.DOTALL | Pattern.MULTILINE);
                            Matcher m = P_SRC.matcher(attr);
                            if (m.find()) {
                                MatchResult result = m.toMatchResult();
                                String mime = result.group(1);
                                String bild = result.group(2);
                                // The extension defaults to .jpg and is replaced when the MIME
                                // type ends in png or pdf. Example: image/png gives .png.
                                String ext = ".jpg";
                                if (mime.matches(".*png")) ext = ".png";
                                if (mime.matches(".*pdf")) ext = ".pdf";
                                if (mime.matches(".*jpg")) ext = ".jpg";
                                // bild-file in den tmpdir anlegen
                                String imgFile = Tex.saveTmpImg(bild, rc.getContext(), ext);
                                String width = "0.95\\textwidth";
                                // width:
                                // =75%: width: 159px;
                                m = Pattern.compile("width:\\s(\\d+)px", Pattern.DOTALL | Pattern.MULTILINE).matcher(attr);
                                // Later width forms overwrite earlier ones: CSS pixels divided by
                                // 600, then width="n" divided by 1000, then width="n%" divided by
                                // 100, each capped at 0.95. Example: "width: 159px" gives
                                // 0.265\textwidth, and width="50%" gives 0.5\textwidth.
                                if (m.find()) {
                                    MatchResult r = m.toMatchResult();
                                    width = Math.min(Double.parseDouble(r.group(1)) / 600.0, 0.95) + "\\textwidth";
                                }
                                // width="159"
                                m = Pattern.compile("width\\=\"(\\d+)\"", Pattern.DOTALL | Pattern.MULTILINE).matcher(attr);
                                if (m.find()) {
                                    MatchResult r = m.toMatchResult();
                                    width = Math.min(Double.parseDouble(r.group(1)) / 1000.0, 0.95) + "\\textwidth";
                                }
                                m = Pattern.compile("width\\=\"(\\d+)\\%\"", Pattern.DOTALL | Pattern.MULTILINE).matcher(attr);
                                if (m.find()) {
                                    MatchResult r = m.toMatchResult();
                                    width = Math.min(Double.parseDouble(r.group(1)) / 100.0, 0.95) + "\\textwidth";
                                }
                                if (width.length() > 0) {
                                    width = "[width=" + width + "]";
                                }
                                // Backslashes in the saved path become forward slashes, which TeX
                                // accepts in file names on every platform.
                                sb.append("\\includegraphics" + width + "{" + imgFile.replaceAll("\\\\", "\\/") + "}");
                            }
                        }
                        else {
                            // <<tag attr/>> <<tag attr/>>subtext</<tag>>
                            if (subtext.equals("")) sb.append(Tex.stringToTex("<" + tag + attr + "/>", false));
                            else sb.append(Tex.stringToTex("<" + tag + attr + ">" + subtext + "</" + tag + ">", false));
                        }
                    }

                    else if (tag.equals("pre")) {
                        // A pre that only wraps a listing passes the listing's lstlisting output
                        // through unchanged. Any other pre becomes a verbatim block inside a
                        // full-width minipage.
                        if ((node.getNodes().size()==1 && (node.getNodes().get(0) instanceof HTMLtag) && (((HTMLtag) node.getNodes().get(0)).getTag().equals("listing"))) ||
                                node.getNodes().size()==2 && (node.getNodes().get(1) instanceof HTMLtag) && (((HTMLtag) node.getNodes().get(1)).getTag().equals("listing")) && (node.getNodes().get(0) instanceof HTMLtext)) {
                            sb.append(subtext);
                        } else
                            sb.append("\n\n\\begin{minipage}{\\textwidth}\n" +
                                "\\begin{verbatim}\n" + subtext + "\\end{verbatim}\n" +
                                "\\end{minipage}\n\n");
                    }
                    else if (tag.equals("listing")) {
                        // Listing
                        subtext= renderNodes(node, rc.htmlMode(HTMLMODE.TEXLIST));
                        // alles in einen lstlisting umschließen
                        // Attribut lang bzw. language=SPRACHE
                        // Wenn language nicht angegeben wird C gewählt
                        // muss mit allem Anderen rangehen !!   </>...&
                        String lang="C";
                        // The language is taken from lang= or language=, with the value in
                        // straight quotes or &quot;. The group is greedy, so it runs to the last
                        // closing quote in the tag text. Without a match the language stays C.
                        Matcher m = Pattern.compile(".*((lang)|(language))=((\\\")|(&quot;))(?<lang>.+)((\\\")|(&quot;)).*",Pattern.DOTALL | Pattern.MULTILINE).matcher(node.getText());
                        // The language comes from lang= or language=, given in straight quotes or
                        // &quot;, and HTMLtag.getLang maps it. Without a match the lstlisting
                        // language stays C.
                        if (m.find()) lang=HTMLtag.getLang(m.group("lang"),true);
                        if (subtext.length()>0) {
                            // The body is made to start with exactly one newline, by adding one if
                            // missing and then dropping extra leading ones. Example: "\n\n\nint
                            // x;" becomes "\nint x;". An empty listing emits nothing, not even
                            // \lstset.
                            if (subtext.charAt(0)!='\n') subtext = "\n"+subtext;
                            while (subtext.startsWith("\n\n")) subtext = subtext.substring(1);
                            sb.append("\n\\lstset{language="+lang+"}");
                            String ret ="\\begin{lstlisting}"+subtext;
                            // The body must end with a newline so that \end{lstlisting} starts on
                            // its own line.
                            if (!ret.endsWith("\n")) ret = ret+"\n";
                            sb.append(ret);
                            sb.append("\\end{lstlisting}\n");
                        }
                    }
                    else if ( (tag.equals("h1") || tag.equals("h2")) && rc.getHtmlMode()==HTMLMODE.TEXD)
                        sb.append("\\section{"+subtext+"}");
                    else if (tag.equals("h3") && rc.getHtmlMode()==HTMLMODE.TEXD)
                        sb.append("\\subsection{"+subtext+"}");
                    else if (tag.equals("h4") && rc.getHtmlMode()==HTMLMODE.TEXD)
                        sb.append("\\subsubsection{"+subtext+"}");
                    else if ((tag.equals("h5") || tag.equals("h6") || tag.equals("h7")) && rc.getHtmlMode()==HTMLMODE.TEXD)
                        sb.append("{\\bf "+subtext+"}");
                    else
                        sb.append(HTMLtag.htmlTagToTex(tag, node.getText(), subtext));
                    break;
            }
        }
        else {
            // Unknown tags are dropped, but their children are still rendered in the same context.
            renderNodes(sb, node, rc);
        }
    }

    public void renderHTML(StringBuilder sb, HTMLwert node, HtmlRenderContext rc) {
        // The node already holds a computed result and its target unit, so nothing is recalculated
        // here.
        CalcErgebnis e = node.getE();
        ZielEinheit ze = node.getZe();
        switch (rc.getHtmlMode()) {
            case CALC:
                sb.append(e.toString(ze));
                break;
            case FORMELXML:
            case FORMEL:
                sb.append(e.toTex(ze));
                break;
            case TEXT:
            case GUI:
                // TEXT and GUI rebuild the source form. Example: wert 5 with einheit mA gives
                // "{5,mA}", and with an empty einheit "{5}".
                sb.append("{"+node.getWert()+((node.getEinheit().length()>0)?",":"")+node.getEinheit()+"}");
                break;
            case HTML:
            case XML:
            case XHTML:
            case TEXN:
            case TEXA:
            case TEXF:
            case TEXD:
            case TEXS:
            case TEXSE:
            case TEXEN:
            case TEXI:
                // Outside a formula the TeX form needs its own dollars. FORMEL and FORMELXML omit
                // them because they are already inside one.
                sb.append("$"+e.toTex(ze)+"$");
                break;
            case PLAINTEXT:
                // PLAINTEXT uses the plain string form, escaped for XML.
                sb.append(HTMLtool.StringToXML(e.toString(ze)));
                break;
            case XHTMLLIST: case XMLLIST:  case TEXLIST:
                sb.append(e.toString(ze));
                break;
        }
    }

    public void renderHTML(StringBuilder sb, HTMLcalculate node, HtmlRenderContext rc) {
        Object o=null;
        compile:         // isCalculatedOK = Berechnung der Formel und Wert in o
        {
            ZielEinheit ze = new ZielEinheit();
            boolean isCalculatedOK = false;
            // GUI, XML and TEXT skip evaluation entirely, because they only echo the source
            // {=formel} below.
            if (rc.getHtmlMode()!= HTMLMODE.GUI && rc.getHtmlMode()!=HTMLMODE.XML && rc.getHtmlMode()!=HTMLMODE.TEXT) {
                String formel = HTMLtool.XMLToString(node.getFormel());
                // Before parsing, the euro sign becomes Euro and superscript two and three become
                // ^2 and ^3. Example: "x²" becomes "x^2".
                formel = formel.replaceAll("\u20ac","Euro").replaceAll("\u00B2","^2").replaceAll("\u00B3","^3");
                Matcher m;
                // A target unit is split off at the first ";", or failing that at the first ",".
                // Example: "max(a,b);V" gives the expression "max(a,b)" and the unit V. A unit
                // that fails to parse leaves the default ZielEinheit.
                try {
                    // Einheiten abtrennen
                    if ((m = Pattern.compile("^(?<ausdruck>[^;]+);(?<einheit>.*)$",Pattern.DOTALL | Pattern.MULTILINE).matcher(formel)).find()) {
                        ze = new ZielEinheit(m.group("einheit"));
                        formel = m.group("ausdruck");
                    } else if ((m = Pattern.compile("^(?<ausdruck>[^\\,]+)\\,(?<einheit>.*)$",Pattern.DOTALL | Pattern.MULTILINE).matcher(formel)).find()) {
                        ze = new ZielEinheit(m.group("einheit"));
                        formel = m.group("ausdruck");
                    }
                } catch (Exception e) {}
                // The formula's prefix chooses how it is optimised: ":" for none, "opt:" for full,
                // and otherwise symbolic. Any exception in this block marks the calculation as
                // failed, and the modes then echo the source.
                try {

                    // ":" am anfang nicht optimieren
                    if (formel.startsWith(":")) {
                        // keine Optimierung
                        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CALCMODE.VIEW,rc.getQc());
                        // For the ":" form, context variables whose string value equals the
                        // physics constant of the same name are left out. Only user values and
                        // changed constants are substituted. Entries whose check or lookup throws
                        // are skipped one by one.
                        VarHash dsN = new VarHash();
                        // Symboldatensatz wieder freigeben
                        VarHash Cv = Calculate.getConstants(Calculate.CONST.PHYSIC);
                        for (String v : rc.getVars().keySet()) {
                            try {
                                if (Cv.containsKey(v) && Cv.getString(v).equals(rc.getVars().getString(v))) continue;
                                dsN.put(v,rc.getVars().getErgebnis(v));
                            } catch(Exception e) {}
                        }
                        // substring(1) removes the ":" prefix before parsing. This branch goes
                        // through ParserCache.
                        CalcErgebnis wert = ParserCache.getCache().calculate(formel.substring(1),dsN,cp);
                        o = wert.optimize(dsN, cp.setCalcMode(CALCMODE.VIEW));
                    }
                    // opt: am anfang volle Optimierung
                    else if (formel.startsWith("opt:")) {
                        // volle Optimierung
                        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.VIEW,rc.getQc());
                        // substring(4) removes the "opt:" prefix. The full context variables are
                        // used.
                        CalcErgebnis wert = ParserCache.getCache().calculate(formel.substring(4),rc.getVars(),cp);
                        o = wert.optimize(rc.getVars(), cp.setCalcMode(CALCMODE.VIEW));
                    }
                    // normale Optimierung als VIEW
                    else {
                        // check if noopt()
                        // wenn das Statement vorhanden ist im selben Bereich wie die definition, dann
                        // wird es noopt interpretiert
                        boolean noopt=false;
                        // The noopt check runs only when the formula is exactly a variable name.
                        // It needs rc.getQc(), and without it the exception makes the whole
                        // calculation count as failed.
                        if (rc.getVars().containsKey(formel)) {
                            String maxima = rc.getQc().getMaxima();
                            if (maxima==null) maxima="";
                            // The maxima lines are scanned from the last one upward, and a match
                            // sets i to 0 to end the loop. For formula x, both "noopt(x: a+b)" and
                            // "x : noopt(a+b)" match. The formula text is inserted into the regex
                            // as it is.
                            String[] ms=maxima.replaceAll("\\r","").split("\\n");
                            for (int i=ms.length-1;i>=0;i--) {
                                String ml=ms[i];

                                // Conditions for hiding the function my=noop(....)
                                //                           m: = noop(....)
                                Pattern p = Pattern.compile("^((\\s*noopt\\s*\\(\\s*"+formel+"\\s*:.*)|(\\s*"+formel+"\\s*:\\s*noopt\\s*\\(.*))$");
                                if (p.matcher(ml).find()) {i=0;noopt=true;}
                            }
                        }
                        // wenn noopt dann keine Symbolische Optimierung
                        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CALCMODE.VIEW,rc.getQc());
                        // A noopt match turns symbolic optimisation off, and the symbolic mode
                        // then follows rc.getQc().isUseSymbolicMode().
                        if (noopt) cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CALCMODE.VIEW,rc.getQc());
                        cp = cp.setSymbolicMode(rc.getQc().isUseSymbolicMode());
                        cp = cp.setVars(rc.getVars());
                        // Unlike the prefixed forms, this path calls Calculate.calculate directly
                        // and also hands the variables to the CalcParams.
                        CalcErgebnis wert = Calculate.calculate(formel,rc.getVars(),cp);
                        o=wert.optimize(rc.getVars(),cp.setCalcMode(CALCMODE.VIEW));
                        try {
                            // Unless the target unit asks for normal polynomial mode, the result
                            // is wrapped as a CalcPolynom. If that conversion fails, the plain
                            // result is kept.
                            if (ze.getPolynommode()!= ZielEinheit.POLYNOMMODE.pnNORMAL) o=CalcPolynom.newCalcPolynom((CalcErgebnis) o);
                        } catch (Exception e) {}
                    }
                    // Reached only when parsing and optimisation finished without an exception.
                    isCalculatedOK=true;
                } catch (Exception e) {
                    isCalculatedOK=false;
                }
            }
            // The raw node formula, not the decoded and unit-stripped one, is what the fallback
            // echoes print.
            String formel = node.getFormel();
            switch (rc.getHtmlMode()) {
                case CALC:
                    if (isCalculatedOK) sb.append(((CalcErgebnis) o).toString(ze));
                    else sb.append("{=" + formel + "}");
                    break;
                case FORMELXML:
                    if (isCalculatedOK) {
                        try {
                            sb.append(HTMLtool.StringToXML(((CalcErgebnis) o).toTex(ze)));
                        } catch (Exception e) {
                            sb.append("-Error in toTex from {=" + formel + "}-");
                        }
                    }
                    else sb.append("{=" + formel + "}");
                    break;
                case FORMEL:
                    if (isCalculatedOK) {
                        try {
                            sb.append(((CalcErgebnis) o).toTex(ze));
                        } catch (Exception e) {
                            sb.append("-Error in toTex from {=" + formel + "}-");
                        }
                    }
                    else sb.append("{=" + formel + "}");
                    break;
                case TEXT:
                case GUI:
                case XML:
                    sb.append("{=" + formel + "}");
                    break;
                case HTML:
                case XHTML:
                    if (isCalculatedOK) {
                        // String results print unquoted and XML-escaped rather than as TeX. Other
                        // results become $tex$, falling back to the plain string form in brackets
                        // and finally to an error marker with the source.
                        if (o instanceof CalcString) sb.append(HTMLtool.StringToXML(((CalcString) o).toStringUnquoted(ze)));
                        else {
                            try {
                                sb.append("$" + HTMLtool.StringToXML(((CalcErgebnis) o).toTex(ze)) + "$");
                            } catch (Exception e) {
                                try {
                                    sb.append("[toTex Error in:" + HTMLtool.StringToXML(((CalcErgebnis) o).toString(ze)) + "]");
                                } catch (Exception ex) {
                                    sb.append("[Error in toTex from {=+" + HTMLtool.StringToXML(formel) + "}");
                                }
                            }
                        }
                    }
                    else sb.append("{=" + HTMLtool.StringToXML(formel) + "}");
                    break;
                case PLAINTEXT:
                    if (isCalculatedOK) {
                        if (o instanceof CalcString) sb.append(HTMLtool.StringToXML(((CalcString) o).toStringUnquoted(ze)));
                        else {
                            try {
                                sb.append(HTMLtool.StringToXML(((CalcErgebnis) o).toString(ze)));
                            } catch (Exception e) {
                                sb.append("[Error in toString from {=+" + HTMLtool.StringToXML(formel) + "}");
                            }
                        }
                    }
                    else sb.append("{=" + HTMLtool.StringToXML(formel) + "}");
                    break;
                case XHTMLLIST:
                case XMLLIST:
                case TEXLIST:
                    // Listing modes print the result as unquoted text, with no TeX and no dollars.
                    if (isCalculatedOK) sb.append(((CalcErgebnis) o).toStringUnquoted(ze));
                    else sb.append("{=" + formel + "}");
                    break;
                case TEXN:
                case TEXA:
                case TEXF:
                case TEXD:
                case TEXS:
                case TEXSE:
                case TEXEN:
                case TEXI:
                    if (isCalculatedOK) {
                        // In TEX modes a string result is printed unquoted and not escaped, and
                        // other results are wrapped in dollars.
                        if (o instanceof CalcString) sb.append(((CalcErgebnis) o).toStringUnquoted(ze));
                        else {
                            try {
                                sb.append("$" + ((CalcErgebnis) o).toTex(ze) + "$");
                            } catch (Exception e) {
                                sb.append("-Error in toTex from {=" + formel + "}-");
                            }
                        }
                    }
                    else sb.append("{=" + formel + "}");
                    break;
            }
        }
    }

    public void renderHTML(StringBuilder sb, HTMLdollar node, HtmlRenderContext rc) {
        // A literal dollar node prints "$" in every mode.
        sb.append("$");
    }

    public void renderHTML(StringBuilder sb, HTMLentity node, HtmlRenderContext rc) {
        // The entity name is stored without "&" and ";". Text-like modes re-emit it as it is, and
        // FORMEL, TEXLIST and the TEX modes translate it through the HTMLentity.HTML_TEX table.
        String tag = node.getTag();
        switch (rc.getHtmlMode()) {
            case CALC:
            case FORMELXML:
                // In CALC and FORMELXML only "amp" gets a backslash before "&amp;". All other
                // entities are re-emitted unchanged.
                switch (tag) {
                    case "amp":
                        sb.append("\\&amp;");
                        break;
                    default:
                        sb.append("&" + tag + ";");
                }
                break;

            case FORMEL:
                // FORMEL reads column 1 of the matching table row, TEX modes column 2 and TEXLIST
                // column 3. An unknown name appends nothing unless the numeric case below applies.
                for (String[] ent : HTMLentity.HTML_TEX)
                    if (tag.equals(ent[0]))  {
                        sb.append(ent[1]);
                        return;
                    }
                // Numeric entities become the character with that code. Example: "#65" gives "A".
                // "#0" and numbers too large for Integer.parseInt append nothing.
                if (tag.matches("^#[0-9]+$")) {
                    try {
                        int n = Integer.parseInt(tag.substring(1));
                        if (n!=0) sb.append(""+((char) n));
                        return;
                    } catch (Exception e) {}
                }
                break;
            case TEXT:
            case GUI:
            case HTML:
            case PLAINTEXT:
            case XHTMLLIST:
            case XMLLIST:
            case XML:
            case XHTML:
                // In HTML mode only, entity #9658 becomes a TeX black triangle in dollars, and
                // every other entity passes through unchanged.
                if (rc.getHtmlMode()== HTMLMODE.HTML && tag.equals("#9658")) {
                    sb.append("$\\blacktriangleright$");
                    return;
                }
                sb.append("&" + tag + ";");
                break;
            case TEXLIST:
                for (String[] ent : HTMLentity.HTML_TEX)
                    if (tag.equals(ent[0]))  {
                        sb.append(ent[3]);
                        return;
                    }
                break;
            case TEXN:
            case TEXA:
            case TEXF:
            case TEXD:
            case TEXS:
            case TEXSE:
            case TEXEN:
            case TEXI:
                for (String[] ent : HTMLentity.HTML_TEX)
                     if (tag.equals(ent[0]))  {
                        sb.append(ent[2]);
                        return;
                    }
                break;
        }
    }

    public void renderHTML(StringBuilder sb, HTMLimage node, HtmlRenderContext rc) {
        String tag = node.getTag();
        // The tag has the form IMG<nr>. Example: "IMG3" selects index 3 of rc.getLettoFiles(). A
        // tag whose suffix is not a number throws NumberFormatException out of this method.
        int nr = Integer.parseInt(tag.substring(3)); // [IMG<nr>]
        LettoFile f = null;
        // A missing file list or an index past its end leaves f null. The file-based modes below
        // then emit nothing, while the placeholder modes still print the tag.
        if (rc.getLettoFiles() != null && nr < rc.getLettoFiles().size()) {
            f = rc.getLettoFiles().get(nr);
        }
        switch (rc.getHtmlMode()) {
            case CALC:
            case FORMELXML:
            case FORMEL:
                sb.append("[" + tag + "] ");
                break;
            case TEXT:
            case GUI:
            case HTML:
            case PLAINTEXT:
                sb.append("[" + tag + "]");
                break;
            case XHTMLLIST:
            case XHTML:
                if (f != null) sb.append("<img src=\"" + f.getFilename() + "\"" + f.getImgTag() + " />");
                break;
            case XMLLIST:
            case XML:
                // XML output points the src at the @@PLUGINFILE@@/ prefix followed by the file
                // name, with the stored img attributes appended.
                if (f != null) sb.append("<img src=\"@@PLUGINFILE@@/" + f.getFilename() + "\"" + f.getImgTag() + " />");
                break;
            case TEXLIST:
                // In a listing the image cannot sit inside lstlisting, so the listing is closed,
                // the image's TeX is inserted and the listing is reopened.
                sb.append("\\end{lstlisting}\n");
                if (f != null) sb.append(node.fileTex(rc.getHtmlMode(), f) + "\n\n");
                sb.append("\\begin{lstlisting}");
                break;
            case TEXN:
            case TEXA:
            case TEXF:
            case TEXD:
            case TEXS:
            case TEXSE:
            case TEXEN:
            case TEXI:
                if (f != null) sb.append(node.fileTex(rc.getHtmlMode(), f));
                break;
        }
    }

    public void renderHTML(StringBuilder sb, HTMLlink node, HtmlRenderContext rc) {
        String tag = node.getTag();
        String attribs = node.getAttribs();
        int nr = 0;
        try {
            // The number is what remains after removing IMG and LINK from the tag. If parsing
            // fails, nr stays 0, so the link refers to the first file.
            nr = Integer.parseInt(tag.replaceAll("IMG", "").replaceAll("LINK", "").trim());
        } catch (Exception e) {
        }
        LettoFile f = null;
        if (rc.getLettoFiles() != null && nr < rc.getLettoFiles().size()) {
            f = rc.getLettoFiles().get(nr);
        }
        switch (rc.getHtmlMode()) {
            case CALC:
            case FORMELXML:
            case FORMEL:
                sb.append("[" + tag + ((attribs.length() > 0) ? " " : "") + attribs + "] ");
                break;
            case HTML:
            case PLAINTEXT:
                // With a file, HTML and PLAINTEXT emit its web link. Without one there is no
                // break, so control falls through to the bracket placeholder of TEXT and GUI.
                if (f != null) {
                    sb.append(f.getLinkWeb(nr, attribs));
                    break;
                }
            case TEXT:
            case GUI:
                sb.append("[" + tag + ((attribs.length() > 0) ? " " : "") + attribs + "]");
                break;
            case XHTMLLIST:
            case XMLLIST:
            case XML:
            case XHTML:
                sb.append("[" + tag + ((attribs.length() > 0) ? " " : "") + attribs + "]");
                break;
            case TEXLIST:
                // As with images, the listing is closed around the link text and reopened
                // afterwards.
                sb.append("\\end{lstlisting}\n");
                sb.append("\n\nlink(" + tag + ((attribs.length() > 0) ? " " : "") + attribs + ")");
                sb.append("\\begin{lstlisting}");
                break;
            case TEXN:
            case TEXA:
            case TEXF:
            case TEXD:
            case TEXS:
            case TEXSE:
            case TEXEN:
            case TEXI:
                // TEX modes print the link only as a plain link(...) text, not as a hyperlink.
                sb.append("\n\nlink(" + tag + ((attribs.length() > 0) ? " " : "") + attribs + ")");
                break;
        }
    }

    public void renderHTML(StringBuilder sb, HTMLtext node, HtmlRenderContext rc) {
        // Text is passed through or escaped depending on how the target format reads it: decoded
        // for FORMEL, XML-escaped for XML, and TeX-escaped after decoding for the TEX modes.
        String text = node.getText();
        switch (rc.getHtmlMode()) {
            case CALC:
            case FORMELXML:
            case TEXT:
            case GUI:
                sb.append(text);
                break;
            case FORMEL:
                sb.append(HTMLtool.XMLToString(text));
                break;
            case HTML:
            case PLAINTEXT:
                sb.append(text);
                break;
            case XHTMLLIST:
                // XHTMLLIST substitutes variables without escaping. XHTML escapes first and then
                // substitutes, so the inserted values are not escaped again.
                sb.append(HTMLnode.replaceVarsXHTML(text, rc.getVars()));
                break;
            case XMLLIST:
            case XML:
                sb.append(HTMLtool.StringToXML(text));
                break;
            case TEXLIST:
                sb.append(Tex.stringToTex(HTMLtool.XMLToString(text), true));
                break;
            case XHTML:
                String ret = HTMLtool.StringToXML(text);
                ret = HTMLnode.replaceVarsXHTML(ret, rc.getVars());
                sb.append(ret);
                break;
            case TEXN:
            case TEXA:
            case TEXF:
            case TEXD:
            case TEXS:
            case TEXSE:
            case TEXEN:
            case TEXI:
                // The second argument of stringToTex is false here and true for TEXLIST, so
                // listing text and normal text are escaped differently.
                sb.append(Tex.stringToTex(HTMLtool.XMLToString(text), false));
                break;
        }
    }

    public void renderHTML(StringBuilder sb, HTMLquestion node, HtmlRenderContext rc) {
        String tag = node.getTag();
        // The sub-question and its print DTO are found by name matching the tag. The first match
        // in each list wins, and null entries are skipped.
        LettoSubQuestion sq=null;
        SubQuestionPrintDto sqp=null;

        // Zugehörige Subquestion suchen
        if (rc.getQc()!=null && rc.getQc().getLettoSubQuestions()!=null)
            for (LettoSubQuestion cq: rc.getQc().getLettoSubQuestions()) {
                if (cq!=null && cq.getName().equals(tag)) {
                    sq=cq;
                    break;
                }
            }
        // zugehörige SubquestionPrint suchen
        if (rc.getQp()!=null && rc.getQp().getSubQuestions()!=null)
            for (SubQuestionPrintDto sqpDto: rc.getQp().getSubQuestions()) {
                if (sqpDto!=null && sqpDto.getSqInpDTO().getName().equals(tag)) {
                    sqp=sqpDto;
                    break;
                }
            }


        // Only XHTML, XML and TEX modes render the sub-question itself. The other modes keep the
        // [tag] placeholder so the source survives.
        switch (rc.getHtmlMode()) {
            case CALC:
            case FORMELXML:
            case FORMEL:
            case TEXT:
            case GUI:
            case HTML:
            case PLAINTEXT:
                sb.append("["+tag+"]");
                break;
            case XHTMLLIST:
            case XHTML:
                if (sq!=null) sb.append(sq.toXHTML(tag));
                else sb.append("["+tag+"]");
                break;
            case XMLLIST:
            case XML:
                if (sq!=null) sb.append(sq.toClozeXML());
                else sb.append("["+tag+"]");
                break;
            case TEXLIST:
            case TEXN:
            case TEXA:
            case TEXF:
            case TEXD:
            case TEXS:
            case TEXSE:
            case TEXEN:
            case TEXI:
                // TEX modes prefer the print DTO, rendered by texService. Without it, sq.toTex is
                // used. With neither, nothing is appended and the tag vanishes.
                if (sqp!=null) texService.renderSubquestionText(sb,sqp,rc);
                else if (sq!=null) sb.append(sq.toTex(rc.getContext(),rc.getVars()));
                break;
        }
    }

    public void renderHTML(StringBuilder sb, HTMLvariable node, HtmlRenderContext rc) {
        CalcErgebnis v=null;
        ZielEinheit ze=null;
        // GUI mode
        if (rc.getHtmlMode() == HTMLMODE.GUI || rc.getHtmlMode() == HTMLMODE.XML || rc.getHtmlMode() == HTMLMODE.TEXT || rc.getHtmlMode() == HTMLMODE.XML) {
            // These modes echo the raw source name in braces and never evaluate the variable.
            sb.append("{"+node.getVar()+"}");
            return;
        }
        // Berechne variable und die Einheit
        String var=HTMLtool.XMLToString(node.getVar());

        {
            // {<var>;<einheit>}
            String varname;
            String einheit;
            Matcher m;
            // A name of the form var;einheit is split by HTMLvariable.P_VAREINHEIT. Otherwise the
            // whole text is the name and the unit is empty.
            if ((m = HTMLvariable.P_VAREINHEIT.matcher(var)).find()) {
                varname = m.group("var");
                einheit = m.group("einheit");
            } else {
                varname = var;
                einheit = "";
            }
            // check for Einheit string
            try {
                // If the unit does not parse, ze stays null and the variable's own stored
                // ZielEinheit is used below.
                ze = new ZielEinheit(einheit);
            } catch (Exception e) {}
            // Wert der Variablen berechnen
            if (rc.getVars().containsKey(varname)) {
                // Only names present in rc.getVars() get a value. Unknown names keep v null and
                // print their name in braces in the output switch.
                v = rc.getVars().getErgebnis(varname);
                // wenn keine Einheit angegeben dann Zieleinheit mit der Variablen-Zieleinheit vorsetzen
                if (ze == null) {
                    // A variable target unit forced to DIMENSION is switched to EINHEIT for
                    // display.
                    ze = rc.getVars().getZielEinheit(varname);
                    if (ze != null && ze.getForce() == ZielEinheit.FORCEMODE.DIMENSION) ze.setForce(ZielEinheit.FORCEMODE.EINHEIT);
                } else {
                    // check if variable ze noch nicht definiert
                    ZielEinheit zeV = rc.getVars().getZielEinheit(varname);
                    // For a complex variable stored as a CalcSymbol that has name_abs and name_arg
                    // entries, the unit of name_abs is used, because the complex value itself may
                    // have no stored unit.
                    CalcErgebnis cv = rc.getVars().getErgebnis(varname);
                    // falls die Variable komplex ist nicht die komplexe Variable sondern die _abs Variable als Bezug nehmen
                    // um Missverständnisse mit den j bzw. i Variablen zu vermeiden
                    if (zeV == null && cv!=null && cv instanceof CalcSymbol && rc.getVars().containsKey(varname+"_abs") && rc.getVars().containsKey(varname+"_arg"))
                     zeV = rc.getVars().getZielEinheit(varname+"_abs");
                    // A given unit only overrides when it names a unit. Otherwise the variable's
                    // unit and force are copied in, and DIMENSION is turned into EINHEIT.
                    if (ze.getEinheit()==null||ze.getEinheitString().length()==0) {
                        if (zeV != null && zeV.getEinheit() != null) {
                            ze.setEinheit(zeV.getEinheit());
                            ze.setForce(zeV.getForce());
                        }
                        if (ze.getForce() == ZielEinheit.FORCEMODE.DIMENSION) ze.setForce(ZielEinheit.FORCEMODE.EINHEIT);
                    }
                }
                try {
                    // Matrices and vectors only get their variables substituted (OPTMODE.NONE), so
                    // their element layout is kept. Any exception in this block is ignored, and v
                    // keeps its last assigned value.
                    if ( (v instanceof SymbolFunction && ((SymbolFunction) v).getName().equals("matrix")) || v instanceof CalcVector || v instanceof CalcMatrix) {
                        // Bei Matrix und Vektoren keine weitergehende Optimierung sondern nur as Substistution der Variablen
                        v=v.optimize(rc.getVars(), new CalcParams(ZielEinheit.OPTMODE.NONE, CALCMODE.VIEW));
                    } else {
                        // A value counts as complex when every free variable it contains is i, j,
                        // name_abs or name_arg. Example: for Z, a value in Z_abs, j and Z_arg is
                        // complex. A value with no free variables is left as stored.
                        Vector<String> k = v.varsVector();
                        // v ist eine komplexe Zahl wenn:
                        //  v nur die Variablen i, j, <var>_abs und <var>_arg enthält
                        boolean iscomplex = false;
                         if (k.size() > 0) {
                             iscomplex = true;
                             for (int i = 0; i < k.size(); i++) {
                                 String s = k.get(i);
                                 if (!(s.equals("i") || s.equals("j") || s.equals(varname + "_abs") || s.equals(varname + "_arg"))) {
                                     iscomplex = false;
                                 }
                             }
                         }
                        // Complex values are fully optimised. Their print mode is then taken from
                        // the dataset definition unless it is standard, which needs rc.getQc().
                        if (iscomplex) {
                            // Variable is komplexe zahl --> treat as a variable
                            v = v.optimize(rc.getVars(),new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.VIEW));
                            // Prüfen ob im DS print Komplexmode gesetzt ist dann
                            // diesen für die Komplexe Ausgabe verwenden
                            LettoDatasetDefinition md=rc.getQc().getDataset(varname);
                            // The print mode is set on the result of toComplex() of the optimised
                            // value, for both CalcComplex and CalcComplexEinheit.
                            if (md!=null) {
                                ZielEinheit.COMPLEXMODE cm = md.getComplexMode();
                                if (cm!=ZielEinheit.COMPLEXMODE.standard) {
                                    if (v instanceof CalcComplex) ((CalcComplex) v).toComplex().printmode = cm;
                                    if (v instanceof CalcComplexEinheit) ((CalcComplexEinheit) v).toComplex().printmode = cm;
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
            }
            // A missing unit becomes a default ZielEinheit. Numerical values with no print
            // precision then get NORMAL precision with Werte.PRINTPREC digits.
            if (ze==null) ze = new ZielEinheit();
            // ROUNDING für numerische Zahlen einstellen
            if (v instanceof CalcNumerical && ze.getPrintPrec().mode== PrintPrecision.PRECISIONMODE.NONE)  ze.setPrintPrec(new PrintPrecision(PrintPrecision.PRECISIONMODE.NORMAL,Werte.PRINTPREC));
        }
        // CALC reaches this switch but appends nothing for a variable. TEXT, GUI and XML already
        // returned above.
        switch (rc.getHtmlMode()) {
            case CALC:
            case TEXT:
            case GUI:
            case XML:
                break;
            case FORMELXML:
                // In FORMELXML an unresolved variable prints its raw name in braces, while FORMEL
                // prints the decoded name.
                if (v!=null) sb.append(v.toTex(ze));
                else sb.append("{"+node.getVar()+"}");
                break;
            case FORMEL:
                if (v!=null) sb.append(v.toTex(ze));
                else sb.append("{"+var+"}");
                break;
            case HTML:
            case XHTML:
            case TEXN:
            case TEXA:
            case TEXF:
            case TEXD:
            case TEXS:
            case TEXSE:
            case TEXEN:
            case TEXI:
                if (v!=null) {
                    // Outside formula modes a resolved value needs its own dollars, except string
                    // values, which print unquoted as text. Unresolved names print raw in HTML and
                    // XHTML and decoded in the TEX modes.
                    if (v instanceof CalcString) sb.append(((CalcString) v).toStringUnquoted(ze));
                    else sb.append("$" + v.toTex(ze) + "$");
                }
                else {
                    if (rc.getHtmlMode()==HTMLMODE.HTML || rc.getHtmlMode()==HTMLMODE.XHTML) sb.append("{"+node.getVar()+"}");
                    else sb.append("{"+var+"}");
                }
                break;
            case PLAINTEXT:
                if (v!=null) {
                    // PLAINTEXT prints the plain string form, XML-escaped, and string values
                    // unquoted.
                    if (v instanceof CalcString) sb.append(((CalcString) v).toStringUnquoted(ze));
                    else sb.append(HTMLtool.StringToXML(v.toString(ze)));
                }
                else {
                    if (rc.getHtmlMode()==HTMLMODE.HTML || rc.getHtmlMode()==HTMLMODE.XHTML) sb.append("{"+node.getVar()+"}");
                    else sb.append("{"+var+"}");
                }
                break;
            case XHTMLLIST:
            case XMLLIST:
            case TEXLIST:
                if (v!=null) {
                    // Listing modes print the value's plain string form, or the bare decoded name
                    // without braces when it cannot be resolved.
                    sb.append(v.toString(ze));
                }
                else {
                    sb.append(var);
                }
                break;
        }
    }
}
