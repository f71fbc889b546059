package com.ibm.net.ssl.www2.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A plain TCP client: the socket to the server and its two streams. */
class HttpClient {
    /** The charset of the header lines written to serverOutput. */
    protected static final String encoding = StandardCharsets.ISO_8859_1.name();

    protected Socket serverSocket;
    protected PrintStream serverOutput;
    protected InputStream serverInput;

    protected Socket doConnect(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    /** Opens the connection to host:port and the stream to write to it. */
    public void connect(String host, int port) throws IOException {
        serverSocket = doConnect(host, port);
        serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), false, encoding);
    }
}
