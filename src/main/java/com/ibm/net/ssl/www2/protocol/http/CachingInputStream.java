package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response body of the length the cache entry's range gives, copied into
 * the entry as it is read. The stream ends there, even if the source goes on.
 */
class CachingInputStream extends InputStream {
    private final InputStream in;
    private final CacheEntry entry;
    private int left;

    CachingInputStream(InputStream in, CacheEntry entry) {
        this.in = in;
        this.entry = entry;
        left = entry.to - entry.from;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (left <= 0) {
            return -1;
        }
        int n = in.read(b, off, Math.min(len, left));
        if (n < 0) {
            return -1;
        }
        entry.body.write(b, off, n);
        left -= n;
        if (left == 0) {
            end();
        }
        return n;
    }

    /** Called once, when the whole body has been read. */
    void end() {
    }
}
