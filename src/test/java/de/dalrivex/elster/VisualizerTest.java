/*
 * Renders the XML files under src/test/resources to HTML through Visualizer, using the preview or
 * the response stylesheet, and checks the text of the resulting page. Other tests check that a
 * missing stylesheet, a missing input file or a broken input file ends in AbasElsterException with
 * the user-facing message.
 */
package de.dalrivex.elster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisualizerTest {

	/**
	 * Both stylesheet names are resolved relative to the package de/dalrivex/elster. The tests
	 * that need a failure build their own config.
	 */
	private static final ElsterConfig CONFIG = new ElsterConfig("UStVA", "vorschau.xsl", "antwort.xsl");

	@TempDir
	Path dir;

	@Test
	void visualizeShowsHeaderAndEveryField() throws Exception {
		Path html = dir.resolve("ustva.html");
		Visualizer.visualize("src/test/resources/ustva.xml", CONFIG, html.toString());
		String page = Files.readString(html);
		// Kopfdaten kommen aus dem eingebundenen gemeinsam.xsl
		assertTrue(page.contains("ElsterAnmeldung"), page);
		assertTrue(page.contains("Kz81") && page.contains("1000"), page);
		assertTrue(page.contains("Kz83") && page.contains("190.00"), page);
		// UTF-8 wie im META-Tag angegeben, auch bei anderem Standardzeichensatz
		assertTrue(page.contains("charset=UTF-8") && page.contains("Dvo\u0159"), page);
	}

	@Test
	void visualizeResponseShowsReturnCodesWithTexts() throws Exception {
		Path html = dir.resolve("antwort.html");
		Visualizer.visualizeResponse("src/test/resources/antwort.xml", CONFIG, html.toString());
		String page = Files.readString(html);
		assertTrue(page.contains("ELSTER-Antwort") && page.contains("ElsterAnmeldung"), page);
		// Both the return code and the text that goes with it must appear on the page.
		assertTrue(page.contains("610301202") && page.contains("Die Steuernummer ist falsch."), page);
	}

	@Test
	void missingStylesheetGivesMessage33() {
		ElsterConfig config = new ElsterConfig("UStVA", "fehlt.xsl", "fehlt.xsl");
		AbasElsterException e = assertThrows(AbasElsterException.class,
				() -> Visualizer.visualize("src/test/resources/ustva.xml", config, dir.resolve("a.html").toString()));
		// The whole message is compared, including the stylesheet name filled into the text.
		assertEquals("Das Stylesheet fehlt.xsl zur Vorschau konnte nicht gefunden werden.", e.getMessage());
	}

	@Test
	void malformedOrMissingInputGivesMessage34() throws Exception {
		// The elements are never closed, so parsing fails partway through the input.
		Path xml = Files.writeString(dir.resolve("kaputt.xml"), "<Elster><TransferHeader>");
		AbasElsterException e = assertThrows(AbasElsterException.class,
				() -> Visualizer.visualizeResponse(xml.toString(), CONFIG, dir.resolve("b.html").toString()));
		assertTrue(e.getMessage().startsWith("Unerwarteter Fehler bei der HTML-Erstellung:"), e.getMessage());
		// A second case shows that an input file that does not exist yields the same message
		// prefix.
		e = assertThrows(AbasElsterException.class,
				() -> Visualizer.visualize(dir.resolve("fehlt.xml").toString(), CONFIG, dir.resolve("c.html").toString()));
		assertTrue(e.getMessage().startsWith("Unerwarteter Fehler bei der HTML-Erstellung:"), e.getMessage());
	}
}
