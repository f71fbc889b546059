package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLKeyException;

/**
 * CLIENT_KEY_EXCHANGE for RSA: a 48-byte premaster secret, the offered
 * version then random bytes, encrypted (PKCS#1) with the server's key. From
 * TLS 1.0 on the encrypted value has a two-byte length.
 */
final class RsaClientKeyExchange extends HandshakeMessage {

    final byte[] preMasterSecret = new byte[48];
    private final byte[] encrypted;
    private final boolean tls;

    RsaClientKeyExchange(ProtocolVersion version, ProtocolVersion helloVersion, SecureRandom random,
            PublicKey key) throws IOException {
        random.nextBytes(preMasterSecret);
        preMasterSecret[0] = helloVersion.major;
        preMasterSecret[1] = helloVersion.minor;
        tls = version.value >= ProtocolVersion.TLS10.value;
        try {
            Cipher rsa = CryptoFactory.getCipherByName("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key, random);
            encrypted = rsa.doFinal(preMasterSecret);
        } catch (GeneralSecurityException e) {
            throw (SSLKeyException) new SSLKeyException("RSA premaster secret").initCause(e);
        }
    }

    int messageType() {
        return CLIENT_KEY_EXCHANGE;
    }

    int bodyLength() {
        return encrypted.length + (tls ? 2 : 0);
    }

    void writeBody(HandshakeOutput s) throws IOException {
        if (tls) {
            s.putBytes16(encrypted);
        } else {
            s.write(encrypted);
        }
    }

    void print(PrintStream s) {
        s.println("ClientKeyExchange, RSA premaster secret of " + encrypted.length + " bytes encrypted");
    }
}
