package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Gathers an engine's outbound records (handshake, ChangeCipherSpec,
 * alerts), each written whole, until the caller's buffers take them.
 */
final class RecordLayer extends OutputStream {

    private final LinkedList records = new LinkedList();

    /** @param packetSize the size of the largest record, which every caller's buffers can take */
    RecordLayer(int packetSize) {
    }

    public void write(int b) {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /** Takes one whole record. */
    public void write(byte[] b, int off, int len) {
        if (len > 0) {
            byte[] record = new byte[len];
            System.arraycopy(b, off, record, 0, len);
            records.add(record);
        }
    }

    boolean isEmpty() {
        return records.isEmpty();
    }

    int drainTo(ByteBuffer dst) throws IOException {
        return drainToAll(new ByteBuffer[] { dst });
    }

    /**
     * Moves as many whole records as fit into the buffers, in order, and
     * returns their length. Each buffer is left with its position at the start
     * of what it took and its limit at the end. When not even the first record
     * fits, nothing moves: an IOException caused by a BufferOverflowException.
     */
    int drainToAll(ByteBuffer[] dsts) throws IOException {
        int room = 0;
        for (int i = 0; i < dsts.length; i++) {
            room += dsts[i].remaining();
        }
        if (!records.isEmpty() && ((byte[]) records.getFirst()).length > room) {
            throw (IOException) new IOException().initCause(new BufferOverflowException());
        }
        int[] starts = new int[dsts.length];
        for (int i = 0; i < dsts.length; i++) {
            starts[i] = dsts[i].position();
        }
        int produced = 0;
        int d = 0;
        while (!records.isEmpty() && ((byte[]) records.getFirst()).length <= room - produced) {
            byte[] record = (byte[]) records.removeFirst();
            for (int off = 0; off < record.length;) {
                if (!dsts[d].hasRemaining()) {
                    d++;
                    continue;
                }
                int n = Math.min(record.length - off, dsts[d].remaining());
                dsts[d].put(record, off, n);
                off += n;
            }
            produced += record.length;
        }
        for (int i = 0; i < dsts.length; i++) {
            dsts[i].limit(dsts[i].position());
            dsts[i].position(starts[i]);
        }
        return produced;
    }
}
