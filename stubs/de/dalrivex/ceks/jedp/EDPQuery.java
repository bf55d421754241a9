/*
 * Stand-in: Ersatz für das EDP-Client-Paket des ERP-Herstellers, das nicht zu haben ist
 * (siehe README). Nur die Teile, die UStVaPDF ruft.
 */
package de.dalrivex.ceks.jedp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Suche nach Datensätzen einer Tabelle und eines Modus.
 */
public class EDPQuery {

    private final EDPSession session;

    private final List<String[]> records = new ArrayList<>();

    private int current = -1;

    EDPQuery(final EDPSession session) {
        this.session = session;
    }

    /**
     * Sucht die Datensätze, deren Kopffelder jedes Kriterium erfüllen.
     *
     * @param tableAndMode z.B. "88:3".
     * @param key Suchschlüssel; wird nicht ausgewertet.
     * @param criteria durch ';' getrennte Kriterien "feld==wert" (exakt) oder "feld=wert", z.B.
     * "aktiv=1;layname==fdf/ustva2008.pdf".
     * @param inTable Suche in Tabellenzeilen; wird nicht ausgewertet.
     * @param fields durch ',' getrennte Feldnamen, die getField(1), getField(2), ... liefern;
     * "id" ist die Identnummer.
     */
    public void startQuery(final String tableAndMode, final String key, final String criteria, final boolean inTable,
            final String fields) throws InvalidQueryException {
        breakQuery();
        final String[] tableMode = tableAndMode.split(":");
        if (2 != tableMode.length) {
            throw new InvalidQueryException("Ungültige Tabelle \"" + tableAndMode + "\".");
        }
        final List<String> params = new ArrayList<>();
        final String[] names = fields.split(",");
        final StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < names.length; ++i) {
            sql.append(0 == i ? "" : ", ");
            if ("id".equals(names[i])) {
                sql.append("s.id");
            } else {
                sql.append("(SELECT wert FROM feld WHERE satz = s.id AND zeile = 0 AND name = ?)");
                params.add(names[i]);
            }
        }
        sql.append(" FROM satz s WHERE s.tabelle = ? AND s.modus = ?");
        params.add(tableMode[0]);
        params.add(tableMode[1]);
        for (final String criterion : criteria.split(";")) {
            if (criterion.isEmpty()) {
                continue;
            }
            final int eq = criterion.indexOf('=');
            if (eq < 1) {
                throw new InvalidQueryException("Ungültiges Suchkriterium \"" + criterion + "\".");
            }
            sql.append(" AND EXISTS (SELECT 1 FROM feld WHERE satz = s.id AND zeile = 0 AND name = ? AND wert = ?)");
            params.add(criterion.substring(0, eq));
            params.add(criterion.substring(criterion.startsWith("==", eq) ? eq + 2 : eq + 1));
        }
        sql.append(" ORDER BY s.id");
        try (PreparedStatement statement = session.connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); ++i) {
                statement.setString(i + 1, params.get(i));
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    final String[] record = new String[names.length];
                    for (int i = 0; i < names.length; ++i) {
                        record[i] = result.getString(i + 1);
                    }
                    records.add(record);
                }
            }
        } catch (final SQLException e) {
            throw new InvalidQueryException(e.getMessage());
        }
    }

    public boolean getNextRecord() {
        return ++current < records.size();
    }

    /**
     * @param index 1 für das erste angeforderte Feld.
     */
    public String getField(final int index) {
        return records.get(current)[index - 1];
    }

    public void breakQuery() {
        records.clear();
        current = -1;
    }
}
