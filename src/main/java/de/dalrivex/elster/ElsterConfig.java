package de.dalrivex.elster;

/**
 * Konfiguration für ELSTER, die der Aufrufer dem {@link Visualizer} übergibt.
 */
public class ElsterConfig {

	private final String messageTypeIntern ;
	private final String previewStylesheet ;
	private final String responseStylesheet ;

	/**
	 * @param messageTypeIntern interne Datenart, z.B. "UStVA"
	 * @param previewStylesheet Ressource des Stylesheets für die Vorschau; ohne führenden
	 * Schrägstrich relativ zum Paket de/dalrivex/elster, z.B. "vorschau.xsl"
	 * @param responseStylesheet Ressource des Stylesheets für die Antwort, z.B. "antwort.xsl"
	 */
	public ElsterConfig(String messageTypeIntern, String previewStylesheet, String responseStylesheet) {
		this.messageTypeIntern = messageTypeIntern ;
		this.previewStylesheet = previewStylesheet ;
		this.responseStylesheet = responseStylesheet ;
	}

	public String getMessageTypeIntern() {
		return messageTypeIntern ;
	}

	public String getPreviewStylesheet() {
		return previewStylesheet ;
	}

	public String getResponseStylesheet() {
		return responseStylesheet ;
	}
}
