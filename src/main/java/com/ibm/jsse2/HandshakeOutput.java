/*
 * Writes handshake message fields into one handshake output record and passes it to the connection
 * hook whenever it fills up and on each flush. The typed putters write big-endian integers and
 * byte strings with a length prefix. A message can therefore span several records, and the caller
 * flushes after each message to send the rest.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the fields of handshake messages, big-endian, into the handshake
 * record, which goes to the peer when it is full or flushed.
 */
final class HandshakeOutput extends OutputStream {

    final OutputRecord record;
    private final HandshakeHook peer;

    HandshakeOutput(OutputRecord record, HandshakeHook peer) {
        this.record = record;
        this.peer = peer;
    }

    public void write(int b) throws IOException {
        // The record is flushed before the byte when it is full, never after, so a write never
        // overflows it.
        if (record.remainingCapacity() == 0) {
            flush();
        }
        record.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (record.remainingCapacity() == 0) {
                flush();
            }
            // Each chunk is capped by the free space: 100 bytes with 40 free go as 40, then a
            // flush, then the remaining 60.
            int n = Math.min(len, record.remainingCapacity());
            record.write(b, off, n);
            off += n;
            len -= n;
        }
    }

    /** Sends what the record holds. */
    public void flush() throws IOException {
        peer.writeRecord(record);
    }

    void putInt8(int i) throws IOException {
        write(i);
    }

    void putInt16(int i) throws IOException {
        // write(int) keeps only the low eight bits, so the shifts give the bytes high first:
        // 0x0102 is written as 01 then 02.
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) throws IOException {
        write(i >> 16);
        putInt16(i);
    }

    void putBytes8(byte[] b) throws IOException {
        putInt8(b.length);
        // write(byte[]) goes to the chunked write above, so long strings are split across records.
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
