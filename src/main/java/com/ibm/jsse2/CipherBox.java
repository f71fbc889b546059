package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk cipher of the records in one direction, working in place. Block
 * ciphers pad to the block size: the last byte is the padding length and,
 * from TLS 1.0 on, every padding byte holds it. The ciphers come from
 * CryptoFactory.
 */
final class CipherBox {

    static final CipherBox NULL = new CipherBox(null, null, 0);

    private final Cipher cipher;
    private final ProtocolVersion version;
    private final int blockSize;

    CipherBox(Cipher cipher, ProtocolVersion version, int blockSize) {
        this.cipher = cipher;
        this.version = version;
        this.blockSize = blockSize;
    }

    static CipherBox newCipherBox(ProtocolVersion version, CipherSuite.BulkCipher bulk,
            byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
        if (bulk == CipherSuiteConstants.B_NULL) {
            return NULL;
        }
        String algorithm = bulk.name.split("/")[0];
        try {
            Cipher cipher = CryptoFactory.getCipherByName(bulk.name);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, algorithm),
                    iv.length == 0 ? null : new IvParameterSpec(iv));
            return new CipherBox(cipher, version, iv.length);
        } catch (GeneralSecurityException e) {
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(bulk.name).initCause(e);
        }
    }

    /** Pads and encrypts buf[off..off+len); returns the new length. */
    int encrypt(byte[] buf, int off, int len) {
        if (cipher == null) {
            return len;
        }
        int newLen = encryptedSize(len);
        for (int i = off + len; i < off + newLen; i++) {
            buf[i] = (byte) (newLen - len - 1);
        }
        try {
            return cipher.update(buf, off, newLen, buf, off);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** Decrypts buf[off..off+len) and strips the padding; returns the new length. */
    int decrypt(byte[] buf, int off, int len) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        if (blockSize > 0 && (len == 0 || len % blockSize != 0)) {
            throw new BadPaddingException("not a multiple of the block size: " + len);
        }
        try {
            cipher.update(buf, off, len, buf, off);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        if (blockSize == 0) {
            return len;
        }
        int padLen = buf[off + len - 1] & 0xff;
        int newLen = len - padLen - 1;
        if (newLen < 0) {
            throw new BadPaddingException("padding longer than the record");
        }
        if (version.value >= ProtocolVersion.TLS10.value) {
            for (int i = off + newLen; i < off + len; i++) {
                if ((buf[i] & 0xff) != padLen) {
                    throw new BadPaddingException("bad padding byte");
                }
            }
        } else if (padLen >= blockSize) {
            throw new BadPaddingException("padding longer than a block");
        }
        return newLen;
    }

    /** The length of len bytes once padded for encryption. */
    int encryptedSize(int len) {
        if (blockSize == 0) {
            return len;
        }
        return len + blockSize - (len % blockSize);
    }
}
