/*
 * Runs UStVaPDF the way a user would, as a separate Java process whose working directory is a
 * fresh temporary client directory holding the H2 database "edp", and then checks the exit code,
 * the captured stdout and stderr, and the rows in tables satz and feld. Each test first calls
 * createMandant to build the database, then calls run, which fills out and err. The tests finally
 * read the results with countRecords or field. These reads open their own connection only after
 * the child process has exited.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Startet UStVaPDF wie ein Anwender in einem eigenen Prozess, mit dem Mandantenverzeichnis als
 * Arbeitsverzeichnis, und liest die Datensätze danach aus dem Mandanten.
 */
class UStVaPDFTest {

    /**
     * JUnit creates a new directory for every test, so each run starts from the sample script. The
     * directory also receives out.txt, err.txt and the log under Messages.
     */
    @TempDir
    Path mandant;

    /**
     * Set only by run; null until the first run of a test.
     */
    private String out;

    private String err;

    /** Legt den Beispielmandanten (stubs/mandant.sql) an und führt danach sql aus. */
    private void createMandant(final String... sql) throws Exception {
        // H2 creates the database on this first connection with user "edp" and password "geheim",
        // so "geheim" becomes the password that later runs must pass with -p. The script path is
        // relative to the test JVM's working directory.
        try (Connection c = open(); Statement statement = c.createStatement()) {
            statement.execute("RUNSCRIPT FROM 'stubs/mandant.sql'");
            // The extra statements run after the sample data is loaded, so tests can deactivate
            // sample records before the program sees them.
            for (final String s : sql) {
                statement.execute(s);
            }
        }
    }

    private Connection open() throws Exception {
        // An embedded connection; every caller closes it with try-with-resources before starting
        // the child, because an open embedded H2 file is locked against other processes.
        return DriverManager.getConnection("jdbc:h2:" + mandant.resolve("edp"), "edp", "geheim");
    }

    private int run(final String... args) throws Exception {
        // The child uses the same java binary and the test JVM's class path, so it finds UStVaPDF
        // and H2 without extra setup.
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "UStVaPDF"));
        command.addAll(List.of(args));
        // Output goes to files rather than pipes, so a child that writes a lot cannot block on a
        // full pipe while waitFor waits for it.
        final Process process = new ProcessBuilder(command).directory(mandant.toFile())
                .redirectOutput(mandant.resolve("out.txt").toFile()).redirectError(mandant.resolve("err.txt").toFile()).start();
        final int exit = process.waitFor();
        out = Files.readString(mandant.resolve("out.txt"));
        err = Files.readString(mandant.resolve("err.txt"));
        return exit;
    }

    private int countRecords() throws Exception {
        // Counts every record in satz, active or not.
        try (Connection c = open(); ResultSet result = c.createStatement().executeQuery("SELECT COUNT(*) FROM satz")) {
            result.next();
            return result.getInt(1);
        }
    }

    /** Feld name in Zeile row des Layouts mit dem Dateinamen layname. */
    private String field(final String layname, final int row, final String name) throws Exception {
        // Self-join: l finds the record whose header row 0 has layname equal to the argument, and
        // f takes the named field from row row of that same record. For example,
        // ("fdf/ustva2011.pdf", 1, "inmaske") reads the table row 1. If no field matches, the
        // method returns null.
        try (Connection c = open(); PreparedStatement statement = c.prepareStatement("SELECT f.wert FROM feld f JOIN feld l"
                + " ON l.satz = f.satz AND l.zeile = 0 AND l.name = 'layname' AND l.wert = ? WHERE f.zeile = ? AND f.name = ?")) {
            statement.setString(1, layname);
            statement.setInt(2, row);
            statement.setString(3, name);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    @Test
    void sampleMandantGetsSixCopiesAndASecondRunSkipsThem() throws Exception {
        createMandant();
        // ohne -m ist der Mandant das Arbeitsverzeichnis
        assertEquals(0, run("-p", "geheim"), err);
        // The sample script holds 3 records, and the run adds 6 copies.
        assertEquals(3 + 6, countRecords());
        assertEquals("UStVa 2011 PDF-Formular", field("fdf/ustva2011.pdf", 0, "name"));
        assertEquals("mask.161", field("fdf/ustva2011.pdf", 1, "inmaske"));
        assertEquals("DFVUSTVA", field("fdf/dfvustva2011.pdf", 0, "infosys"));
        // Hinweis des Servers über den Listener auf stdout und im EDP-Log
        assertTrue(out.contains("gespeichert."), out);
        assertTrue(Files.readString(mandant.resolve("Messages/ustva.edp.log")).contains("gespeichert."));

        assertEquals(0, run("-p", "geheim"), err);
        assertEquals(3 + 6, countRecords());
        // split with limit -1 keeps trailing empty parts, so n occurrences always give n+1 parts,
        // even when out ends with the phrase.
        assertEquals(6, out.split("bereits vorhanden", -1).length - 1, out);
    }

    @Test
    void withoutTemplates2009IsCreatedWithTheChannelAndLaterYearsCopyIt() throws Exception {
        // Sets "aktiv" to 0 on every record of mode 3, so the run finds no active templates of
        // that mode.
        createMandant("UPDATE feld SET wert = '0' WHERE name = 'aktiv' AND satz IN (SELECT id FROM satz WHERE modus = '3')");
        // Passes the client directory explicitly with -m instead of relying on the working
        // directory.
        assertEquals(0, run("-p", "geheim", "-m", mandant.toString()), err);
        assertEquals(2, out.split("Kopieren mit Vorlage gescheitert", -1).length - 1, out);
        assertEquals("1", field("fdf/dfvustva2009.pdf", 0, "kanal"));
        assertEquals("(105)", field("fdf/dfvustva2009.pdf", 0, "laytyp"));
        assertEquals("mask.161", field("fdf/ustva2009.pdf", 1, "inmaske"));
        assertEquals("1", field("fdf/ustva2011.pdf", 0, "kanal"));
        assertEquals("mask.161", field("fdf/ustva2011.pdf", 1, "inmaske"));
        assertEquals("DFV/UStSV 2011 PDF", field("fdf/dfvustva2011.pdf", 0, "name"));
    }

    @Test
    void withoutTemplateAndChannelNothingIsKept() throws Exception {
        // nur die DFV-Vorlage 2008 bleibt aktiv: Datensatz 1 wird kopiert, Datensatz 2 scheitert
        createMandant("UPDATE feld SET wert = '0' WHERE name = 'aktiv' AND wert <> '0'"
                + " AND satz NOT IN (SELECT satz FROM feld WHERE wert = 'fdf/dfvustva2008.pdf')");
        assertEquals(1, run("-p", "geheim"));
        assertTrue(out.contains("angelegt."), out);
        assertTrue(err.contains("\"kanal\": kein Wert") && err.contains("Neuanlage des Datensatzes 2 gescheitert!"), err);
        // The record that the run reported as created is not among the 3, so nothing from the
        // failed run remains.
        assertEquals(3, countRecords());
    }

    @Test
    void wrongPasswordEndsWithExitCode1() throws Exception {
        createMandant();
        // The database was created with "geheim", so the connection with "falsch" is refused.
        assertEquals(1, run("-p", "falsch"));
        assertTrue(err.contains("Fehler beim Verbindungsaufbau."), err);
    }

    @Test
    void badCommandLinePrintsUsage() throws Exception {
        // Four bad argument sets: none at all, -p without a value, -i given with a non-number, and
        // the unknown option -x.
        for (final String[] args : new String[][] { {}, { "-p" }, { "-p", "geheim", "-i", "x" }, { "-p", "geheim", "-x" } }) {
            assertEquals(1, run(args));
            assertTrue(err.startsWith("UStVaPDF -p password"), err);
        }
    }

    @Test
    void remoteSessionThroughTheStandInServer() throws Exception {
        createMandant();
        final int port;
        // Binding to port 0 lets the system pick a free port. The socket is closed again so that
        // H2 can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The H2 TCP server runs in the test JVM. The child reaches the database file through it
        // with -h and -i.
        final Server server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
        try {
            assertEquals(0, run("-p", "geheim", "-m", mandant.toString(), "-h", "localhost", "-i", String.valueOf(port)), err);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running into the
            // next test.
            server.stop();
        }
        assertEquals(3 + 6, countRecords());
    }
}
