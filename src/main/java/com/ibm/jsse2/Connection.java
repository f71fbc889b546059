package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The running MD5 and SHA-1 digests of the handshake messages of a
 * connection. The getters give copies, so that a caller can finish one while
 * the running digests go on.
 */
final class Connection {

    private final MessageDigest md5;
    private final MessageDigest sha;

    Connection() {
        try {
            md5 = MessageDigest.getInstance("MD5");
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    void update(byte[] data, int offset, int length) {
        md5.update(data, offset, length);
        sha.update(data, offset, length);
    }

    void reset() {
        md5.reset();
        sha.reset();
    }

    MessageDigest getMd5() {
        return copy(md5);
    }

    MessageDigest getSha() {
        return copy(sha);
    }

    private static MessageDigest copy(MessageDigest digest) {
        try {
            return (MessageDigest) digest.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
