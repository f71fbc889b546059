package com.ibm.net.ssl.www2.protocol.http;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The response-body cache: the slots made and not yet dropped. */
class CacheManager {
    static final CacheManager instance = new CacheManager();

    final Set entries = Collections.synchronizedSet(new HashSet());

    /** Drops a slot that will not be filled. */
    void remove(CacheEntry entry) {
        entries.remove(entry);
    }
}
