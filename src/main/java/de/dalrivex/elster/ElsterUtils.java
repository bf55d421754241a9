package de.dalrivex.elster;

import java.text.MessageFormat;

/**
 * Hilfsfunktionen für ELSTER.
 */
public class ElsterUtils {

	private ElsterUtils() {
	}

	/**
	 * Liefert den Text der Meldung mit der gegebenen Nummer, die Platzhalter {0}, {1}, ...
	 * gefüllt mit args. Wirft nie, da sie in catch-Blöcken gerufen wird.
	 * @param number Meldungsnummer
	 * @param args Werte für die Platzhalter
	 * @param defaultText Meldungstext
	 * @return formatierte Meldung, bei einem Formatfehler defaultText
	 */
	public static String getSaveMessage(int number, Object[] args, String defaultText) {
		try {
			return MessageFormat.format(defaultText, args);
		} catch(Exception e) {
			return defaultText ;
		}
	}
}
