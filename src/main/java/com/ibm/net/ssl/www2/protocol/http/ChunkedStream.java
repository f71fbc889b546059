package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HttpRequest;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a body in the chunked transfer coding. The trailer's header lines
 * are added to the response headers, and the connection is handed back when
 * the body ends.
 */
class ChunkedStream extends InputStream {
    private final InputStream in;
    private final HttpConnection conn;
    private final HttpRequest headers;
    /** Bytes left in the current chunk; -1 before the first chunk, 0 at the end of a chunk and after the last. */
    private int left = -1;
    private boolean done;

    ChunkedStream(InputStream in, HttpConnection conn, HttpRequest headers) {
        this.in = in;
        this.conn = conn;
        this.headers = headers;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (done) {
            return -1;
        }
        if (left <= 0) {
            if (left == 0) {
                readLine(); // the CRLF after the chunk's data
            }
            left = chunkSize(readLine());
            if (left == 0) {
                headers.parseHeader(in);
                done = true;
                end();
                return -1;
            }
        }
        int n = in.read(b, off, Math.min(len, left));
        if (n < 0) {
            throw new EOFException();
        }
        left -= n;
        return n;
    }

    /** Called once, when the body and its trailer have been read. */
    void end() {
        conn.releaseConnection();
    }

    /** The size in a chunk-size line: hex digits, then perhaps ';' and extensions. */
    private static int chunkSize(String line) throws IOException {
        int semi = line.indexOf(';');
        String hex = (semi < 0 ? line : line.substring(0, semi)).trim();
        try {
            int size = Integer.parseInt(hex, 16);
            if (size >= 0) {
                return size;
            }
        } catch (NumberFormatException e) {
        }
        throw new IOException(line);
    }

    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
