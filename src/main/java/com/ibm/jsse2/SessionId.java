package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The identifier of a session, 0 to 32 bytes, compared by content.
 */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    /**
     * A new random identifier, or an empty one if the session is not to be
     * cached.
     */
    SessionId(boolean cacheable, SecureRandom random) {
        id = new byte[cacheable ? 32 : 0];
        if (cacheable) {
            random.nextBytes(id);
        }
    }

    int length() {
        return id.length;
    }

    byte[] getId() {
        return id.clone();
    }

    public boolean equals(Object obj) {
        return obj instanceof SessionId && Arrays.equals(id, ((SessionId) obj).id);
    }

    public int hashCode() {
        return Arrays.hashCode(id);
    }

    public String toString() {
        return HexFormat.of().formatHex(id);
    }
}
