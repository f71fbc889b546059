/*
 * Checks that RecordLayer queues written records and drains only whole records, in order, into one
 * or several caller buffers. When the next record does not fit, the test expects an IOException
 * caused by BufferOverflowException, with the target buffer left untouched.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class RecordLayerTest {

    /**
     * Counting bytes let each assertion tell which record and which part of it landed where.
     */
    static byte[] bytes(int length, int first) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    /**
     * Reading through a duplicate leaves the buffer's own position and limit as drained.
     */
    static byte[] window(ByteBuffer b) {
        byte[] out = new byte[b.remaining()];
        b.duplicate().get(out);
        return out;
    }

    @Test
    void wholeRecordsAreDrainedAcrossBuffersInOrder() throws Exception {
        RecordLayer layer = new RecordLayer(HandshakeSSLEngine.PACKET_BUFFER_SIZE);
        layer.write(bytes(5, 0), 0, 5);
        layer.write(bytes(6, 5), 0, 6);
        layer.write(bytes(20, 11), 0, 20);

        ByteBuffer a = ByteBuffer.allocate(3);
        ByteBuffer b = ByteBuffer.allocate(4);
        ByteBuffer c = ByteBuffer.allocate(10);
        c.position(2);
        // The 5- and 6-byte records need 11 of the 15 free bytes (3, then 4, then 8 from c's
        // position 2). They are split across buffer edges. Each buffer then spans what was written
        // from its old position, so c still starts at 2. The 20-byte record does not fit the 4
        // bytes left.
        assertEquals(11, layer.drainToAll(new ByteBuffer[] { a, b, c }));
        assertArrayEquals(bytes(3, 0), window(a));
        assertArrayEquals(bytes(4, 3), window(b));
        assertArrayEquals(bytes(4, 7), window(c));
        assertEquals(2, c.position());
        assertFalse(layer.isEmpty(), "the third record did not fit and waits");

        // 19 bytes is one short of the waiting 20-byte record.
        ByteBuffer small = ByteBuffer.allocate(19);
        IOException e = assertThrows(IOException.class, () -> layer.drainTo(small));
        assertInstanceOf(BufferOverflowException.class, e.getCause());
        assertEquals(0, small.position());

        ByteBuffer big = ByteBuffer.allocate(64);
        assertEquals(20, layer.drainTo(big));
        assertArrayEquals(bytes(20, 11), window(big));
        assertTrue(layer.isEmpty());
    }
}
