package com.ibm.net.ssl.www2.protocol.http;

import java.io.ByteArrayOutputStream;

/** One slot of the response-body cache; it joins the cache when made. */
class CacheEntry {
    String file;
    /** A response header value recorded with the file. */
    String source;
    int from;
    int to;
    /** The bytes of the body read so far. */
    final ByteArrayOutputStream body = new ByteArrayOutputStream();

    CacheEntry() {
        CacheManager.instance.entries.add(this);
    }

    void setSource(String file, String source) {
        this.file = file;
        this.source = source;
    }

    void setRange(int from, int to) {
        this.from = from;
        this.to = to;
    }
}
