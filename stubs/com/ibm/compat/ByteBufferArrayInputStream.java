/*
 * Stand-in for outside code that can't be had here: an InputStream over a
 * caller's ByteBuffers, read in order from their positions, which it
 * advances. When they run out it returns -2, which the records read as "more
 * input is needed", not as the end of the stream.
 */
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferArrayInputStream extends InputStream {

    private final ByteBuffer[] buffers;

    public ByteBufferArrayInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    public int read() {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return (n < 0) ? n : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i].hasRemaining()) {
                int n = Math.min(len, buffers[i].remaining());
                buffers[i].get(b, off, n);
                return n;
            }
        }
        return -2;
    }
}
