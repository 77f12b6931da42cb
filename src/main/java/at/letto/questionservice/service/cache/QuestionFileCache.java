/*
 * Stores question-service cache data as files under cachePath, with one folder per school and
 * below it one folder per question, the id split into three-digit levels. Each question folder can
 * hold question.json, .qi question infos and .var variable hashes named by the MD5 of dataset plus
 * id, .ds datasets and an empty marked.txt flag. Writing a changed question.json drops the derived
 * .qi files and, on request, the .var files and the mark, so those results are recomputed. Readers
 * return null on a missing or unreadable file instead of throwing, while most writers turn IO
 * errors into runtime exceptions.
 */
package at.letto.questionservice.service.cache;

import at.letto.math.VarHash;
import at.letto.math.dto.VarHashDto;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.question.dto.VarhashMode;
import at.letto.questionservice.dto.renderedQuestion.QuestionInfo;
import at.letto.questionservice.service.QuestionCalc;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.LogService;
import at.letto.tools.rest.MsgException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.io.FileUtils;

/**
 * Lombok generates a constructor taking cachePath and baseadress in declaration order.
 */
@AllArgsConstructor
public class QuestionFileCache implements QuestionCache {

    /**
     * Root folder of the cache; getCachePath appends a trailing slash to this field itself the
     * first time it lacks one.
     */
    private String cachePath;
    /**
     * Folder name used in place of an empty school.
     */
    private String baseadress;

    /**
     * Builds the school root with a trailing slash: cachePath "/cache" and school "htl" give
     * "/cache/htl/", and an empty school gives cachePath plus baseadress.
     */
    public String getCachePath(String school) {
        if (!cachePath.endsWith("/")) cachePath += "/";
        school = Cmd.isEmpty(school) ? baseadress : school;
        if (!school.endsWith("/")) {
            school += "/";
        }
        return cachePath + school;
    }

    public String getQuestionFolder(String school, int id) {
        // die Id wird in Dreiergruppen aufgeteilt, jede Gruppe ist eine Ordnerebene
        String splitId = Arrays.stream((""+id).split("(?<=\\G.{3})")).collect(Collectors.joining("/"));
        String ret = getCachePath(school) + splitId;
        // The trailing slash lets callers append file names directly.
        if (!ret.endsWith("/")) ret +="/";
        return ret;

    }

    /**
     * Names a hash file by the MD5 of dataset concatenated with id, plus the mode, e.g.
     * "<md5>_cvars.var", so each dataset and mode of a question gets its own file.
     */
    private String getCachePath(String dataset, int id, String school, VarhashMode mode) {
        String path = getQuestionFolder(school, id);
        return path + ENCRYPT.md5(dataset+id) + "_" + mode + ".var";
    }

    @Override
    public void cacheQuestionRenderDto(QuestionRenderDTO questionRenderDto, String school, boolean clearHashes) {
        String folder = getQuestionFolder( school, questionRenderDto.getId());
        String file = folder + "question.json";
        File path = new File(folder);
        if (!path.exists()) {
            path.mkdir();
        }
        File f = new File(file);
        // The serialized DTO is compared with the stored text, so rewriting an identical DTO
        // changes nothing.
        String qnew = JSON.objToJson(questionRenderDto);

        if (f.exists()) {
            String json = "";
            try {
                // A failed read leaves json empty, which counts as a change.
                json = new String(Files.readAllBytes(Paths.get(f.getAbsolutePath())));
            } catch (IOException e) {
            }
            // Unchanged content returns before any file is touched, so the derived files and
            // marked.txt survive.
            if (json.equals(qnew)) return;
            // question.json hat sich geändert --> dataset-cache zurücksetzen
            File qPath = new File(folder);
            if (qPath.listFiles() != null) {
                // With clearHashes the .var hashes go as well; .ds datasets are never removed
                // here.
                if (clearHashes) {
                    for (final File child : qPath.listFiles()) {
                        if (child.getName().endsWith(".var") || child.getName().endsWith(".qi")) {
                            child.delete();
                        }
                    }
                }
            }
            // .qi infos are dropped on every change, whatever clearHashes says.
            if (qPath.listFiles() != null) {
                for (final File child : qPath.listFiles()) {
                    if (child.getName().endsWith(".qi")) {
                        child.delete();
                    }
                }
            }
        }
        File mark = new File(folder + "marked.txt");
        // Removing the mark makes loadNotMarkedQuestionIds report the question again; this also
        // runs for a question cached for the first time.
        if (mark.exists() && clearHashes) {
            mark.delete();
        }
        Cmd.writefile(qnew, file);
    }

    @Override
    public QuestionRenderDTO loadQuestionRenderDto(int id, String school) {
        String folder = getQuestionFolder(school, id);
        String file = folder + "question.json";
        File f = Paths.get(file).toFile();
        if (f.exists()) {
            try {
                // Lines are rejoined with "\n", so the original line endings are not kept, and any
                // parse error yields null just like a missing file.
                String ret = String.join("\n", Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
                return JSON.jsonToObj(ret, QuestionRenderDTO.class);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void cacheQuestionInfo(QuestionInfo questionInfo, String school) {
        // This is the same key as in the .var file names, so the infos and hashes of one dataset
        // share a name prefix.
        String key = ENCRYPT.md5(questionInfo.getDataset() + questionInfo.getId());
        String qi = JSON.objToJson(questionInfo);

        String folder = getQuestionFolder(school, questionInfo.getId());
        String file = folder + key + ".qi";
        try {
            File f = new File(file);
            // This creates every missing folder level, not only the last one.
            Files.createDirectories(Paths.get(folder));
            if (f.exists()) {
                f.delete();
            }
            Cmd.writefile(qi, file);
            return;
        } catch (IOException e) {
            // An IO failure reaches the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public QuestionInfo loadQuestionInfoFromCache(String dataset, int id, String school) {
        // Every lookup is logged with its id and dataset.
        LogService.logToTmpFile("ID-Question: " + id + " --- ds: " + dataset);
        String key = ENCRYPT.md5(dataset + id);
        String file = getQuestionFolder(school, id) + key + ".qi";
        try {
            String ret = String.join("\n", Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
            QuestionInfo qi = JSON.jsonToObj(ret, QuestionInfo.class);
            // An info without feedback counts as a miss, and a missing htmlDto throws inside the
            // try, so it also yields null.
            if (qi.getHtmlDto().getFeedbackDto() != null) {
                return qi;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public void cacheVarHash(QuestionCalc qc, String dataset, String school) {
        // The id is narrowed to int to match the folder layout. Six files are always written,
        // vars, cvars and mvars each in plain and _txt form, and the maxima pair is added only
        // when maxima variables exist.
        cacheVarHash(dataset, (int) qc.getId(), school, VarhashMode.vars, qc);
        cacheVarHash(dataset, (int) qc.getId(), school, VarhashMode.cvars, qc);
        cacheVarHash(dataset, (int) qc.getId(), school, VarhashMode.mvars, qc);
        if (qc.getVarsMaxima().size() > 0) {
            cacheVarHash(dataset, (int) qc.getId(), school, VarhashMode.maxima, qc);
        }
        cacheVarHash(dataset, (int) qc.getId(), school, VarhashMode.vars_txt, qc);
        cacheVarHash(dataset, (int) qc.getId(), school, VarhashMode.cvars_txt, qc);
        cacheVarHash(dataset, (int) qc.getId(), school, VarhashMode.mvars_txt, qc);
        if (qc.getVarsMaxima().size() > 0) {
            cacheVarHash(dataset, (int) qc.getId(), school, VarhashMode.maxima_txt, qc);
        }
    }

    @Override
    public void cacheMaximaVarHash(QuestionCalc qc, String school) {
        // The file is stored under an empty dataset, so its key is the MD5 of the id digits alone,
        // and a lookup with an empty dataset reads it back.
        String json = JSON.objToJson(qc.getVarsMaxima().toVarHashDto(true));
        String file = getCachePath("", (int) qc.getId(), school, VarhashMode.maxima);
        File cacheFile = new File(file);
        try {
            Files.createDirectories(cacheFile.getParentFile().toPath());
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            Cmd.writefile(json, file);
            return;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cacheDataset(int idQuestion, int dsNr, String dataset, String school) {
        // Datasets are named by number and id without any hash, e.g. dsNr 3 of question 42 is
        // "3_42.ds" in folder "42/".
        String filename = dsNr + "_" + idQuestion + ".ds";
        String path = getQuestionFolder(school, idQuestion);
        String file = path + filename;
        // IOExceptions are ignored here, so a failed write simply leaves no file for loadDataset
        // to find.
        try {
            File f = new File(file);
            Files.createDirectories(Paths.get(path));
            if (f.exists()) {
                Files.delete(f.toPath());
            }
            Cmd.writefile(dataset, file);
        } catch (IOException e) {
        }
    }

    @Override
    public String loadDataset(int idQuestion, int dsNr, String school) {
        String filename = dsNr + "_" + idQuestion + ".ds";
        String path = getQuestionFolder(school, idQuestion);
        String file = path + filename;
        try {
            List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
            // An empty file gives "", while a missing or unreadable one gives null, so callers can
            // tell the two apart; joining the lines drops a trailing newline.
            if (lines.isEmpty()) return "";
            return String.join("\n", lines);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void cacheVarHash(String dataset, int idQuestion, String school, VarhashMode art, QuestionCalc qc) {
        String json = "";
        // The plain modes serialize with toVarHashDto(true) and the _txt modes with false, using
        // the same four hashes of qc; a mode not matched here would leave json as the empty
        // string.
        switch (art) {
            case vars -> json = JSON.objToJson(qc.getVars().toVarHashDto(true));
            case cvars -> json = JSON.objToJson(qc.getCvars().toVarHashDto(true));
            case mvars -> json = JSON.objToJson(qc.getMVars().toVarHashDto(true));
            case maxima -> json = JSON.objToJson(qc.getVarsMaxima().toVarHashDto(true));
            case vars_txt -> json = JSON.objToJson(qc.getVars().toVarHashDto(false));
            case cvars_txt -> json = JSON.objToJson(qc.getCvars().toVarHashDto(false));
            case mvars_txt -> json = JSON.objToJson(qc.getMVars().toVarHashDto(false));
            case maxima_txt -> json = JSON.objToJson(qc.getVarsMaxima().toVarHashDto(false));
        }
        String file = getCachePath(dataset, idQuestion, school, art);
        File cacheFile = new File(file);
        try {
            // If the folders cannot be created, the method throws before the old file is deleted.
            Files.createDirectories(cacheFile.getParentFile().toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The old file is deleted first, so if the write then fails no usable hash remains and
        // later loads return null.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        try {
            // The file is written explicitly as UTF-8, matching the UTF-8 reads in
            // loadVarhashFromCache and loadVarhashDtoFromCache.
            try (FileOutputStream fos = new FileOutputStream(cacheFile);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                 BufferedWriter writer = new BufferedWriter(osw)) {
                writer.append(json);
                writer.close();
            }
            return;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public VarHash loadVarsFromCache(String dataset, int id, String school) {
        return loadVarhashFromCache(dataset, id, school, VarhashMode.vars);
    }

    @Override
    public VarHash loadCVarsFromCache(String dataset, int id, String school) {
        return loadVarhashFromCache(dataset, id, school, VarhashMode.cvars);
    }

    @Override
    public VarHash loadMVarsFromCache(String dataset, int id, String school) {
        return loadVarhashFromCache(dataset, id, school, VarhashMode.mvars);
    }

    @Override
    public VarHash loadVarsMaximaFromCache(String dataset, int id, String school, boolean precalc) {
        return loadVarhashFromCache(dataset, id, school, VarhashMode.maxima);
    }

    /**
     * Shared by the four typed loaders above. Any failure, including a missing file, yields null,
     * so a null result means the hash must be recomputed.
     */
    private VarHash loadVarhashFromCache(String dataset, int id, String school, VarhashMode mode) {
        String file = getCachePath(dataset, id, school, mode);
        try {
            String ret = String.join("\n", Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
            VarHashDto varsDto = JSON.jsonToObj(ret, VarHashDto.class);
            return new VarHash(varsDto);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public VarHashDto loadVarhashDtoFromCache(String dataset, int id, String school, VarhashMode mode) {
        String file = getCachePath(dataset, id, school, mode);
        try {
            String ret = String.join("\n", Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
            return JSON.jsonToObj(ret, VarHashDto.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void clearCache(int idQuestion, String school, boolean removeQuestionDtos) {
        File qPath = new File(getQuestionFolder(school, idQuestion));
        // For a missing folder, or a plain file at that path, the path is deleted if it exists and
        // nothing else happens.
        if (!qPath.isDirectory()) {
            qPath.delete();
            return;
        }
        try {
            if (removeQuestionDtos) {
                // Deletes all files of the folder, including question.json and marked.txt, and the
                // folder once it is empty. The folders of longer ids nested below it stay.
                for (final File child : qPath.listFiles())
                    if (child.isFile()) FileUtils.forceDelete(child);
                qPath.delete();
                return;
            } else {
                // question.json and marked.txt are kept, so the question stays stored and marked
                // while its computed data goes.
                if (qPath.listFiles() != null) {
                    for (final File child : qPath.listFiles())
                        if (child.getName().endsWith(".ds") || child.getName().endsWith(".var") || child.getName().endsWith(".qi")) {
                            child.delete();
                        }
                }
                return;
            }
        } catch (IOException e) {
            // A deletion failure is reported with a message key instead of the IOException.
            throw new MsgException("question.cache.err_clear_cache");
        }
    }

    /**
     * Clears each folder holding question.json and descends below it as well, so nested ids (1234
     * below 123) are cleared too. With removeQuestionDtos the whole question folder goes, nested
     * ids included.
     */
    private void clearCacheIterateFolders(File folder, boolean removeQuestionDtos) {
        if (folder.listFiles() != null && folder.isDirectory()) {
            File questDto = new File(folder.getAbsolutePath() + "/question.json");
            if (questDto.exists()) {
                if (removeQuestionDtos) {
                    try {
                        FileUtils.deleteDirectory(folder);
                    } catch (IOException e) {
                        throw new MsgException("question.cache.err_clear_cache");
                    }
                } else {
                    for (final File child : folder.listFiles())
                        if (child.getName().endsWith(".ds") || child.getName().endsWith(".var") || child.getName().endsWith(".qi")) {
                            child.delete();
                        }
                }
            }
            // After deleteDirectory the folder is gone, so this check stops the descent into
            // subfolders that were already removed.
            if (folder.isDirectory()) {
                for (File f : folder.listFiles()) {
                    if (f.isDirectory()) {
                        clearCacheIterateFolders(f, removeQuestionDtos);
                    }
                }
            }
        }
    }

    @Override
    public void clearCache(String school, boolean removeQuestionDtos) {
        // The recursive clear starts at the school root, so it reaches every question folder of
        // that school.
        File mainFolder = new File(getCachePath(school));
        clearCacheIterateFolders(mainFolder, removeQuestionDtos);
    }

    @Override
    public void markQuestionCalculated(String school, int id) {
        // The mark is an empty file, and an existing one is left untouched.
        File f = new File(getQuestionFolder(school, id) + "marked.txt");
        if (!f.exists()) {
            Cmd.writefile("", f.getAbsolutePath());
        }
    }

    /**
     * Collects ids of folders that have question.json but no marked.txt. The id is rebuilt from
     * the folder path relative to getCachePath(school), with slashes and backslashes removed.
     * Paths that do not parse as an int are skipped. The descent goes on below a question folder,
     * so nested ids (1234 below 123) are listed too.
     */
    private List<Integer> loadNotCalculatedIDs(File folder, String school) {
        List<Integer> ret = new Vector<>();
        if (folder.listFiles() != null && folder.isDirectory()) {
            File questDto = new File(folder.getAbsolutePath() + "/question.json");
            if (questDto.exists()) {
                File mark = new File(folder.getAbsolutePath() + "/marked.txt");
                if (!mark.exists()) {
                    try {
                        // Example: school root "/cache/htl" and folder "/cache/htl/123/4" leave
                        // "/123/4", which parses as 1234.
                        int id = Integer.parseInt(folder.getAbsolutePath().replace(new File(getCachePath(school)).getAbsolutePath(),"").replaceAll("[\\\\/]",""));
                        ret.add(id);
                    } catch (Exception e) {
                    }
                }
            }
            for (File f : folder.listFiles()) {
                if (f.isDirectory()) {
                    ret.addAll(loadNotCalculatedIDs(f, school));
                }
            }
        }
        return ret;
    }

    @Override
    public List<Integer> loadNotMarkedQuestionIds(String school) {
        // The walk starts at the school root, so ids of every nesting depth are collected.
        File mainFolder = new File(getCachePath(school));
        return loadNotCalculatedIDs(mainFolder, school);
    }
}
