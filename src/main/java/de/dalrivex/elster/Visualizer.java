package de.dalrivex.elster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A static helper that renders ELSTER XML to HTML using XSLT stylesheets loaded as classpath
 * resources.
 */
public class Visualizer {

	private static Log log = LogFactory.getLog(Visualizer.class);

	private Visualizer() {
	}

	/**
	 * Erstellt einen HTML-Vorschau
	 * @param xmlDatei Quelldatei mit XML-Inhalt
	 * @param config Konfiguration für ELSTER
	 * @param htmlDatei Zieldatei für HTML-Vorschau
	 * @throws AbasElsterException
	 */
	public static void visualize(String xmlDatei, ElsterConfig config, String htmlDatei) throws AbasElsterException {
		InputStream styleSheet = null ;
		Writer htmlWriter = null ;
		InputStream xmlInput = null ;
		try {
			log.info("Erstelle ELSTER HTML-Vorschau (Eingabe="+xmlDatei+",Art="+config.getMessageTypeIntern()+",Ausgabe-Datei="+htmlDatei+").");
			String resource = config.getPreviewStylesheet() ;
			log.info("Benutze Stylesheet "+resource+" zur Aufbereitung.");
			// A name without a leading slash is resolved relative to the package de/dalrivex/elster.
			styleSheet = Visualizer.class.getResourceAsStream(resource);
			if (styleSheet==null) {
                                String msg = ElsterUtils.getSaveMessage(33, new Object[]{resource}, "Das Stylesheet {0} zur Vorschau konnte nicht gefunden werden." );
				throw new AbasElsterException(msg);
			}
			StreamSource xslt = new StreamSource(styleSheet);
			htmlWriter = new FileWriter(htmlDatei, StandardCharsets.UTF_8);
			xmlInput = new FileInputStream(xmlDatei);
			visualize(new InputSource(xmlInput),xslt,htmlWriter, new MyURIResolver(resource));
			// The output is flushed before the finally block closes the writer.
			htmlWriter.flush();
		} catch (AbasElsterException e) {
			// This is rethrown as is, so a specific message is not wrapped as an unexpected error.
			throw e ;
		} catch(Exception e) {
			log.error(e.getMessage(),e);
                        String msg = ElsterUtils.getSaveMessage(34, new Object[]{e.getMessage()}, "Unerwarteter Fehler bei der HTML-Erstellung: {0}." );
			throw new AbasElsterException(msg);
		} finally {
			try {
				if (htmlWriter!=null) htmlWriter.close() ;
				if (xmlInput!=null) xmlInput.close() ;
				if (styleSheet!=null) styleSheet.close() ;
			} catch(Exception e) {
				// schlucken
			}
		}

	}

        /**
         * Erstellt einen HTML-Vorschau der Antwort
         * @param xmlDatei Quelldatei mit XML-Inhalt
         * @param config Konfiguration für ELSTER
         * @param htmlDatei Zieldatei für HTML-Vorschau
         * @throws AbasElsterException
         */
        public static void visualizeResponse(String xmlDatei, ElsterConfig config, String htmlDatei) throws AbasElsterException {
                InputStream styleSheet = null ;
                Writer htmlWriter = null ;
                InputStream xmlInput = null ;
                try {
                        log.info("Erstelle ELSTER Antwort-HTML (Eingabe="+xmlDatei+",Ausgabe-Datei="+htmlDatei+").");
                        // Same steps as visualize, except that the stylesheet comes from the
                        // response setting.
                        String resource = config.getResponseStylesheet() ;
                        log.info("Benutze Stylesheet "+resource+" zur Aufbereitung.");
                        styleSheet = Visualizer.class.getResourceAsStream(resource);
                        if (styleSheet==null) {
                                String msg = ElsterUtils.getSaveMessage(33, new Object[]{resource}, "Das Stylesheet {0} zur Vorschau konnte nicht gefunden werden." );
                                throw new AbasElsterException(msg);
                        }
                        StreamSource xslt = new StreamSource(styleSheet);
                        htmlWriter = new FileWriter(htmlDatei, StandardCharsets.UTF_8);
                        xmlInput = new FileInputStream(xmlDatei);
                        visualize(new InputSource(xmlInput),xslt,htmlWriter, new MyURIResolver(resource));
                        htmlWriter.flush();
                } catch (AbasElsterException e) {
                        throw e ;
                } catch(Exception e) {
                        log.error(e.getMessage(),e);
                        String msg = ElsterUtils.getSaveMessage(34, new Object[]{e.getMessage()}, "Unerwarteter Fehler bei der HTML-Erstellung: {0}." );
                        throw new AbasElsterException(msg);
                } finally {
                        try {
                                if (htmlWriter!=null) htmlWriter.close() ;
                                if (xmlInput!=null) xmlInput.close() ;
                                if (styleSheet!=null) styleSheet.close() ;
                        } catch(Exception e) {
                                // schlucken
                        }
                }

        }
	
	private static void visualize(InputSource xml, Source xsl, Writer out, URIResolver uriResolver) throws AbasElsterException {
		try {
			// the factory pattern supports different XSLT processors
			SAXTransformerFactory factory = (SAXTransformerFactory)
					TransformerFactory.newInstance();
			// The resolver must be set before the handler is built so that includes and imports in
			// the stylesheet go through it. The stylesheet source has no system id, so those
			// references arrive with base null.
			factory.setURIResolver(uriResolver);
			TransformerHandler handler = factory.newTransformerHandler(xsl);

			// in order to utilize the sax events to parse the xml instance
			// convert the transformer handler to  SAX ContentHandler
			XMLReader parser = XMLReaderFactory.createXMLReader();
			// keine externen Entities aus der XML-Quelle laden
			try {
				// Each feature has its own try block, so a parser that lacks one still gets the
				// others.
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (SAXException e) {
				// Parser unterstützt das Feature nicht
			}
			try {
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// Parser unterstützt das Feature nicht
			}
			try {
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				// Parser unterstützt das Feature nicht
			}
			// The parser feeds its SAX events straight into the transformation, so no intermediate
			// DOM is built.
			parser.setContentHandler(handler);

			Transformer trans = handler.getTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.METHOD, "html");
			// The result must be set before parsing starts, because the handler writes HTML as it
			// receives SAX events.
			handler.setResult(new StreamResult(out));

			// parse the xml input
			parser.parse(xml);
		} catch(Exception e) {
			log.error(e.getMessage(),e);
                        String msg = ElsterUtils.getSaveMessage(34, new Object[]{e.getMessage()}, "Unerwarteter Fehler bei der HTML-Erstellung: {0}." );
			throw new AbasElsterException(msg);
		}
	}



	/** Uri-Resolver für die Vorschau.
	 * <p>Ohne Base-URI wird die Referenz zuerst als Ressource relativ zum
	 * Verzeichnis des Stylesheets gesucht. Wird dort nichts gefunden, wird
	 * die Referenz als Datei bzw. URL geöffnet.
	 * </p>
	 */
	private static class MyURIResolver implements URIResolver {
		private final String baseStyleSheet ;

		private MyURIResolver(String baseStyleSheet) {
			this.baseStyleSheet = baseStyleSheet ;
		}

		/**
		 * Tries the stylesheet-relative resource first (only when base is null), then a local
		 * file, then a URL.
		 */
		public Source resolve(String href, String base) throws TransformerException {
			StreamSource s = null ;

			// TODO Brauchen wir anderes bei ELSTER?
			if(base==null) {
				String baseDir = "" ;
				// Resources are looked up in the stylesheet's own folder. For example, stylesheet
				// "/de/dalrivex/elster/xsl/preview.xsl" and href "common.xsl" give
				// "/de/dalrivex/elster/xsl/common.xsl". If there is no slash, the href is resolved
				// relative to this class's package.
				int sep = baseStyleSheet.lastIndexOf('/') ;
				if(sep!=-1) {
					baseDir = baseStyleSheet.substring(0,sep+1);
				}
				String rel = baseDir + href ;

				InputStream is = Visualizer.class.getResourceAsStream(rel);
				if(is!=null) {
					s = new StreamSource(is);
				}
				if(s==null) {
					// TODO reine resource location ohne Fehler
					log.error("Referenced resource [href="+href+";base="+base+"] not found. Tried "+rel+".");
				}
			}
			// This is also reached whenever base is set, and then the resource lookup is skipped.
			if(s==null) {
				// nicht resource location -> versuchen wir einen Zugriff
				// dies KANN auch außerhalb des Stylesheet Base Uri sein
				URL url = null ;
				File file = new File(href);
				// A readable file at href takes precedence over base and the URL rules.
				if(file.canRead() && file.isFile()) {
					try {
						url = file.toURL();
					} catch (MalformedURLException e) {
						throw new TransformerException(e.getMessage(), e);
					}
				} else if(base==null) {
					try {
						url = new URL(href);
					} catch (MalformedURLException e) {
						// Standard erst einmal Fallback auf file (tritt auch bei
						// C:\xyz.xml).
						try {
							url = new URL("file:"+href);
						} catch (MalformedURLException e1) {
							throw new TransformerException(e1.getMessage(), e1);
						}
					}
				} else {
					// Hack
					// file:/c:/xyz oder
					// file:c:/xyz oder
					// file:/c:/
					URL baseUrl = null ;
					try {
						baseUrl = new URL(base);
					} catch (MalformedURLException e) {
						throw new TransformerException(e.getMessage(), e);
					}

					String baseProto = baseUrl.getProtocol()+":" ;
					// The protocol prefix is only stripped when href uses the same protocol as
					// base.
					if(href.startsWith(baseProto)) {
						href = href.substring(baseProto.length());
						if("file:".equals(baseProto)) {
							int idx1 = href.indexOf(':') ;
							int idx2 = href.indexOf('/');
							// Hack-Muster: Wenn Doppelpunkt vor / -> da war ein File-Pfad mit Laufwerksnamen enthalten
							if(idx2>=0 && idx1>=0 && idx1<idx2) {
								href = "/"+href ;
							}
						}
					}
					try {
						url = new URL(baseUrl,href);
					} catch (MalformedURLException e) {
						throw new TransformerException(e.getMessage(), e);
					}
				}

				if(url!=null) {
					String urlName = url.toExternalForm() ;
					InputStream is = null ;
					try {
						URLConnection con = url.openConnection();
						con.setAllowUserInteraction(false);
						con.setDoInput(true);
						con.connect();
						is = con.getInputStream();
						// The URL is given as the system id so that references inside this
						// document come back with a non-null base.
						s = new StreamSource(is, urlName);
					} catch (FileNotFoundException e) {
						// TODO Benutzerfreundliche Meldung (nicht die bed. unsinnige log.error-Meldung)
						log.error("Datei nicht gefunden: '"+urlName+"'",e);
					} catch (IOException e) {
						log.error("Fehler beim \u00d6ffnen der URL '"+urlName+"': "+e.getMessage(),e);
					}

				}

			}

			// Null leaves resolution to the XSLT processor's default. Lookup and I/O failures
			// above are only logged, so they end here too.
			return s;
		}
	}


}
