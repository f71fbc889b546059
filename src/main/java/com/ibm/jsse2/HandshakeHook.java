package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * What a handshaker needs of the connection it runs on. The alert methods
 * send a fatal alert and always throw.
 */
interface HandshakeHook {

    void failWithMessage(byte alert, String msg) throws SSLException;

    void failWithCause(byte alert, Throwable cause) throws SSLException;

    void failHandshake(byte alert, String msg, Throwable cause) throws SSLException;

    void sendWarning(byte alert) throws IOException;

    String getHostName();

    int getPort();

    String getPeerAddress();

    /** Protects and sends a record of handshake or ChangeCipherSpec data. */
    void writeRecord(OutputRecord record) throws IOException;

    /** Switches the write side to the negotiated keys, after a ChangeCipherSpec. */
    void updateOutputKeys() throws SSLException;

    void setProtocolVersion(ProtocolVersion version);

    /** The holder of the record the connection reads into. */
    RecordReader getReader();
}
