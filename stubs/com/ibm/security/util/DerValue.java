/*
 * Stand-in for outside code that can't be had here: the provider's DER value,
 * with only what com.ibm.jsse2.util calls. The DER work is handed on to Bouncy Castle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

public class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoded) throws IOException {
        value = ASN1Primitive.fromByteArray(encoded);
    }

    /** Reads a BIT STRING of any length. */
    public BitArray getUnalignedBitString() throws IOException {
        try {
            return new BitArray(ASN1BitString.getInstance(value).getBytes());
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Decodes a directory string to text. */
    public String getAsString() throws IOException {
        if (value instanceof ASN1String) {
            return ((ASN1String) value).getString();
        }
        throw new IOException("not a string: " + value);
    }

    /** The bits of a BIT STRING. */
    public static class BitArray {

        private final byte[] bits;

        BitArray(byte[] bits) {
            this.bits = bits;
        }

        /** The bits packed most significant bit first. */
        public byte[] toByteArray() {
            return bits.clone();
        }
    }
}
