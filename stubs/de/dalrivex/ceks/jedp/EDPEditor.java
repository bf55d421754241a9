/*
 * Stand-in: Ersatz für das EDP-Client-Paket des ERP-Herstellers, das nicht zu haben ist
 * (siehe README). Nur die Teile, die UStVaPDF ruft.
 */
package de.dalrivex.ceks.jedp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Legt Datensätze an: Kopffelder und Tabellenzeilen (ab 1) werden gesammelt und beim Speichern
 * geschrieben.
 */
public class EDPEditor {

    private final EDPSession session;

    private String table;

    private String mode;

    /**
     * Kopffelder; null, solange keine Bearbeitung läuft.
     */
    private Map<String, String> fields;

    private List<Map<String, String>> rows;

    private String editID;

    EDPEditor(final EDPSession session) {
        this.session = session;
    }

    public void beginEditNew(final String tableName, final String modeName) throws CantBeginEditException {
        table = tableName;
        mode = modeName;
        fields = new LinkedHashMap<>();
        rows = new ArrayList<>();
    }

    /**
     * Beginnt einen neuen Datensatz mit allen Feldern und Tabellenzeilen des Satzes id.
     */
    public void beginEditNewCopy(final String id) throws CantBeginEditException {
        try (PreparedStatement statement = session.connection.prepareStatement(
                "SELECT s.tabelle, s.modus, f.zeile, f.name, f.wert FROM satz s LEFT JOIN feld f ON f.satz = s.id"
                        + " WHERE s.id = ? ORDER BY f.zeile")) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new CantBeginEditException("Datensatz \"" + id + "\" existiert nicht.");
                }
                beginEditNew(result.getString(1), result.getString(2));
                do {
                    final int row = result.getInt(3);
                    while (rows.size() < row) {
                        rows.add(new LinkedHashMap<>());
                    }
                    if (null != result.getString(4)) {
                        (0 == row ? fields : rows.get(row - 1)).put(result.getString(4), result.getString(5));
                    }
                } while (result.next());
            }
        } catch (final SQLException e) {
            throw new CantBeginEditException(e.getMessage());
        }
    }

    public void setFieldVal(final String name, final String value) {
        set(fields, name, value);
    }

    public void setFieldVal(final int row, final String name, final String value) {
        set(rows.get(row - 1), name, value);
    }

    private void set(final Map<String, String> target, final String name, final String value) {
        if (null == value) {
            final String text = "Feld \"" + name + "\": kein Wert, Eingabe abgelehnt.";
            session.message(0, text);
            throw new IllegalArgumentException(text);
        }
        target.put(name, value);
    }

    /**
     * Fügt eine leere Tabellenzeile an Position row (ab 1) ein.
     */
    public void insertRow(final int row) {
        rows.add(row - 1, new LinkedHashMap<>());
    }

    /**
     * Speichert den Datensatz; er ist aktiv, wenn kein Feld "aktiv" anderes sagt.
     */
    public void endEditSave() throws SQLException {
        fields.putIfAbsent("aktiv", "1");
        try (PreparedStatement statement = session.connection.prepareStatement(
                "INSERT INTO satz(tabelle, modus) VALUES(?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, table);
            statement.setString(2, mode);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                editID = keys.getString(1);
            }
        }
        try (PreparedStatement statement = session.connection.prepareStatement(
                "INSERT INTO feld(satz, zeile, name, wert) VALUES(?, ?, ?, ?)")) {
            for (int row = 0; row <= rows.size(); ++row) {
                for (final Map.Entry<String, String> field : (0 == row ? fields : rows.get(row - 1)).entrySet()) {
                    statement.setString(1, editID);
                    statement.setInt(2, row);
                    statement.setString(3, field.getKey());
                    statement.setString(4, field.getValue());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
        endEditCancel();
        session.message(1, "Datensatz " + editID + " in " + table + ":" + mode + " gespeichert.");
    }

    public void endEditCancel() {
        fields = null;
        rows = null;
    }

    public boolean isActive() {
        return null != fields;
    }

    public String getEditID() {
        return editID;
    }
}
