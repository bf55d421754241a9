/*
 * Command-line tool that connects to an EDP server, opens one transaction and makes sure that
 * active layout records exist in table 88 for the 2009, 2010 and 2011 VAT PDF forms, two per year.
 * main reads the options and hands over to update(), which connects, starts the transaction and
 * runs the three yearly updates in order, stopping at the first one that returns nonzero. The
 * transaction is committed only when all three return 0, and the session is ended on every path.
 * Each yearly update first copies the newest existing earlier-year layout; if no template is
 * found, it creates the record from scratch with the FDFGEN output channel. The process exit code
 * is 0 on success and 1 on any failure.
 */
import de.dalrivex.ceks.jedp.CantBeginEditException;
import de.dalrivex.ceks.jedp.CantBeginSessionException;
import de.dalrivex.ceks.jedp.EDPEditor;
import de.dalrivex.ceks.jedp.EDPFactory;
import de.dalrivex.ceks.jedp.EDPMessage;
import de.dalrivex.ceks.jedp.EDPMessageListener;
import de.dalrivex.ceks.jedp.EDPQuery;
import de.dalrivex.ceks.jedp.EDPSession;
import de.dalrivex.ceks.jedp.InvalidQueryException;
import de.dalrivex.ceks.jedp.TransactionException;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registered as message listener in connect(), so server messages arrive in receivedMessage for
 * the whole session.
 */
public class UStVaPDF implements EDPMessageListener {

    /**
     * Pfad der Fehlerlog-Datei(en) des EDP-Verbindungspakets.
     */
    private static final String JEDP_LOG = "Messages/ustva.edp.log";

    /**
     * Applikationsname für den Verbindungsaufbau.
     */
    private static final String EDP_APP = "USTVA";

    /**
     * Zeitstempelformat für die Loggingausgabe.
     */
    private static final SimpleDateFormat LOG_TIMESTAMP = new SimpleDateFormat("[ yyyy/MM/dd HH:mm:ss ]");

    /**
     * Hostname des abas-EDP-Servers.
     */
    private String host;

    /**
     * Portnummer des abas-EDP-Servers.
     */
    private int port;

    /**
     * Mandantenname.
     */
    private String mandant;

    /**
     * Kennwort des abas-Mandanten.
     */
    private String password;

    public static void main(final String[] args) throws Exception {

        // create object
        final UStVaPDF instance = new UStVaPDF();

        // evaluate command line
        try {
            // Each recognised option consumes the following argument through ++i, so "-m" as the
            // last argument makes args[++i] throw ArrayIndexOutOfBoundsException, which the catch
            // below turns into usage and exit code 1.
            for (int i = 0; i < args.length; ++i) {
                if ("-m".equals(args[i])) {
                    instance.mandant = args[++i];
                } else if ("-p".equals(args[i])) {
                    instance.password = args[++i];
                } else if ("-h".equals(args[i])) {
                    instance.host = args[++i];
                } else if ("-i".equals(args[i])) {
                    // A non-numeric port throws NumberFormatException, handled by the same catch.
                    instance.port = Integer.parseInt(args[++i]);
                } else {
                    // Any unknown token, including a stray value, ends the program before a
                    // connection is attempted.
                    usage();
                    System.exit(1);
                }
            }
        } catch (final Exception e) {
            usage();
            System.exit(1);
        }

        // check mandant name
        if (null == instance.mandant) {
            // Started in /srv/m1 without -m, the client name becomes "/srv/m1/.", since
            // getAbsolutePath keeps the "." segment.
            instance.mandant = new File(".").getAbsolutePath();
        }

        // check password
        if (null == instance.password) {
            usage();
            System.exit(1);
        }

        // The exit code is the result of update(): 0 when all layouts exist or were created and
        // committed, 1 otherwise.
        System.exit(instance.update());
    }

    /**
     * Gibt Hilfe zur Command-Line-Option aus.
     */
    private static void usage() {
        System.err.println("UStVaPDF -p password [-m mandant] [-h host] [-i port]");
    }

    /**
     * Instances are created only by main, which fills the fields directly.
     */
    private UStVaPDF() {
    }

    /**
     * Führt das Update durch.
     */
    private int update() {
        // Initialised to null so the finally block can tell whether connect() succeeded and a
        // session needs ending.
        EDPSession session = null;
        try {
            try {
                session = connect();
            } catch (final CantBeginSessionException e) {
                log("Fehler beim Verbindungsaufbau.", System.err);
                // Rethrown after a specific message so the outer catch logs the stack trace and
                // returns 1.
                throw e;
            }

            try {
                session.startTransaction();
            } catch (final TransactionException e) {
                log("Fehler beim Starten der Transaktion.", System.err);
                throw e;
            }

            // The order matters: each year's template list starts with the previous year, so
            // Update2010 can copy the 2009 record that Update2009 created earlier in this same
            // transaction.
            int ret = new Update2009().doUpdate(session);
            if (0 != ret) {
                // An early return skips commitTransaction; only the finally block still runs and
                // ends the session.
                return ret;
            }
            ret = new Update2010().doUpdate(session);
            if (0 != ret) {
                return ret;
            }
            ret = new Update2011().doUpdate(session);
            if (0 != ret) {
                return ret;
            }

            // Reached only when all three updates returned 0.
            session.commitTransaction();
            return 0;
            
        } catch (final Throwable e) {
            // Catches the rethrown connection and transaction errors as well as any exception
            // escaping a doUpdate, and maps all of them to exit code 1.
            log(e.getMessage(), e, System.err);
            return 1;
        } finally {
            if (null != session) {
                // Runs on every path, including the early returns above.
                session.endSession();
            }
        }
    }

    /**
     * Shared helpers for the yearly updates; subclasses implement doUpdate, returning 0 when both
     * layout records exist afterwards and 1 when creating one failed.
     */
    private static abstract class Update {
        /**
         * Führt das Update durch.
         */
        abstract int doUpdate(final EDPSession session) throws Exception;

        /**
         * Kopiert den Satz mit dem ersten gefundenen Layout.<br/>
         * Danach werden die gegebenen fieldValues-Werte gesetzt.
         *
         * @param session Verbindungsobjekt.
         * @param layoutFileNames Liste der Layoutnamen. Die Liste wird vorwärts iteriert,
         * d.h., die neuesten FileNames müssen an den Anfang der Liste. Beim ersten gefundenen
         * aktiven Layout wird abgebrochen.
         * @param fieldValues Identifiziert jeweils einen zu belegenden Inputfeldnamen und
         * den Feldwert, d.h.
         * <pre>{@code
         *  {{fieldname1, value1}, {fieldname2, value2}, ...}
         * }</pre>
         * @return true wenn der Satz neu angelegt werden konnte.
         */
        boolean copyRecord(final EDPSession session, final String layoutFileNames[],
                final String fieldValues[][]) {
            // A new editor is created per call, so each copy works on its own edit.
            final EDPEditor editor = session.createEditor();
            try {
                String recordId = null;
                // Stops at the first active match, so array order is priority: for the 2010 list,
                // a missing 2009 layout with an existing 2008 layout makes the 2008 record the
                // template.
                for (int i = 0; i < layoutFileNames.length && null == recordId; ++i) {
                    recordId = tryToFindLayoutIdByLayoutFileName(session, layoutFileNames[i]);
                }
                if (null == recordId) {
                    // No template found; no edit was opened, so nothing needs cancelling and the
                    // caller can fall back to createNew.
                    return false;
                }

                // Opens a new record prefilled from the template record.
                editor.beginEditNewCopy(recordId);

                for (int i = 0; i < fieldValues.length; ++i) {
                    // Each entry is a {name, value} pair that overrides the copied value; changing
                    // layname is what lets later tryToFindLayoutIdByLayoutFileName calls find the
                    // new record.
                    editor.setFieldVal(fieldValues[i][0], fieldValues[i][1]);
                }

                editor.endEditSave();
                // Read after endEditSave, getEditID reports the identifier of the saved new
                // record.
                log("Datensatz mit der Identnummer \"" + editor.getEditID() + "\" angelegt.", System.out);

                return true;

            } catch (final CantBeginEditException e) {
                // The edit never started here, so unlike the general catch there is nothing to
                // cancel; the method falls through to return false.
                e.printStackTrace(System.err);
            } catch (final Exception e) {
                // This also catches InvalidQueryException from the layout search and a failing
                // save. The cause is logged, and an edit that is still open is cancelled so the
                // editor is not left active.
                log(e.getMessage(), e, System.err);
                if (editor.isActive()) {
                    editor.endEditCancel();
                }
            }
            return false;
        }

        /**
         * Erzeugt einen neuen Datensatz mit den gegebenen Parametern.
         *
         * @param session Verbindungsobjekt.
         * @param tableName Tabellenname, z.B. "44"
         * @param modeName Modusname, z.B. "1".
         * @param fieldNames Tabellenfeldnamen, z.B. "[l:has]name.searchterm"
         * @param fdata Werte für die Inputfelder.
         * @param rowFieldNames Namen der Tabellenspalten, zu denen rdata paßt.
         * @param rdata Inhalte der Tabellenzeilen als zweidimensionales Array.
         * @return true wenn der Satz angelegt werden konnte.
         */
        boolean createNew(final EDPSession session, final String tableName, final String modeName, final String fieldNames[],
                final String fdata[], final String rowFieldNames[], final String rdata[][]) {
            // Builds a record field by field instead of from a template; used when copyRecord
            // finds no template.
            final EDPEditor editor = session.createEditor();
            try {
                // The table and mode are given separately, e.g. "88" and "3".
                editor.beginEditNew(tableName, modeName);
                for (int i = 0; i < fieldNames.length; ++i) {
                    // fieldNames and fdata are parallel arrays, so fdata needs at least as many
                    // entries as fieldNames or an index exception ends up in the general catch.
                    editor.setFieldVal(fieldNames[i], fdata[i]);
                }
                // Table rows are written only when both arrays are given; the yearly updates pass
                // null, null for records without rows.
                if (null != rdata && null != rowFieldNames) {
                    for (int i = 0; i < rdata.length; ++i) {
                        // Rows are inserted at 1-based positions: with rdata {{"mask.161"}} and
                        // rowFieldNames {"inmaske"}, row 1 is inserted and its inmaske field set
                        // to "mask.161".
                        editor.insertRow(i + 1);
                        for (int j = 0; j < rowFieldNames.length; ++j) {
                            // Each rdata row must have at least rowFieldNames.length entries.
                            editor.setFieldVal(i + 1, rowFieldNames[j], rdata[i][j]);
                        }
                    }
                }
                editor.endEditSave();
                UStVaPDF.log("Datensatz mit der Identnummer \"" + editor.getEditID() + "\" angelegt.", System.out);

                return true;
                
            } catch (final CantBeginEditException e) {
                // Same handling as in copyRecord: no edit is open, so only the stack trace is
                // printed before returning false.
                e.printStackTrace(System.err);
            } catch (final Exception e) {
                log(e.getMessage(), e, System.err);
                if (editor.isActive()) {
                    editor.endEditCancel();
                }
            }

            return false;
        }

        /**
         * Versucht einen aktiven Layout-Datensatz per Dateiname zu finden.
         *
         * @param session Verbindungsobjekt.
         * @param layoutFileName Pfad der Layout-Datei.
         * @return Identnummer des Datensatzes oder null, wenn nicht existent.
         */
        String tryToFindLayoutIdByLayoutFileName(final EDPSession session, final String layoutFileName)
                throws InvalidQueryException {
            // Searches table and mode "88:3" with an abQL expression that combines aktiv=1 with
            // the given layname, so an inactive layout with the same file name is not found.
            return findRecord(session, "88:3", "aktiv=1;layname==" + layoutFileName);
        }

        /**
         * Sucht den aktiven Datensatz des Ausgabekanals mit dem Suchwort FDFGEN.
         *
         * @param session Verbindungsobjekt.
         * @return Identnummer des Datensatzes oder null, wenn nicht existent.
         */
        String getFDFGENChannelID(final EDPSession session) throws InvalidQueryException {
            // Same search pattern on "88:6", keyed on the search word FDFGEN.
            return findRecord(session, "88:6", "aktiv=1;such==FDFGEN");
        }

        /**
         * Sucht den ersten zum abQL-Ausdruck passenden Datensatz.
         *
         * @param session Verbindungsobjekt.
         * @param tableModeName Tabellen- und Modusname, z.B. "93:N".
         * @param abQLSearchExp z.B. "aktiv=1;name=(M*)".
         * @return Identnummer des Datensatzes oder null, wenn nicht existent.
         */
        String findRecord(final EDPSession session, final String tableModeName, final String abQLSearchExp)
                throws InvalidQueryException {
            final EDPQuery query = session.createQuery();
            // Only the "id" field is requested, so column 1 of each hit holds the identifier.
            query.startQuery(tableModeName, "", abQLSearchExp, false, "id");
            String recordId = null;
            // Only the first hit is read; further matches are ignored.
            if (query.getNextRecord()) {
                recordId = query.getField(1);
            }
            // Ends the query whether or not a record was found.
            query.breakQuery();
            return recordId;
        }
    }

    /**
     * Ensures the two 2009 layouts exist, using the 2008 to 2005 layouts as templates.
     */
    private static class Update2009 extends Update {

        private Update2009() {
            super();
        }

        /**
         * {@inheritDoc}
         */
        public int doUpdate(final EDPSession session) throws Exception {
            log("Layouts 2009.", System.out);

            // Cached so the FDFGEN channel is looked up at most once per doUpdate, even when both
            // records have to be created from scratch.
            String channelId = null;

            // Skips the whole step when an active 2009 layout already exists, so running the tool
            // repeatedly creates no duplicates.
            if (null == tryToFindLayoutIdByLayoutFileName(session, "fdf/dfvustva2009.pdf")) {
                log("Versuche Datensatz 1 per \"Kopieren mit Vorlage\" anzulegen.", System.out);
                // Templates are listed newest first, matching copyRecord's first-match rule.
                if (!copyRecord(session,
                    new String[] { "fdf/dfvustva2008.pdf", "fdf/dfvustva2007.pdf", "fdf/dfvustva2006.pdf", "fdf/dfvustva2005.pdf" },
                    new String[][] { { "layname", "fdf/dfvustva2009.pdf" },
                            { "datagenfop", "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa2009.java" },
                            { "such", "DFVUSTVA09.PDF" }, { "name", "DFV/UStSV 2009 PDF" } })) {

                    log("Kopieren mit Vorlage gescheitert.", System.out);
                    log("Versuche Datensatz 1 neu anzulegen.", System.out);
                    try {
                        channelId = getFDFGENChannelID(session);
                    } catch (final InvalidQueryException e) {
                        log("Die ID des Ausgabekanals mit dem Suchwort \"FDFGEN\" konnte nicht ermittelt werden.", System.err);
                        // Rethrown out of doUpdate; update() logs it and returns 1 without
                        // committing.
                        throw e;
                    }

                    // Values line up by position with the field names in the createNew call below:
                    // such, name, kanal, datagenfop, layname, laytyp, infosys.
                    final String fdata[] = new String[] { "DFVUSTVA09.PDF", "DFV/UStSV 2009 PDF", channelId,
                            "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa2009.java", "fdf/dfvustva2009.pdf",
                            "(105)", "DFVUSTVA" };
                    if (!createNew(session, "88", "3", new String[] { "such", "name", "kanal", "datagenfop", "layname", "laytyp", "infosys" },
                            fdata, null, null)) {
                        log("Neuanlage des Datensatzes 1 gescheitert!", System.err);
                        // Returning 1 makes update() stop before the later years and before the
                        // commit.
                        return 1;
                    }
                }
            } else {
                log("Datensatz 1 bereits vorhanden.", System.out);
            }

            // The second record is checked independently of whether the first one was found,
            // copied or created.
            if (null == tryToFindLayoutIdByLayoutFileName(session, "fdf/ustva2009.pdf")) {
                log("Versuche Datensatz 2 per \"Kopieren mit Vorlage\" anzulegen.", System.out);
                if (!copyRecord(session,
                    new String[] { "fdf/ustva2008.pdf", "fdf/ustva2007.pdf", "fdf/ustva2006.pdf", "fdf/ustva2005.pdf" },
                    new String[][] { { "layname", "fdf/ustva2009.pdf" },
                            { "datagenfop", "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorUStVa2009.java" },
                            { "such", "USTVA09.PDF" }, { "name", "UStVa 2009 PDF-Formular" } })) {

                    log("Kopieren mit Vorlage gescheitert.", System.out);
                    log("Versuche Datensatz 2 neu anzulegen.", System.out);
                    // Reuses the channel identifier only if record 1 was created from scratch in
                    // this call.
                    if (null == channelId) {
                        try {
                            channelId = getFDFGENChannelID(session);
                        } catch (final InvalidQueryException e) {
                            log("Die ID des Ausgabekanals mit dem Suchwort \"FDFGEN\" konnte nicht ermittelt werden.", System.err);
                            throw e;
                        }
                    }

                    // Six values for six fields; this record has no infosys field but gets a table
                    // row instead.
                    final String fdata[] = new String[] { "USTVA09.PDF", "UStVa 2009 PDF-Formular", channelId,
                            "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorUStVa2009.java", "fdf/ustva2009.pdf",
                            "(102)" };
                    // Adds one table row with inmaske set to "mask.161".
                    if (!createNew(session, "88", "3", new String[] { "such", "name", "kanal", "datagenfop", "layname", "laytyp" }, fdata,
                            new String[] { "inmaske" }, new String[][] { { "mask.161" } })) {
                        log("Neuanlage des Datensatzes 2 gescheitert!", System.err);
                        return 1;
                    }
                }
            } else {
                log("Datensatz 2 bereits vorhanden.", System.out);
            }
            return 0;
        }
    }

    /**
     * Same two-step procedure as Update2009 for the 2010 layouts, with 2009 added at the front of
     * each template list.
     */
    private static class Update2010 extends Update {

        private Update2010() {
            super();
        }

        /**
         * {@inheritDoc}
         */
        public int doUpdate(final EDPSession session) throws Exception {
            log("Layouts 2010.", System.out);

            // Local to this call, so a channel identifier found by Update2009 is not reused here.
            String channelId = null;

            // The lookup must find an active layout; an existing but inactive 2010 layout leads to
            // a new record being created.
            if (null == tryToFindLayoutIdByLayoutFileName(session, "fdf/dfvustva2010.pdf")) {
                log("Versuche Datensatz 1 per \"Kopieren mit Vorlage\" anzulegen.", System.out);
                // The 2009 layout is tried first, including one created by Update2009 earlier in
                // this transaction.
                if (!copyRecord(session,
                    new String[] { "fdf/dfvustva2009.pdf", "fdf/dfvustva2008.pdf", "fdf/dfvustva2007.pdf", "fdf/dfvustva2006.pdf", "fdf/dfvustva2005.pdf" },
                    new String[][] { { "layname", "fdf/dfvustva2010.pdf" },
                            { "datagenfop", "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa2010.java" },
                            { "such", "DFVUSTVA10.PDF" }, { "name", "DFV/UStSV 2010 PDF" } })) {

                    log("Kopieren mit Vorlage gescheitert.", System.out);
                    log("Versuche Datensatz 1 neu anzulegen.", System.out);
                    try {
                        channelId = getFDFGENChannelID(session);
                    } catch (final InvalidQueryException e) {
                        log("Die ID des Ausgabekanals mit dem Suchwort \"FDFGEN\" konnte nicht ermittelt werden.", System.err);
                        throw e;
                    }

                    // Positions match the seven field names in the createNew call below.
                    final String fdata[] = new String[] { "DFVUSTVA10.PDF", "DFV/UStSV 2010 PDF", channelId,
                            "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa2010.java", "fdf/dfvustva2010.pdf",
                            "(105)", "DFVUSTVA" };
                    if (!createNew(session, "88", "3", new String[] { "such", "name", "kanal", "datagenfop", "layname", "laytyp", "infosys" },
                            fdata, null, null)) {
                        log("Neuanlage des Datensatzes 1 gescheitert!", System.err);
                        // Stops before the second 2010 record and before Update2011.
                        return 1;
                    }
                }
            } else {
                log("Datensatz 1 bereits vorhanden.", System.out);
            }

            // Record 2 uses the same pattern; a failure with record 1 already returned above.
            if (null == tryToFindLayoutIdByLayoutFileName(session, "fdf/ustva2010.pdf")) {
                log("Versuche Datensatz 2 per \"Kopieren mit Vorlage\" anzulegen.", System.out);
                if (!copyRecord(session,
                    new String[] { "fdf/ustva2009.pdf", "fdf/ustva2008.pdf", "fdf/ustva2007.pdf", "fdf/ustva2006.pdf", "fdf/ustva2005.pdf" },
                    new String[][] { { "layname", "fdf/ustva2010.pdf" },
                            { "datagenfop", "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorUStVa2010.java" },
                            { "such", "USTVA10.PDF" }, { "name", "UStVa 2010 PDF-Formular" } })) {

                    log("Kopieren mit Vorlage gescheitert.", System.out);
                    log("Versuche Datensatz 2 neu anzulegen.", System.out);
                    // Only record 1's from-scratch path may have filled channelId; otherwise the
                    // lookup happens here.
                    if (null == channelId) {
                        try {
                            channelId = getFDFGENChannelID(session);
                        } catch (final InvalidQueryException e) {
                            log("Die ID des Ausgabekanals mit dem Suchwort \"FDFGEN\" konnte nicht ermittelt werden.", System.err);
                            throw e;
                        }
                    }

                    final String fdata[] = new String[] { "USTVA10.PDF", "UStVa 2010 PDF-Formular", channelId,
                            "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorUStVa2010.java", "fdf/ustva2010.pdf",
                            "(102)" };
                    // As for 2009, the second record gets a single table row with inmaske
                    // "mask.161".
                    if (!createNew(session, "88", "3", new String[] { "such", "name", "kanal", "datagenfop", "layname", "laytyp" }, fdata,
                            new String[] { "inmaske" }, new String[][] { { "mask.161" } })) {
                        log("Neuanlage des Datensatzes 2 gescheitert!", System.err);
                        return 1;
                    }
                }
            } else {
                log("Datensatz 2 bereits vorhanden.", System.out);
            }

            return 0;
        }
    }

    /**
     * Same two-step procedure for the 2011 layouts, with 2010 now the first template in each list.
     */
    private static class Update2011 extends Update {

        private Update2011() {
            super();
        }

        /**
         * {@inheritDoc}
         */
        public int doUpdate(final EDPSession session) throws Exception {
            log("Layouts 2011.", System.out);

            String channelId = null;

            // Finds only active layouts, like the earlier years.
            if (null == tryToFindLayoutIdByLayoutFileName(session, "fdf/dfvustva2011.pdf")) {
                log("Versuche Datensatz 1 per \"Kopieren mit Vorlage\" anzulegen.", System.out);
                // Six template candidates, newest first; the 2010 layout may come from Update2010
                // in the same transaction.
                if (!copyRecord(session,
                    new String[] { "fdf/dfvustva2010.pdf", "fdf/dfvustva2009.pdf", "fdf/dfvustva2008.pdf", "fdf/dfvustva2007.pdf", "fdf/dfvustva2006.pdf", "fdf/dfvustva2005.pdf" },
                    new String[][] { { "layname", "fdf/dfvustva2011.pdf" },
                            { "datagenfop", "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa2011.java" },
                            { "such", "DFVUSTVA11.PDF" }, { "name", "DFV/UStSV 2011 PDF" } })) {

                    log("Kopieren mit Vorlage gescheitert.", System.out);
                    log("Versuche Datensatz 1 neu anzulegen.", System.out);
                    try {
                        channelId = getFDFGENChannelID(session);
                    } catch (final InvalidQueryException e) {
                        log("Die ID des Ausgabekanals mit dem Suchwort \"FDFGEN\" konnte nicht ermittelt werden.", System.err);
                        throw e;
                    }

                    // Parallel to the seven field names passed to createNew below.
                    final String fdata[] = new String[] { "DFVUSTVA11.PDF", "DFV/UStSV 2011 PDF", channelId,
                            "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa2011.java", "fdf/dfvustva2011.pdf",
                            "(105)", "DFVUSTVA" };
                    if (!createNew(session, "88", "3", new String[] { "such", "name", "kanal", "datagenfop", "layname", "laytyp", "infosys" },
                            fdata, null, null)) {
                        log("Neuanlage des Datensatzes 1 gescheitert!", System.err);
                        // The last update to fail still leaves the transaction uncommitted, since
                        // update() returns before commitTransaction.
                        return 1;
                    }
                }
            } else {
                log("Datensatz 1 bereits vorhanden.", System.out);
            }

            // Second 2011 record, handled like the second records of the earlier years.
            if (null == tryToFindLayoutIdByLayoutFileName(session, "fdf/ustva2011.pdf")) {
                log("Versuche Datensatz 2 per \"Kopieren mit Vorlage\" anzulegen.", System.out);
                if (!copyRecord(session,
                    new String[] { "fdf/ustva2010.pdf", "fdf/ustva2009.pdf", "fdf/ustva2008.pdf", "fdf/ustva2007.pdf", "fdf/ustva2006.pdf", "fdf/ustva2005.pdf" },
                    new String[][] { { "layname", "fdf/ustva2011.pdf" },
                            { "datagenfop", "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorUStVa2011.java" },
                            { "such", "USTVA11.PDF" }, { "name", "UStVa 2011 PDF-Formular" } })) {

                    log("Kopieren mit Vorlage gescheitert.", System.out);
                    log("Versuche Datensatz 2 neu anzulegen.", System.out);
                    // Looks up the channel only if record 1 did not already do so.
                    if (null == channelId) {
                        try {
                            channelId = getFDFGENChannelID(session);
                        } catch (final InvalidQueryException e) {
                            log("Die ID des Ausgabekanals mit dem Suchwort \"FDFGEN\" konnte nicht ermittelt werden.", System.err);
                            throw e;
                        }
                    }

                    final String fdata[] = new String[] { "USTVA11.PDF", "UStVa 2011 PDF-Formular", channelId,
                            "de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorUStVa2011.java", "fdf/ustva2011.pdf",
                            "(102)" };
                    // Six fields plus one inmaske row, matching the earlier years.
                    if (!createNew(session, "88", "3", new String[] { "such", "name", "kanal", "datagenfop", "layname", "laytyp" }, fdata,
                            new String[] { "inmaske" }, new String[][] { { "mask.161" } })) {
                        log("Neuanlage des Datensatzes 2 gescheitert!", System.err);
                        return 1;
                    }
                }
            } else {
                log("Datensatz 2 bereits vorhanden.", System.out);
            }
            // 0 lets update() go on to commitTransaction.
            return 0;
        }
    }

    /**
     * Baut die Verbindung zum EDP-Server auf.
     *
     * @return Session-Objekt.
     * @exception CantBeginSessionException wenn der EDP-Befehl
     * EDPSession.beginSession() gescheitert ist.
     */
    private EDPSession connect() throws CantBeginSessionException {
        // Logging and the listener are set up before the session begins, so messages produced
        // during login are written to the log file and reach receivedMessage.
        final EDPSession session = EDPFactory.createEDPSession();
        session.loggingOn(JEDP_LOG);
        session.addMessageListener(this);
        // Without -h a local session is opened and port is ignored.
        if (null != host) {
            session.beginSession(host, port, mandant, password, EDP_APP);
        } else {
            session.beginSessionLocal(mandant, password, EDP_APP);
        }
        return session;
    }

    /**
     * Gibt einen Text auf einem Ausgabestrom mit Zeitstempel aus.
     *
     * @param msg Auszugebende Meldung.
     * @param stream Ausgabestrom.
     */
    static void log(final String msg, final PrintStream stream) {
        // Delegates with no throwable, so no stack trace is printed.
        log(msg, null, stream);
    }

    /**
     * Gibt einen Text und einen Stacktrace auf einem Ausgabestrom mit Zeitstempel aus.
     *
     * @param msg Auszugebende Meldung.
     * @param t Auszugebender Stacktrace oder null.
     * @param stream Ausgabestrom.
     */
    static void log(final String msg, final Throwable t, final PrintStream stream) {
        // Timestamp, a space and the message form one line.
        stream.print(LOG_TIMESTAMP.format(new Date()));
        stream.print(" ");
        stream.println(msg);
        if (null != t) {
            // The stack trace goes to the same stream, directly after the message line.
            t.printStackTrace(stream);
        }
        // Flushed after each entry so output on System.out and System.err shows up promptly in
        // order.
        stream.flush();
    }

    /**
     * {@inheritDoc}
     */
    public void receivedMessage(final EDPMessage m) {
        // Messages of type 0 go to standard error, all others to standard output, each with the
        // usual timestamp.
        if (0 == m.getMessageType()) {
            log(m.toString(), System.err);
        } else {
            log(m.toString(), System.out);
        }
    }
}
