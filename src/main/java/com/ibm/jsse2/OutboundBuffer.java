package com.ibm.jsse2;

/**
 * Owns the record an engine gathers the caller's application data into.
 */
final class OutboundBuffer {

    final OutputRecord record = new OutputRecord((byte) 23);

    OutboundBuffer(HandshakeHook engine) {
    }
}
