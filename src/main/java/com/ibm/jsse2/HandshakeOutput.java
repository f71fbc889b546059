package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the fields of handshake messages, big-endian, into the handshake
 * record.
 */
final class HandshakeOutput extends OutputStream {

    final OutputRecord record;

    HandshakeOutput(OutputRecord record) {
        this.record = record;
    }

    public void write(int b) throws IOException {
        record.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        record.write(b, off, len);
    }

    void putInt8(int i) throws IOException {
        write(i);
    }

    void putInt16(int i) throws IOException {
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) throws IOException {
        write(i >> 16);
        putInt16(i);
    }

    void putBytes8(byte[] b) throws IOException {
        putInt8(b.length);
        write(b);
    }

    void putBytes16(byte[] b) throws IOException {
        putInt16(b.length);
        write(b);
    }

    void putBytes24(byte[] b) throws IOException {
        putInt24(b.length);
        write(b);
    }
}
