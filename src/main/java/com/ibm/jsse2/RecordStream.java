package com.ibm.jsse2;

/**
 * Marks the record streams, InputRecord and OutputRecord.
 */
interface RecordStream {
}
