/*
 * Stand-in for outside code that can't be had here: an InputStream over a
 * caller's ByteBuffer, reading from its position and advancing it; -2 when
 * it runs out, as ByteBufferArrayInputStream.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;

public class ByteBufferInputStream extends ByteBufferArrayInputStream {

    public ByteBufferInputStream(ByteBuffer buffer) {
        super(new ByteBuffer[] { buffer });
    }
}
