package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLKeyException;

/**
 * CLIENT_KEY_EXCHANGE for RSA: a 48-byte premaster secret, the offered
 * version then random bytes, encrypted (PKCS#1) with the server's key. From
 * TLS 1.0 on the encrypted value has a two-byte length. The client writes it,
 * the server reads and decrypts it.
 */
final class RsaClientKeyExchange extends HandshakeMessage {

    final byte[] preMasterSecret;
    private final byte[] encrypted;
    private final boolean tls;

    RsaClientKeyExchange(ProtocolVersion version, ProtocolVersion helloVersion, SecureRandom random,
            PublicKey key) throws IOException {
        preMasterSecret = randomPreMaster(helloVersion, random);
        tls = version.value >= ProtocolVersion.TLS10.value;
        try {
            Cipher rsa = CryptoFactory.getCipherByName("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key, random);
            encrypted = rsa.doFinal(preMasterSecret);
        } catch (GeneralSecurityException e) {
            throw (SSLKeyException) new SSLKeyException("RSA premaster secret").initCause(e);
        }
    }

    /**
     * Reads and decrypts the premaster secret. When it does not decrypt, or
     * does not start with the version the client offered, the handshake goes
     * on with a random premaster secret and fails at the Finished messages,
     * which tells an attacker nothing (RFC 2246, 7.4.7.1).
     */
    RsaClientKeyExchange(ProtocolVersion version, ProtocolVersion clientVersion, SecureRandom random,
            HandshakeInput input, int length, PrivateKey key) throws IOException {
        tls = version.value >= ProtocolVersion.TLS10.value;
        if (tls) {
            encrypted = input.getBytes16();
        } else {
            encrypted = new byte[length];
            input.read(encrypted);
        }
        byte[] decrypted = null;
        try {
            Cipher rsa = CryptoFactory.getCipher("RSA/ECB/PKCS1Padding", key);
            rsa.init(Cipher.DECRYPT_MODE, key);
            decrypted = rsa.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
        }
        if (decrypted == null || decrypted.length != 48
                || decrypted[0] != clientVersion.major || decrypted[1] != clientVersion.minor) {
            decrypted = randomPreMaster(clientVersion, random);
        }
        preMasterSecret = decrypted;
    }

    private static byte[] randomPreMaster(ProtocolVersion version, SecureRandom random) {
        byte[] preMaster = new byte[48];
        random.nextBytes(preMaster);
        preMaster[0] = version.major;
        preMaster[1] = version.minor;
        return preMaster;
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
