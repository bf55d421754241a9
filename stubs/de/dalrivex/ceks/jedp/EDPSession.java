/*
 * Stand-in: Ersatz für das EDP-Client-Paket des ERP-Herstellers, das nicht zu haben ist
 * (siehe README). Nur die Teile, die UStVaPDF ruft.
 */
package de.dalrivex.ceks.jedp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sitzung auf einem Mandanten. Der Mandant ist ein Verzeichnis mit der H2-Datenbank "edp"
 * (Benutzer "edp", Schema in stubs/mandant.sql); lokal wird sie eingebettet geöffnet, entfernt
 * über H2s TCP-Server, der hier den EDP-Server ersetzt.
 */
public class EDPSession {

    /**
     * Datenbankbenutzer jedes Mandanten; das Kennwort ist das des Mandanten.
     */
    private static final String USER = "edp";

    private final List<EDPMessageListener> listeners = new ArrayList<>();

    private PrintStream log;

    Connection connection;

    EDPSession() {
    }

    /**
     * Schreibt ab jetzt jede Meldung in die Logdatei path (relativ zum Arbeitsverzeichnis).
     */
    public void loggingOn(final String path) {
        final File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try {
            log = new PrintStream(new FileOutputStream(file, true), true, StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void addMessageListener(final EDPMessageListener listener) {
        listeners.add(listener);
    }

    /**
     * Öffnet den Mandanten im Verzeichnis mandant auf dieser Maschine. app wird nicht ausgewertet.
     */
    public void beginSessionLocal(final String mandant, final String password, final String app)
            throws CantBeginSessionException {
        open("jdbc:h2:file:" + new File(mandant, "edp").getAbsolutePath(), password);
    }

    /**
     * Öffnet den Mandanten im Verzeichnis mandant über den Server host:port. app wird nicht
     * ausgewertet.
     */
    public void beginSession(final String host, final int port, final String mandant, final String password,
            final String app) throws CantBeginSessionException {
        open("jdbc:h2:tcp://" + host + ":" + port + "/" + new File(mandant, "edp").getPath(), password);
    }

    private void open(final String url, final String password) throws CantBeginSessionException {
        try {
            // IFEXISTS: ein Mandant, den es nicht gibt, wird nicht angelegt.
            connection = DriverManager.getConnection(url + ";IFEXISTS=TRUE", USER, password);
        } catch (final SQLException e) {
            throw new CantBeginSessionException(e.getMessage());
        }
    }

    /**
     * Was danach gespeichert wird, bleibt nur nach commitTransaction().
     */
    public void startTransaction() throws TransactionException {
        try {
            connection.setAutoCommit(false);
        } catch (final SQLException e) {
            throw new TransactionException(e.getMessage());
        }
    }

    public void commitTransaction() throws TransactionException {
        try {
            connection.commit();
            connection.setAutoCommit(true);
        } catch (final SQLException e) {
            throw new TransactionException(e.getMessage());
        }
    }

    /**
     * Beendet die Sitzung; eine nicht abgeschlossene Transaktion wird verworfen.
     */
    public void endSession() {
        try {
            if (!connection.getAutoCommit()) {
                connection.rollback();
            }
            connection.close();
        } catch (final SQLException e) {
            message(0, e.getMessage());
        }
        if (null != log) {
            log.close();
        }
    }

    public EDPEditor createEditor() {
        return new EDPEditor(this);
    }

    public EDPQuery createQuery() {
        return new EDPQuery(this);
    }

    /**
     * Schreibt eine Meldung ins Log und gibt sie an alle Empfänger.
     */
    void message(final int type, final String text) {
        if (null != log) {
            log.println(new Date() + " " + type + " " + text);
        }
        final EDPMessage m = new EDPMessage(type, text);
        for (final EDPMessageListener listener : listeners) {
            listener.receivedMessage(m);
        }
    }
}
