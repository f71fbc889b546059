/*
 * Checks record protection. CBC padding is added on encrypt and checked per protocol version on
 * decrypt. The record MAC is tested for TLS 1.0 (HMAC over sequence number, header and fragment)
 * and for SSL 3.0, and the TLS 1.0 PRF is tested for fixed inputs. The AES cipher has no padding
 * of its own, so CipherBox must do the padding.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordCryptoTest {

    static final byte[] KEY = new byte[16];
    static final byte[] IV = new byte[16];

    /**
     * Each call makes a fresh cipher with the same key and IV, so an encrypting box and a
     * decrypting box pair up. No chaining state carries over from an earlier call. The 16 passed
     * in is the AES block size.
     */
    static CipherBox box(ProtocolVersion version, boolean encrypt) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return new CipherBox(aes, version, 16);
    }

    @Test
    void blockCipherPadsOnEncryptAndStripsOnDecrypt() throws Exception {
        // The data sits at offset 5 of a larger buffer to check that the box honours the offset
        // and works in place. Five bytes padded to one block give 16.
        byte[] buf = new byte[64];
        byte[] data = "hello".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(data, 0, buf, 5, data.length);
        int sealed = box(ProtocolVersion.TLS10, true).encrypt(buf, 5, data.length);
        assertEquals(16, sealed);
        // A full 16-byte block still needs at least the padding-length byte, so a whole extra
        // block is added: 16 + 16 = 32.
        assertEquals(32, box(ProtocolVersion.TLS10, true).encryptedSize(16));
        // decrypt returns the length left after the padding is stripped, here 5, at the same
        // offset.
        int opened = box(ProtocolVersion.TLS10, false).decrypt(buf, 5, sealed);
        assertArrayEquals(data, Arrays.copyOfRange(buf, 5, 5 + opened));
    }

    @Test
    void paddingIsCheckedByVersion() throws Exception {
        // padding length 3, but the padding bytes are not all 3
        byte[] plain = new byte[16];
        // The last byte claims 3 bytes of padding, but the bytes before it are not 3. TLS 1.0
        // checks every padding byte and rejects this. SSL 3.0 checks only the length and returns
        // 16 - 3 - 1 = 12.
        plain[15] = 3;
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        byte[] sealed = aes.doFinal(plain);

        assertThrows(BadPaddingException.class, () -> box(ProtocolVersion.TLS10, false).decrypt(sealed.clone(), 0, 16));
        assertEquals(12, box(ProtocolVersion.SSL30, false).decrypt(sealed.clone(), 0, 16));

        // A padding length of 16 plus its length byte is more than the 16-byte record. A 15-byte
        // input is not a whole block, and it is rejected as well.
        plain[15] = 16; // longer than a block: SSL 3.0 refuses it too
        byte[] tooLong = aes.doFinal(plain);
        assertThrows(BadPaddingException.class, () -> box(ProtocolVersion.SSL30, false).decrypt(tooLong, 0, 16));
        assertThrows(BadPaddingException.class, () -> box(ProtocolVersion.TLS10, false).decrypt(new byte[15], 0, 15));
    }

    @Test
    void tlsMacIsTheHmacOverSequenceHeaderAndFragment() throws Exception {
        // The MAC is expected to equal HMAC-SHA1 over an 8-byte sequence number, then type 23,
        // version 3,1, a 2-byte length of 3, and bytes 2 to 4 of buf. The loop expects sequence 0
        // and then 1, so compute advances its own counter on each call.
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 7);
        CipherSpec spec = new CipherSpec(CipherSuiteConstants.M_SHA, ProtocolVersion.TLS10, key);
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] buf = {9, 9, 1, 2, 3};

        for (int seq = 0; seq < 2; seq++) {
            hmac.update(new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) seq, 23, 3, 1, 0, 3});
            hmac.update(buf, 2, 3);
            assertArrayEquals(hmac.doFinal(), spec.compute((byte) 23, buf, 2, 3));
        }
        assertEquals(20, spec.size());
    }

    @Test
    void ssl3MacUsesThePads() throws Exception {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 5);
        CipherSpec spec = new CipherSpec(CipherSuiteConstants.M_MD5, ProtocolVersion.SSL30, key);
        // SSL 3.0's MAC input has the sequence number, type 22, the length 0,2 and the fragment
        // 4,2, but no version bytes, unlike TLS. The JDK's SslMacMD5 gives the expected value.
        Mac sslMac = Mac.getInstance("SslMacMD5");
        sslMac.init(new SecretKeySpec(key, "SslMacMD5"));
        sslMac.update(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 2, 4, 2});
        assertArrayEquals(sslMac.doFinal(), spec.compute((byte) 22, new byte[] {4, 2}, 0, 2));
    }

    @Test
    void prfMatchesTheTls10Vector() throws Exception {
        // The secret is 48 counting bytes and the seed is 64 counting bytes, split into two
        // 32-byte halves that follow the label. compute fills all 40 bytes of out, which is 80 hex
        // digits.
        byte[] secret = new byte[48];
        byte[] seed = new byte[64];
        for (int i = 0; i < 64; i++) {
            seed[i] = (byte) (0xa0 + i);
            if (i < 48) {
                secret[i] = (byte) i;
            }
        }
        byte[] out = new byte[40];
        Prf.compute(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"), secret,
                "key expansion".getBytes(StandardCharsets.US_ASCII),
                Arrays.copyOf(seed, 32), Arrays.copyOfRange(seed, 32, 64), out);
        assertEquals("529a10903cf770e814eb0c1bbd34d1494cbd83e8ac28ed68df4ffb6cdf25bbac89b4242d564db8d5",
                HexFormat.of().formatHex(out));
    }
}
