/*
 * Stand-in: Ersatz für das EDP-Client-Paket des ERP-Herstellers, das nicht zu haben ist
 * (siehe README). Nur die Teile, die UStVaPDF ruft.
 */
package de.dalrivex.ceks.jedp;

/**
 * Erzeugt Sitzungen.
 */
public final class EDPFactory {

    private EDPFactory() {
    }

    public static EDPSession createEDPSession() {
        return new EDPSession();
    }
}
