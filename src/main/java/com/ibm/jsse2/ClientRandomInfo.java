/*
 * Holds the 32-byte random of a hello message. It is either built here from the clock and a
 * generator or read from the peer's message, and it is written and printed as it stands.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * The 32-byte random of a ClientHello or ServerHello: the time in seconds,
 * then 28 random bytes.
 */
final class ClientRandomInfo {

    final byte[] randomBytes = new byte[32];

    ClientRandomInfo(SecureRandom generator) {
        // Seconds since the epoch, cut to an int, are stored big-endian in the first four bytes.
        int time = (int) (System.currentTimeMillis() / 1000);
        randomBytes[0] = (byte) (time >> 24);
        randomBytes[1] = (byte) (time >> 16);
        randomBytes[2] = (byte) (time >> 8);
        randomBytes[3] = (byte) time;
        byte[] random = new byte[28];
        generator.nextBytes(random);
        System.arraycopy(random, 0, randomBytes, 4, 28);
    }

    ClientRandomInfo(HandshakeInput s) throws IOException {
        // The random has a fixed size, so it is read with no length prefix.
        s.read(randomBytes);
    }

    void write(HandshakeOutput s) throws IOException {
        s.write(randomBytes);
    }

    void print(PrintStream s) {
        s.println(HexFormat.of().formatHex(randomBytes));
    }
}
