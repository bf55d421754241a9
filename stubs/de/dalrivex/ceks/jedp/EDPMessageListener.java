/*
 * Stand-in: Ersatz für das EDP-Client-Paket des ERP-Herstellers, das nicht zu haben ist
 * (siehe README). Nur die Teile, die UStVaPDF ruft.
 */
package de.dalrivex.ceks.jedp;

/**
 * Empfänger der Meldungen, die eine Sitzung vom Server erhält.
 */
public interface EDPMessageListener {

    void receivedMessage(EDPMessage m);
}
