package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * CLIENT_KEY_EXCHANGE for Diffie-Hellman: the client's public value with a
 * two-byte length, or nothing when the value is in the client's certificate
 * (fixed DH). The client writes it, the server reads it.
 */
final class DhClientKeyExchange extends HandshakeMessage {

    private final byte[] publicValue;

    DhClientKeyExchange() {
        publicValue = null;
    }

    DhClientKeyExchange(BigInteger publicValue) {
        this.publicValue = toBytes(publicValue);
    }

    DhClientKeyExchange(HandshakeInput input) throws IOException {
        publicValue = input.getBytes16();
    }

    /** The client's public value. */
    BigInteger getPublicValue() {
        return new BigInteger(1, publicValue);
    }

    int messageType() {
        return CLIENT_KEY_EXCHANGE;
    }

    int bodyLength() {
        return (publicValue == null) ? 0 : 2 + publicValue.length;
    }

    void writeBody(HandshakeOutput s) throws IOException {
        if (publicValue != null) {
            s.putBytes16(publicValue);
        }
    }

    void print(PrintStream s) {
        s.println("ClientKeyExchange, DH" + (publicValue == null ? ", fixed" : ""));
    }
}
