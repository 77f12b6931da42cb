package at.letto.questionservice.service;

import at.letto.questionservice.dto.renderedQuestion.InputAnswer;
import at.letto.questionservice.dto.renderedQuestion.InputSubQuestion;
import at.letto.questionservice.dto.renderedQuestion.MatchingInfo;
import at.letto.tools.VectorTools;
import at.letto.tools.enums.AntwortenMischen;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MatchingService {

	/** loadet einmalig die MatchingInfo
	 *  beim Verändern der Frage müssen die Daten wieder gelöscht werden,
	 *  um neu berechnet zu werden, zB.:
	 *  -> Zeichenkette beim linken Feld geändert
	 *  -> Zuordnung im rechten Feld geändert
	 *  -> Reihenfolge geändert oder von "Mischen" -> "Nicht mischen" umgestellt
	 */
	public static MatchingInfo getMatchingInfos(InputSubQuestion sq) {
		if (sq.getMatchingInfos()==null) {
			sq.setMatchingInfos(loadMatchingInfos(sq));
		}
		return sq.getMatchingInfos();
	}

	/** Löscht die MatchingInfo, um beim nächsten getMatchingInfos() Aufruf diese neu berechnen zu lassen
	 */
	public static void clearMatchingInfos(InputSubQuestion sq) {
		sq.setMatchingInfos(null);
	}

	/** Lädt die Matching Infos aus den übergebenen Daten und liefert ein Info-Object zurück
	 */
	public static MatchingInfo loadMatchingInfos(InputSubQuestion sq) {
		if (sq==null) return new MatchingInfo();
		if (sq.getAnswers()==null) return new MatchingInfo();
		MatchingInfo info = new MatchingInfo();
		info.setLeft(new ArrayList<>());
		info.setOpenLeft(new ArrayList<>());
		info.setRight(new ArrayList<>());
		info.setAnswered(new ArrayList<>());
		ArrayList<InputAnswer> rightAnswered = new ArrayList<>();
		for (InputAnswer a:sq.getAnswers()) {
			if (a.isText()) info.getLeft().add(a);
			if (a.isAnswer()) info.getRight().add(a);
			if (a.isAnswered()) {
				info.getAnswered().add(a);
				for (InputAnswer ax:sq.getAnswers()) {
					if (a.getInput().getInput().equals(ax.getHtml().getShortAnswer())) {
						if (!rightAnswered.contains(ax)) {
							rightAnswered.add(ax);
							break;
						}
					}
				}
			}
			if (!a.isAnswered() && a.getHtml().getHtmlText()!=null && !a.getHtml().getHtmlText().isEmpty()) {
				info.getOpenLeft().add(a);
			}
		}
		checkReihenfolge(sq, info.getLeft().size(), info.getRight().size());
		info.setLeftUnsorted(info.getLeft());
		info.setLeft(sq.getAnswersSorted(info.getLeft(), sq.getReihenfolgeLinks()));
		info.setRight(sq.getAnswersSorted(info.getRight(), sq.getReihenfolgeRechts()));
		// open left ist sortiert
		final ArrayList<InputAnswer> ol = new ArrayList<>(info.getLeft());
		ol.retainAll(info.getOpenLeft());
		info.setOpenLeft(ol);
		// open right: bereits zugeordnete Antworten werden entfernt
		info.setOpenRight(new ArrayList<>(info.getRight()));
		for (InputAnswer x:rightAnswered) info.getOpenRight().remove(x);
		return info;
	}



	public static void reihenfolgeFestlegen(InputSubQuestion inp, final int anzLinks, final int anzRechts) {
		inp.getAngabe().getMode();
		AntwortenMischen shuffleAnswers = inp.getAngabe().getAntwortenMischen();
		if (!inp.getParent().isAntwortMischen()) shuffleAnswers = AntwortenMischen.Nicht_mischen;
		if (shuffleAnswers == null) return;
		switch(shuffleAnswers) {
		case Nicht_mischen :
			inp.setReihenfolgeLinks(VectorTools.getSortedZahlen(anzLinks));
			inp.setReihenfolgeRechts(VectorTools.getSortedZahlen(anzRechts));
			break;
		case Mischen :
			inp.setReihenfolgeLinks(VectorTools.getZufallszahlen(anzLinks));
			inp.setReihenfolgeRechts(VectorTools.getZufallszahlen(anzRechts));
			break;
		case Nur_links_mischen :
			inp.setReihenfolgeLinks(VectorTools.getZufallszahlen(anzLinks));
			inp.setReihenfolgeRechts(VectorTools.getSortedZahlen(anzRechts));
			break;
		case Nur_rechts_mischen :
			inp.setReihenfolgeLinks(VectorTools.getSortedZahlen(anzLinks));
			inp.setReihenfolgeRechts(VectorTools.getZufallszahlen(anzRechts));
			break;
		default:
			break;
		}
	}

	/** Prüft ob die Reihenfolge gesetzt ist und ob diese Korrekt ist,
	 *  setzt diese zurück, wenn diese nicht passt.
	 * @param inp		Daten der aktuellen Frage
	 * @param sizeLeft	Anzahl der Elemente links
	 * @param sizeRight Anzahl der Elemente rechts
	 */
	public static void checkReihenfolge(InputSubQuestion inp, int sizeLeft, int sizeRight) {
		// Reihenfolge noch nicht festgelegt -> neu setzen
		if (inp.getReihenfolgeLinks()==null && inp.getReihenfolgeRechts()==null) {
			reihenfolgeFestlegen(inp, sizeLeft, sizeRight);
		}
		// falsche alte Reihenfolge -> neu setzen
		if (inp.getReihenfolgeLinks() != null && inp.getReihenfolgeLinks().length!=sizeLeft) {
			reihenfolgeFestlegen(inp, sizeLeft, sizeRight);
		}
		if (inp.getReihenfolgeRechts() != null && inp.getReihenfolgeRechts().length!=sizeRight) {
			reihenfolgeFestlegen(inp, sizeLeft, sizeRight);
		}
	}

	public static List<String> mischen(List<String> texte) {
		List<String> gemischt = new Vector<>();
		var index = VectorTools.getZufallszahlen(texte.size());
		for (int x:index) {
			gemischt.add(texte.get(x));
		}
		return gemischt;
	}
}
