package com.ibm.jsse2;

/**
 * Owns the record an engine reads its input into.
 */
final class RecordReader {

    final InputRecord record = new InputRecord();

    RecordReader(HandshakeHook engine) {
    }
}
