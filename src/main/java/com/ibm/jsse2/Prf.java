/*
 * Derives TLS 1.0 key material by XORing two HMAC expansions into the caller's array. compute
 * joins label and seed parts into one seed and splits the secret into two halves. P_MD5 of the
 * first half and P_SHA-1 of the second both go into the same output through xorHash. xorHash
 * chains hmac calls, and hmac resets the digest it is given, so one MessageDigest pair can serve
 * many calls in turn.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The TLS 1.0 pseudo-random function (RFC 2246, section 5): P_MD5 over the
 * first half of the secret XOR P_SHA-1 over the second half.
 */
final class Prf {

    static final byte[] CLIENT_FINISHED_LABEL = "client finished".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SERVER_FINISHED_LABEL = "server finished".getBytes(StandardCharsets.US_ASCII);
    static final byte[] MASTER_SECRET_LABEL = "master secret".getBytes(StandardCharsets.US_ASCII);
    static final byte[] KEY_EXPANSION_LABEL = "key expansion".getBytes(StandardCharsets.US_ASCII);
    static final byte[] CLIENT_WRITE_KEY_LABEL = "client write key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SERVER_WRITE_KEY_LABEL = "server write key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] IV_BLOCK_LABEL = "IV block".getBytes(StandardCharsets.US_ASCII);

    static final byte[] EMPTY = {};

    private Prf() {
    }

    /**
     * Fills out with PRF(secret, label, seedPart1 + seedPart2), using the
     * two given digests.
     */
    static void compute(MessageDigest md5, MessageDigest sha, byte[] secret,
            byte[] label, byte[] seedPart1, byte[] seedPart2, byte[] out) {
        byte[] seed = new byte[label.length + seedPart1.length + seedPart2.length];
        System.arraycopy(label, 0, seed, 0, label.length);
        System.arraycopy(seedPart1, 0, seed, label.length, seedPart1.length);
        System.arraycopy(seedPart2, 0, seed, label.length + seedPart1.length, seedPart2.length);

        // The half rounds up, so an odd-length secret shares its middle byte: with 47 bytes, half
        // is 24, MD5 keys on bytes 0..23 and SHA-1 on bytes 23..46.
        int half = (secret.length + 1) / 2;
        // xorHash only XORs into out, so it must start at zero.
        Arrays.fill(out, (byte) 0);
        xorHash(md5, Arrays.copyOfRange(secret, 0, half), seed, out);
        xorHash(sha, Arrays.copyOfRange(secret, secret.length - half, secret.length), seed, out);
    }

    // out ^= P_hash(secret, seed)
    private static void xorHash(MessageDigest md, byte[] secret, byte[] seed, byte[] out) {
        byte[] a = seed;
        // A(0) is the seed and A(i) is HMAC(secret, A(i-1)); each chunk is HMAC(secret, A(i) +
        // seed), and the last chunk is cut where out ends. For 48 bytes, MD5 gives three 16-byte
        // chunks, and SHA-1 gives two 20-byte chunks plus 8 bytes of a third.
        for (int pos = 0; pos < out.length;) {
            a = hmac(md, secret, EMPTY, a, 0, a.length);
            byte[] chunk = hmac(md, secret, a, seed, 0, seed.length);
            for (int i = 0; i < chunk.length && pos < out.length; i++) {
                out[pos++] ^= chunk[i];
            }
        }
    }

    /**
     * HMAC (RFC 2104) with the given digest over first followed by
     * data[off..off+len).
     */
    static byte[] hmac(MessageDigest md, byte[] key, byte[] first, byte[] data, int off, int len) {
        md.reset();
        // A key longer than the 64-byte block is replaced by its digest; the reset above ensures
        // that digest starts clean.
        if (key.length > 64) {
            key = md.digest(key);
        }
        byte[] pad = new byte[64];
        for (int i = 0; i < 64; i++) {
            pad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x36);
        }
        md.update(pad);
        md.update(first);
        md.update(data, off, len);
        byte[] inner = md.digest();
        // XORing with 0x36 ^ 0x5c turns the inner pad into the outer pad in place.
        for (int i = 0; i < 64; i++) {
            pad[i] ^= 0x36 ^ 0x5c;
        }
        md.update(pad);
        return md.digest(inner);
    }
}
