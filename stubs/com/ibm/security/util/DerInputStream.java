/*
 * Stand-in for outside code that can't be had here: the provider's DER reader,
 * with only what com.ibm.jsse2.util calls. The DER work is handed on to Bouncy Castle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /** Reads one OCTET STRING and gives its contents. */
    public byte[] getOctetString() throws IOException {
        try {
            return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data)).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
