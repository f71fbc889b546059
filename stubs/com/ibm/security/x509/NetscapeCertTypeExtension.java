/*
 * Stand-in for outside code that can't be had here: the provider's Netscape
 * certificate type extension, with only what com.ibm.jsse2.util calls. The bits
 * are named as the JDK's own extension names them.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    /** netscape-cert-type, 2.16.840.1.113730.1.1 */
    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    /** The bit names, bit 0 first; bit 4 has none. */
    private static final List<String> NAMES = Arrays.asList("ssl_client", "ssl_server",
            "s_mime", "object_signing", null, "ssl_ca", "s_mime_ca", "object_signing_ca");

    private final byte[] bits;

    /** From the bit string's bytes, most significant bit first. */
    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    /** Whether the named bit is set; an unknown name is an IOException. */
    public Object get(String name) throws IOException {
        int bit = NAMES.indexOf(name);
        if (bit < 0) {
            throw new IOException("unknown certificate type: " + name);
        }
        return Boolean.valueOf(bit / 8 < bits.length && (bits[bit / 8] & (0x80 >> (bit % 8))) != 0);
    }
}
