/*
 * Reads handshake message fields from an input record. Every read, mark, reset and skip goes
 * straight to the record, so this stream and any code using the record directly share one
 * position. The typed getters read unsigned big-endian integers of one, two or three bytes and
 * byte strings with a one- or two-byte length prefix. Reaching the end of the data becomes an
 * SSLProtocolException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads the fields of handshake messages, big-endian, from the handshake
 * record. The record hands the bytes read on to the handshake digests.
 */
final class HandshakeInput extends InputStream {

    final InputRecord record;

    HandshakeInput(InputRecord record) {
        this.record = record;
    }

    public int read() throws IOException {
        return record.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return record.read(b, off, len);
    }

    /**
     * Reports mark support because mark and reset are handed to the record.
     */
    public boolean markSupported() {
        return true;
    }

    public void mark(int readLimit) {
        record.mark(readLimit);
    }

    public void reset() {
        record.reset();
    }

    public long skip(long n) {
        return record.skip(n);
    }

    /** Hands the bytes read so far on to the handshake digests. */
    void flushPending() {
        record.flushPending();
    }

    int getInt8() throws IOException {
        int b = read();
        // A read returns -1 at the end of the data, which would otherwise pass for a byte value.
        if (b < 0) {
            throw new SSLProtocolException("handshake message too short");
        }
        return b;
    }

    int getInt16() throws IOException {
        // The left operand is evaluated first, so the first byte read is the high one: 0x01 then
        // 0x02 gives 258.
        return (getInt8() << 8) | getInt8();
    }

    int getInt24() throws IOException {
        // The first byte read is the highest: 00 01 00 gives 256.
        return (getInt8() << 16) | getInt16();
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    private byte[] getBytes(int length) throws IOException {
        byte[] b = new byte[length];
        // A zero length skips the read and gives an empty array; a short read fails instead of
        // returning a partly filled one.
        if (length > 0 && read(b, 0, length) != length) {
            throw new SSLProtocolException("handshake message too short");
        }
        return b;
    }
}
