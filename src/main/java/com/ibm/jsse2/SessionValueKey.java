package com.ibm.jsse2;

import java.security.AccessController;

/**
 * The key of a value bound to a session: its name and the security context
 * (the marker) it was bound in.
 */
final class SessionValueKey {

    private final String name;
    private final Object marker;

    SessionValueKey(String name) {
        this.name = name;
        this.marker = marker();
    }

    /** The marker of the caller's security context. */
    static Object marker() {
        return AccessController.getContext();
    }

    Object getMarker() {
        return marker;
    }

    String getName() {
        return name;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SessionValueKey)) {
            return false;
        }
        SessionValueKey other = (SessionValueKey) obj;
        return name.equals(other.name) && marker.equals(other.marker);
    }

    public int hashCode() {
        return name.hashCode() ^ marker.hashCode();
    }
}
