/*
 * Stand-in: Ersatz für das EDP-Client-Paket des ERP-Herstellers, das nicht zu haben ist
 * (siehe README). Nur die Teile, die UStVaPDF ruft.
 */
package de.dalrivex.ceks.jedp;

/**
 * Die Sitzung konnte nicht begonnen werden (Mandant fehlt, falsches Kennwort, kein Server).
 */
public class CantBeginSessionException extends Exception {

    private static final long serialVersionUID = 1L;

    public CantBeginSessionException(final String message) {
        super(message);
    }
}
