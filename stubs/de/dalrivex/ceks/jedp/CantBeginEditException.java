/*
 * Stand-in: Ersatz für das EDP-Client-Paket des ERP-Herstellers, das nicht zu haben ist
 * (siehe README). Nur die Teile, die UStVaPDF ruft.
 */
package de.dalrivex.ceks.jedp;

/**
 * Die Bearbeitung eines Datensatzes konnte nicht begonnen werden.
 */
public class CantBeginEditException extends Exception {

    private static final long serialVersionUID = 1L;

    public CantBeginEditException(final String message) {
        super(message);
    }
}
