/*
 * Imports questions and category trees sent to the question service. importQuestion stores a
 * question's images, rewrites their paths and puts the rendered question into
 * QuestionCacheService. importCategory writes a summary tree of names and ids as JSON into the
 * cache folder that CategoryService reads, then reloads that service's list.
 */
package at.letto.questionservice.service;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.data.mapper.ExportQuestionMapper_V1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.globalinterfaces.ImageService;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.importExport.CategoryExportToQuestionService;
import at.letto.question.dto.importExport.QuestionExportToQuestionService;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.service.dto.Category;
import at.letto.questionservice.service.dto.Question;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.mapstruct.factory.Mappers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportService {
    @Autowired
    MicroServiceConfiguration mc;
    @Autowired
    QuestionCacheService questionCacheService;
    @Autowired
    QuestionRenderService questionRenderService;

    @Autowired
    CategoryService categories;

    QuestionMapper qMapperRender = Mappers.getMapper( QuestionMapper.class );
    ExportQuestionMapper_V1 qMapper_v1 = Mappers.getMapper( ExportQuestionMapper_V1.class );

    /**
     * Clears the cached entries of the question first, then saves each text file from the first
     * source available: base64 content, a URL, or a path fetched under the remote school prefix. A
     * non-empty md5 replaces the file path with the image store path, so md5 ab12cd becomes
     * /images/ab/ab12cd.
     */
    public String importQuestion(ExportQuestionV1 q, String ipExteralSchool) {
        questionCacheService.getQuestionCache().clearCache(q.getId(),"",true);
        ImageService img = mc.getImageService();
        q.getLettoTexte().stream().map(t -> t.getFiles()).flatMap(f -> f.stream()).map(f -> f.getFile()).forEach(f -> {
            String md5 = "";
            if (!Cmd.isEmpty(f.getBase64Content())) md5 = img.saveBase64Image(f.getBase64Content(), img.getExtension(f.getFilePath())); else
            if (!Cmd.isEmpty(f.getUrl())) md5 = img.saveURLImage(f.getUrl()); else
            if (!Cmd.isEmpty(f.getFilePath())){
                // FilePath nur, wenn die Datei auf einem anderen Server abgespeichert ist
                String ip = ipExteralSchool + f.getFilePath();
                md5 = img.saveURLImage(ip);
            }
            if (!md5.isEmpty()) f.setFilePath("/images/" + md5.substring(0,2) + "/" + md5);
        });
        // Maps in two steps, from the export DTO to a QuestionDTO and then to the render DTO that
        // is cached.
        QuestionDTO qDto = qMapper_v1.mapDto(q);
        QuestionRenderDTO qRender = qMapperRender.map(qDto,new CycleAvoidingMappingContext());
        questionCacheService.addQuestionToStorage(qRender, null);
        return "";
    }

    /**
     * Unlike the import in CategoryService, this runs synchronously, so the reload is done when it
     * returns; a name that leads outside the cache folder skips the write but still reloads.
     */
    public String importCategory(CategoryExportToQuestionService c) {
        Category cat = map(c);
        String content = JSON.objToJson(cat);
        String path = mc.getCachePath(null) + "/" + c.getName() + ".json";
        if (isInside(mc.getCachePath(null), path)) Cmd.writefile(content, path);
        categories.loadCategories();
        return "";
    }

    private static boolean isInside(String base, String path) {
        try {
            Path b = Paths.get(base).toAbsolutePath().normalize();
            Path p = Paths.get(path).toAbsolutePath().normalize();
            return p.startsWith(b);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Builds the tree recursively and keeps only the name, id and type of each question.
     */
    public Category map(CategoryExportToQuestionService c) {
        return new Category(c.getName(), c.getCategories().stream().map(cat -> map(cat)).collect(Collectors.toList()), c.getQuestions().stream().map(q -> map(q)).collect(Collectors.toList()));
    }

    public Question map(QuestionExportToQuestionService q) {
        return new Question(q.getName(), q.getId(), q.getTyp());
    }
}
