/*
 * Stand-in: Ersatz für das EDP-Client-Paket des ERP-Herstellers, das nicht zu haben ist
 * (siehe README). Nur die Teile, die UStVaPDF ruft.
 */
package de.dalrivex.ceks.jedp;

/**
 * Meldung des Servers: Typ 0 ist ein Fehler, Typ 1 ein Hinweis.
 */
public class EDPMessage {

    private final int messageType;

    private final String text;

    EDPMessage(final int messageType, final String text) {
        this.messageType = messageType;
        this.text = text;
    }

    public int getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return text;
    }
}
