package com.ibm.net.ssl.www2.protocol.http;

import java.io.InputStream;

/** A CachingInputStream that hands its connection back once the whole body has been read. */
class KeepAliveCachingStream extends CachingInputStream {
    private final HttpConnection conn;

    KeepAliveCachingStream(InputStream in, CacheEntry entry, HttpConnection conn) {
        super(in, entry);
        this.conn = conn;
    }

    void end() {
        conn.releaseConnection();
    }
}
