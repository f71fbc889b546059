/*
 * Computes the MAC of each record in one direction and counts that direction's records itself, so
 * every call must follow the record order and each instance serves a single direction. The input
 * is a header built from the 8-byte counter, the content type, the version (TLS only) and the
 * length, followed by the fragment. From TLS 1.0 on this goes through an HMAC. For SSL 3.0 it goes
 * through two rounds of the digest with the inner and outer pads. A spec without a digest gives an
 * empty MAC.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The MAC of the records in one direction: the SSL 3.0 MAC with its pads, or
 * from TLS 1.0 on the HMAC, over the sequence number, the content type, the
 * version (TLS only), the length and the fragment. The sequence number is
 * kept here.
 */
final class CipherSpec {

    static final CipherSpec NULL = new CipherSpec();

    /**
     * The pads are 48 bytes for MD5 and 40 for SHA-1.
     */
    static final byte[] MD5_PAD1 = pad(0x36, 48);
    static final byte[] MD5_PAD2 = pad(0x5c, 48);
    static final byte[] SHA_PAD1 = pad(0x36, 40);
    static final byte[] SHA_PAD2 = pad(0x5c, 40);

    private final MessageDigest md;
    private final byte[] secret;
    private final ProtocolVersion version;
    /**
     * A big-endian 64-bit record counter, starting at zero.
     */
    private final byte[] sequence = new byte[8];

    private CipherSpec() {
        md = null;
        secret = null;
        version = null;
    }

    CipherSpec(CipherSuite.ProtocolFamily family, ProtocolVersion version, byte[] key)
            throws NoSuchAlgorithmException {
        // A family with MAC size 0 gets no digest and behaves like NULL.
        this.md = (family.macSize == 0) ? null : MessageDigest.getInstance(family.name);
        this.secret = key;
        this.version = version;
    }

    private static byte[] pad(int value, int length) {
        byte[] pad = new byte[length];
        Arrays.fill(pad, (byte) value);
        return pad;
    }

    int size() {
        return (md == null) ? 0 : md.getDigestLength();
    }

    byte[] compute(byte type, byte[] buf, int off, int len) {
        if (md == null) {
            return new byte[0];
        }
        boolean tls = version.value >= ProtocolVersion.TLS10.value;
        // copyOf fills the header with the counter and then zeros: 13 bytes for TLS (counter,
        // type, two version bytes, two length bytes) or 11 for SSL 3.0.
        byte[] header = Arrays.copyOf(sequence, tls ? 13 : 11);
        header[8] = type;
        if (tls) {
            header[9] = version.major;
            header[10] = version.minor;
        }
        header[header.length - 2] = (byte) (len >> 8);
        header[header.length - 1] = (byte) len;
        // The counter is incremented after it was copied into the header, so this record uses the
        // old value. The increment runs from the last byte with carry, so ...00 FF becomes ...01
        // 00.
        for (int i = 7; i >= 0 && ++sequence[i] == 0; i--) {
        }

        if (tls) {
            return Prf.hmac(md, secret, header, buf, off, len);
        }
        // A 16-byte digest selects the MD5 pads; any other size uses the SHA-1 pads.
        boolean md5 = size() == 16;
        md.update(secret);
        md.update(md5 ? MD5_PAD1 : SHA_PAD1);
        md.update(header);
        md.update(buf, off, len);
        // digest resets the digest, so the outer round starts fresh.
        byte[] inner = md.digest();
        md.update(secret);
        md.update(md5 ? MD5_PAD2 : SHA_PAD2);
        return md.digest(inner);
    }
}
