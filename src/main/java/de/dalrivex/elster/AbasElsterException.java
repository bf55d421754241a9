package de.dalrivex.elster;

/**
 * Fehler bei der ELSTER-Verarbeitung; die Meldung ist der Text für den Anwender.
 */
public class AbasElsterException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbasElsterException(String message) {
		super(message);
	}
}
