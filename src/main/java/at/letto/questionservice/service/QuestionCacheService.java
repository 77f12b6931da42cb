/*
 * Stores rendered questions in a file-based question cache and, when pre-rendering is enabled in
 * the configuration, prepares them in the background. addQuestionToStorage writes embedded files
 * through the image service, caches the question per school and queues its id with the scheduler.
 * A timer started after construction periodically calls preRenderQuestions, which loads each
 * queued question from the cache and prepares datasets 0 to 39 through the render service.
 */
package at.letto.questionservice.service;

import at.letto.globalinterfaces.ImageService;
import at.letto.question.dto.QuestionRenderDTO;
import at.letto.questionservice.config.MicroServiceConfiguration;
import at.letto.questionservice.service.cache.QuestionCache;
import at.letto.questionservice.service.cache.QuestionFileCache;
import at.letto.questionservice.service.cache.QuestionScheduler;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lombok.Getter;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class QuestionCacheService {

	// -----------------------------------------------------------------------------
	// Attribute
	// -----------------------------------------------------------------------------

	private final QuestionRenderService questionRenderService;
	private final MicroServiceConfiguration mc;
	@Getter
	private QuestionCache questionCache = null;
	QuestionScheduler questionScheduler = new QuestionScheduler();

	private boolean timerstate = false;

	/**
	 * The render service is injected lazily, so a proxy stands in until its first call; the cache
	 * is built here from the configured question path and the base address.
	 */
	public QuestionCacheService(MicroServiceConfiguration mc, @Lazy QuestionRenderService questionRenderService) {
		this.mc = mc;
		this.questionRenderService = questionRenderService;
		questionCache = new QuestionFileCache(cachePath(), mc.getBaseadress());
	}

	private String cachePath() {
		String cachePath = mc.getPathQuestions();
		// Ensures a trailing slash, so /srv/questions becomes /srv/questions/ while
		// /srv/questions/ stays unchanged.
		if (!cachePath.endsWith("/")) cachePath +="/";
		return cachePath;
	}


	// -----------------------------------------------------------------------------
	// INIT
	// -----------------------------------------------------------------------------

	@PostConstruct
	public void init() {
		if (mc.isPreRender()) {
			// PreRender Task starten
			Timer t = new Timer();
			// The first run starts 5000 ms after startup, and further runs follow every 5000 ms on
			// the timer's own thread.
			long delay = 5000L;
			t.schedule(
					new TimerTask() {
						@Override
						public void run() {
							// Skips a tick while timerstate marks a pre-render pass as running.
							if (timerstate) return;
							preRenderQuestions();
						}
					},
					delay,
					delay
			);
		}
	}

	// -----------------------------------------------------------------------------
	// Cache vorberechnen
	// -----------------------------------------------------------------------------

	public void preRenderQuestions() {
		timerstate = true;
		Map<String, List<Integer>> renderIds = questionScheduler.loadRenderIDs();
		for (String school : renderIds.keySet()) {
			for (Integer id: renderIds.get(school)) {
				// eine Frage, die beim Rechnen scheitert, beendet weder den Timer noch das Vorberechnen der übrigen;
				// ihr Fehler zeigt sich beim Laden, das sie dann neu rechnet
				try {
					QuestionRenderDTO qrender = getQuestionCache().loadQuestionRenderDto(id, school);
					// A null result means the cache had nothing for that id and school, and the
					// question is skipped; otherwise all 40 dataset numbers are prepared with an
					// empty third argument and the school.
					if (qrender!=null) {
						// Von dataSet=0 - 39 vorberechnen
						for (int ds=0; ds<40; ds++) questionRenderService.doPrepareQuestion(qrender, ds, "", school);
					}
				} catch (Exception e) {}
			}
		}
		timerstate = false;
	}

	/**
	 * Scans each subdirectory of the cache path for a question.json file, reads it as UTF-8,
	 * parses it and prepares datasets 0 to 39 with an empty school; a file that fails to read or
	 * parse is skipped.
	 */
	public void preRenderQuestionsOld() {
		File[] directories = new File(mc.getCachePath(null)).listFiles(File::isDirectory);
		if (directories == null) return;
		for (File f : directories) {
			if (f.isDirectory()) {
				Arrays.stream(f.listFiles())
						.filter(candidate -> candidate.getName().equals("question.json"))
						.findFirst()
						.ifPresent(jsonFile -> {
							try {
								String ret = String.join("\n", Files.readAllLines(jsonFile.toPath(), StandardCharsets.UTF_8));
								QuestionRenderDTO qrender = JSON.jsonToObj(ret, QuestionRenderDTO.class);
								if (qrender!=null) {
									// Von dataSet=0 - 39 vorberechnen
									for (int ds=0; ds<40; ds++) questionRenderService.doPrepareQuestion(qrender, ds, "", "");
								}
							} catch (Exception e) {}

						});
			}
		}
	}

	// -----------------------------------------------------------------------------
	// Fragen im Cache speichern
	// -----------------------------------------------------------------------------

	public void addQuestionToStorage(QuestionRenderDTO q, LettoToken token) {
		addQuestionToStorage(q, true, token);
	}

	/**
	 * Each embedded file is saved as md5.extension (for example, abc and png give abc.png), but
	 * only when it has content and the name passes isPlainFileName. Its content is emptied in
	 * every case, so the cached question keeps only the file's metadata.
	 */
	public void addQuestionToStorage(QuestionRenderDTO q, boolean clearHashes, LettoToken token) {
		ImageService imgService = mc.getImageService();
		q.getMoodleTexte().stream().map(t -> t.getFiles()).flatMap(Collection::stream).forEach(f -> {
			String md5 = f.getMd5();
			String filename = md5 + "." + f.getExtension();
			if (!Cmd.isEmpty(f.getInhalt()) && isPlainFileName(filename)) imgService.saveImage(f.getInhalt(), filename);
			f.setInhalt("");
		});

		// Frage im Cache speichern
		String school = token == null ? "" : token.getSchool();
		// Without a token the question is cached under the empty school name; clearHashes is
		// passed on to the cache unchanged.
		questionCache.cacheQuestionRenderDto(q, school, clearHashes);
		if (mc.isPreRender()) {
			questionScheduler.addQuestion(school, q.getId());
		}
	}

	/**
	 * Rejects empty names, names containing a slash, backslash or NUL character, and the names .
	 * and .., so the accepted name has no directory part.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty()
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& !name.equals(".") && !name.equals("..");
	}

}
