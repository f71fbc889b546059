package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version. The known versions are canonical instances,
 * so versions are compared with ==; value orders them.
 */
final class ProtocolVersion {

    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");

    // the accepted range of record versions
    static final ProtocolVersion MIN = SSL30;
    static final ProtocolVersion MAX = TLS10;

    // the version of new records and the null session
    static final ProtocolVersion DEFAULT = TLS10;

    // the version of the records before one is negotiated
    static final ProtocolVersion DEFAULT_HELLO = SSL30;

    final int value;
    final byte major;
    final byte minor;
    final String name;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        this.major = (byte) (value >>> 8);
        this.minor = (byte) value;
        this.name = name;
    }

    static ProtocolVersion valueOf(int major, int minor) {
        int value = ((major & 0xff) << 8) | (minor & 0xff);
        if (value == SSL30.value) {
            return SSL30;
        } else if (value == TLS10.value) {
            return TLS10;
        } else if (value == SSL20_HELLO.value) {
            return SSL20_HELLO;
        }
        return new ProtocolVersion(value, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
    }

    public String toString() {
        return name;
    }
}
