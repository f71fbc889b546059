/*
 * Maps protocol names to the canonical SSLv3 and TLSv1 versions, sorted by value, so min is the
 * first entry and max the last, and a client hello offers max. Any other name throws
 * IllegalArgumentException, and an empty array fails at versions[0]. getNames returns the names in
 * ascending order: {"TLSv1", "SSLv3"} gives {"SSLv3", "TLSv1"}.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Protocol versions enabled by name, ordered from the lowest.
 */
final class ProtocolList {

    private static final ProtocolVersion[] KNOWN = { ProtocolVersion.SSL30, ProtocolVersion.TLS10 };

    private static final ProtocolList SUPPORTED =
            new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name });

    private final ProtocolVersion[] versions;

    final ProtocolVersion min;
    final ProtocolVersion max;

    // the version a client offers in its hello
    final ProtocolVersion helloVersion;

    ProtocolList(String[] names) {
        versions = new ProtocolVersion[names.length];
        for (int i = 0; i < names.length; i++) {
            versions[i] = forName(names[i]);
        }
        Arrays.sort(versions, Comparator.comparingInt(v -> v.value));
        min = versions[0];
        max = versions[versions.length - 1];
        helloVersion = max;
    }

    private static ProtocolVersion forName(String name) {
        for (ProtocolVersion v : KNOWN) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        throw new IllegalArgumentException("unsupported protocol: " + name);
    }

    static ProtocolList getSupported() {
        return SUPPORTED;
    }

    /**
     * This holds because the versions are canonical instances, so contains matches them by
     * identity.
     */
    boolean isEnabled(ProtocolVersion version) {
        return Arrays.asList(versions).contains(version);
    }

    String[] getNames() {
        String[] names = new String[versions.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = versions[i].name;
        }
        return names;
    }
}
