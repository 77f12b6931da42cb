/*
 * Keeps the tree of question categories that the cache folder stores as one JSON file per main
 * category, and imports new trees into it. Uploads arrive as base64, plain text, a File, a path
 * below the storage folder or a multipart file. Each becomes JSON text and goes to
 * importCategories, which runs on its own thread. That thread maps the JSON to a Category, caches
 * each importable question, writes the file, optionally posts a backlink and reloads the list that
 * searchFromPath walks.
 */
package at.letto.questionservice.service;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.data.mapper.ExportQuestionMapper_V1;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.api.ImportRequestDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.transfer.CategoryTransferDto;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.service.dto.Category;
import at.letto.questionservice.service.dto.Question;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.enums.IconType;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import org.mapstruct.factory.Mappers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Service
public class CategoryService {

    private CategoryTransferDto root;

    @Autowired
    MicroServiceConfiguration mc;
    @Autowired
    QuestionCacheService questionCacheService;
    @Autowired
    QuestionRenderService questionRenderService;
    /**
     * Hosts allowed to receive the import backlink; the host part of the backlink URI must appear
     * in this list exactly.
     */
    @Value("${letto.question.backlinkHosts}")
    List<String> backlinkHosts;

    @PostConstruct
    public void init() {

    }

    /**
     * Cached main categories; null means not yet loaded or cleared by delMainCat, and volatile so
     * a reload on the import thread is seen by request threads.
     */
    private volatile List<Category> categories = null;

    /**
     * Loads lazily on first use; two threads arriving together may both load, and the last one to
     * finish sets the field.
     */
    public List<Category> getCategories() {
        if (categories==null) loadCategories();
        return categories;
    }

    /**
     * Rebuilds the list from every regular file in the cache folder, in file name order, and
     * creates the folder if it is missing. Each file's lines are joined without separators before
     * parsing, and files that parse to null are skipped. The field is replaced only once the new
     * list is complete.
     */
    public List<Category> loadCategories() {
        List<Category> main = new Vector<>();
        File folder = Paths.get(mc.getCachePath(null)).toFile();
        if (!folder.exists()) folder.mkdirs();
        if (folder.listFiles()!=null) {
            Arrays.stream(folder.listFiles()).sorted(Comparator.comparing(File::getName)).forEach(file -> {
                if (file.isFile()) {
                    String cat = Cmd.readfile(file).stream().collect(Collectors.joining());
                    Category c = JSON.jsonToObj(cat, Category.class);
                    if (c != null) main.add(c);
                }
            });
        }
        categories = main;
        return main;
    }

    /**
     * Resolves a path such as A/B/q1 by matching each segment against the current category level
     * and descending into the match. The first segment with no matching category is looked up as a
     * question of the category reached so far. If that question is found, the model gets both the
     * category and the question; otherwise it gets null for both. If the first segment already
     * fails, both are null, and an empty path leaves the model untouched.
     */
    public void searchFromPath(String path, Model model) {
        List<Category> cat = getCategories();
        Category res = null;
        Question q = null;
        if (!Cmd.isEmpty(path)) {
            for (String c : path.split("/")) {
                Optional<Category> f = cat.stream().filter(categ -> categ.getName().equals(c)).findFirst();
                if (f.isEmpty() && res==null) break;
                if (f.isPresent() || res==null) {
                    res = f.get();
                    cat = res.getCategories();
                } else {
                    Optional<Question> question = res.getQuestions().stream().filter(qu -> qu.getName().equals(c)).findFirst();
                    if (question.isPresent()) {
                        q = question.get();
                    } else {
                        q = null;
                        res = null;
                    }
                    break;
                }
            }
            model.addAttribute("category", res);
            model.addAttribute("q", q);
        }
    }

    public void uploadFile(ImportRequestDto imp) {
        uploadFile(imp.getImportDto().getFile(), imp);
    }

    /**
     * Uses the first non-empty source in this order: base64 content decoded as UTF-8, plain
     * content, a File object, then a path relative to the storage folder. A path that normalizes
     * outside the storage folder is ignored, and nothing is imported.
     */
    public void uploadFile(FileTransferDto file, ImportRequestDto imp) {
        final String STORAGE_PATH = "/opt/letto/docker/storage";
        String cat = "";
        File f = null;
        if (!Cmd.isEmpty(file.getBase64Content())) {
            byte[] b = Base64.getDecoder().decode(file.getBase64Content());
            cat = new String(b, StandardCharsets.UTF_8);
        } else if (!Cmd.isEmpty(file.getContent())) {
            cat = file.getContent();
        } else if (file.getFile()!=null) {
            f = file.getFile();
        } else if (!Cmd.isEmpty(file.getFilePath())) {
            String filePath = STORAGE_PATH + "/" + file.getFilePath();
            if (isInside(STORAGE_PATH, filePath)) f = new File(filePath);
        }
        // A file source is read with its lines joined by newlines, and a read failure is rethrown
        // unchecked; with neither a readable file nor text, nothing happens.
        if (f!=null && f.exists()) {
            try {
                cat = Files.readAllLines(f.toPath()).stream().collect(Collectors.joining("\n"));
                importCategories(cat, imp);
            } catch (IOException e) {throw new RuntimeException(e);}
        } else if (!Cmd.isEmpty(cat)) {
            importCategories(cat, imp);
        }
    }

    /**
     * Returns a redirect to the root with a flash message when the upload is empty, and an empty
     * string otherwise. The import gets no request, so no backlink is sent, and read errors are
     * only printed.
     */
    public String uploadFile(MultipartFile file, RedirectAttributes attributes) {

        // check if file is empty
        if (file.isEmpty()) {
            attributes.addFlashAttribute("message", "Please select a file to upload.");
            return "redirect:/";
        }

        // read the file and import the categories
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb  = new StringBuilder();
            reader.lines().forEach(l -> {
                sb.append(l);
                sb.append("\n");
            });
            importCategories(sb.toString(), null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return "";
    }

    private void importCategories(String cat, ImportRequestDto imp) {



        // Tries the export format first and falls back to the transfer format when parsing or
        // mapping throws; if both fail or give null, the task ends without writing anything.
        Runnable impCat = () -> {
            Category main = null;
            try {
                ExportCategoryV1 exportCat = JSON.jsonToObj(cat, ExportCategoryV1.class);
                main = map(exportCat);
            } catch (Exception e) {
                try {
                    CategoryTransferDto root = JSON.jsonToObj(cat, CategoryTransferDto.class);
                    main = map(root);
                } catch (Exception e1) {
                }
            }
            if (main == null) return; // weder Export- noch Transferformat
            String content = JSON.objToJson(main);
            // The file is named after the main category, so importing a category with an existing
            // name overwrites its file, and a name that leads outside the cache folder is not
            // written.
            String path = mc.getCachePath(null) + "/" + main.getName() + ".json";
            if (isInside(mc.getCachePath(null), path)) Cmd.writefile(content, path);

            // zurückmelden, falls callback gefordert ist
            if (imp!=null && imp.getParams()!=null) {
                HashMap<String,String> params = imp.getParams();
                if (params.containsKey("backlink")) {
                    String backlink = params.get("backlink");
                    if (!Cmd.isEmpty(backlink)) {
                        RestTemplate restTemplate = new RestTemplate();
                        // The transfer ID is posted as the body, but only when the backlink's host
                        // is listed in backlinkHosts, and any failure is caught inside the thread.
                        HttpEntity<String> request = new HttpEntity<>(imp.getTransferID());
                        String response = null;
                        try {
                            // Rückmeldung nur an eingestellte Hosts (letto.question.backlinkHosts)
                            if (backlinkHosts.contains(new URI(backlink).getHost()))
                                response = restTemplate.postForObject(backlink, request, String.class);
                        } catch (Exception ex) {
                            String s = "Backlink " +backlink+ " not reachable!";
                        }
                    }
                }
            }

            // Reloads after writing so that getCategories sees the new tree; the callers of
            // importCategories have usually returned by then.
            loadCategories();
        };
        new Thread(impCat).start();
    }

    /**
     * Converts a transfer tree recursively. Each question JSON is parsed to a QuestionDTO, and
     * questions whose comment icon is WARNING or BLOCKED are dropped. The rest are cached as
     * render DTOs, while the category keeps only name, id and type. Subcategories are mapped the
     * same way and appended in order.
     */
    public Category map(CategoryTransferDto c) {
        Category cat = new Category();
        cat.setName(c.getName());
        // Fragen einlesen und hinzufügen
        c.getJsonQuestions().forEach(json -> {
            QuestionDTO q = JSON.jsonToObj(json, QuestionDTO.class);
            // Fragen mit Warnung oder Sperre werden nicht importiert
            boolean imp = true;
            if (q.getQuestionComment()!=null && q.getQuestionComment().getIcon()!=null) {
                IconType icon =q.getQuestionComment().getIcon();
                if (icon.equals(IconType.WARNING) || icon.equals(IconType.BLOCKED)) imp = false;
            }
            if (imp) {
                QuestionRenderDTO qrender = QuestionMapper.service.map(q, new CycleAvoidingMappingContext());
                Question qu = new Question(q.getName(), q.getId(), q.getQuestionType());
                cat.getQuestions().add(qu);
                questionCacheService.addQuestionToStorage(qrender, null);
            }
        });
        // Kategorien einlesen und einfügen
        c.getCategories().forEach(ca -> {cat.getCategories().add(map(ca));});
        return cat;
    }

    /**
     * Does the same conversion for the export format, except that questions already arrive as
     * objects and every file URL in their texts is saved through the image service before the
     * question is cached.
     */
    public Category map(ExportCategoryV1 c) {
        Category cat = new Category();
        cat.setName(c.getName());
        // Fragen einlesen und hinzufügen
        c.getQuestions().forEach(qExp -> {
            QuestionDTO q = map_to_questionDto(qExp);
            // Fragen mit Warnung oder Sperre werden nicht importiert
            boolean imp = true;
            if (q.getQuestionComment()!=null && q.getQuestionComment().getIcon()!=null) {
                IconType icon =q.getQuestionComment().getIcon();
                if (icon.equals(IconType.WARNING) || icon.equals(IconType.BLOCKED)) imp = false;
            }
            if (imp) {
                qExp.getLettoTexte().stream().map(t -> t.getFiles()).flatMap(f -> f.stream()).map(f -> f.getFile().getUrl()).forEach(url -> mc.getImageService().saveURLImage(url));
                QuestionRenderDTO qrender = QuestionMapper.service.map(q, new CycleAvoidingMappingContext());
                Question qu = new Question(q.getName(), q.getId(), q.getQuestionType());
                cat.getQuestions().add(qu);
                questionCacheService.addQuestionToStorage(qrender, null);
            }
        });
        // Kategorien einlesen und einfügen
        c.getCategories().forEach(ca -> {cat.getCategories().add(map(ca));});
        return cat;
    }

    ExportQuestionMapper_V1 qMapper_v1 = Mappers.getMapper( ExportQuestionMapper_V1.class );

    /**
     * Returns null after printing the stack trace when mapping throws.
     */
    public QuestionDTO map_to_questionDto(ExportQuestionV1 q) {
        try {
            qMapper_v1.mapDto(q);
            return qMapper_v1.mapDto(q);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A deleted file clears the cached list so that the next getCategories reloads from disk;
     * paths outside the cache folder and any error are ignored.
     */
    public void delMainCat(String name) {
        String path = mc.getCachePath(null) + name + ".json";
        try {
            if (!isInside(mc.getCachePath(null), path)) return;
            Files.deleteIfExists(Paths.get(path));
            categories = null;
        } catch (Exception e) {
        }
    }

    /**
     * Both paths are made absolute and normalized before Path.startsWith, which compares whole
     * name elements. With base /cache, /cache/a.json is inside, while /cache/../etc/a.json becomes
     * /etc/a.json and /cache2/a.json does not match. Paths that cannot be parsed count as outside.
     */
    private static boolean isInside(String base, String path) {
        try {
            Path b = Paths.get(base).toAbsolutePath().normalize();
            Path p = Paths.get(path).toAbsolutePath().normalize();
            return p.startsWith(b);
        } catch (InvalidPathException e) {
            return false;
        }
    }

}
