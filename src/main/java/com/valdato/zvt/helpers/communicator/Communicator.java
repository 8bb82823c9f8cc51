/*
 * Declares a connection that is opened, checked, sent raw bytes, APDU objects or hex text, read
 * back as bytes or hex, and closed.
 */
package com.valdato.zvt.helpers.communicator;

import com.valdato.zvt.apdu.Apdu;

import java.io.IOException;

public interface Communicator {
    void connect() throws IOException;

    boolean isConnected();

    void send(byte[] data) throws IOException;

    void send(Apdu apdu) throws IOException;

    void sendHex(String message) throws IOException;

    byte[] receiveBytes() throws IOException;

    String receiveHex() throws IOException;

    void close();
}
