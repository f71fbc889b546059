/*
 * Reads SSL/TLS records from a stream into one growable buffer whose first 5 bytes hold the record
 * header (content type, two version bytes, two-byte length), with the body starting at offset 5.
 * readFrom fills the buffer, and on the first read it can instead accept an SSL 2.0-style client
 * hello and rewrite it in place as a version 3 handshake record. Callers then decrypt the body
 * with decryptRecord, check and strip the MAC with consumeTrailer, and read the body through the
 * inherited stream methods. advance and flushPending pass consumed bytes to the connection's
 * update, with flushPos marking the end of what was already delivered.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

final class InputRecord
    extends ByteArrayInputStream
    implements RecordStream {

    private Connection connection;
    /**
     * Offset in buf up to which bytes have been handed to the connection; bytes between flushPos
     * and pos are read but not yet delivered.
     */
    private int flushPos;

    /**
     * While firstRecord is false the next readFrom checks for a V2 client hello and sets it true;
     * closed turns readFrom into a no-op.
     */
    private boolean firstRecord, closed;
    private boolean ready;

    private ProtocolVersion version;

    private final static SystemConfig log =
	SystemConfig.forTag(decodeString(""));

    private final static byte[] EMPTY = { };

    InputRecord() {
	// 16665 bytes is only the starting capacity; readRecordBody replaces buf with a larger array
	// for longer records.
	super(new byte[16665]);
	setVersion(ProtocolVersion.DEFAULT_HELLO);
	// Reserve space for the 5-byte record header.
	pos = 5;
	count = pos;
	flushPos = count;
    }

    void setVersion(ProtocolVersion newVersion) {
	this.version = newVersion;
    }

    ProtocolVersion getVersion() {
	return this.version;
    }

    void clearFirstRecord() {
	firstRecord = false;
    }

    void markFirstRecord() {
	firstRecord = true;
    }

    boolean isReady() {
	return ready;
    }

    void setReady(boolean newReady) {
	ready = newReady;
    }

    byte peekContentType() {
	return buf[0];
    }

    void setConnection(Connection newConnection) {
	connection = newConnection;
    }

    Connection getConnection() {
	return this.connection;
    }

    /**
     * spec.compute runs over the content type and the body up to the trailer, and the result is
     * compared byte by byte with the received trailer, which is then cut off by lowering count. No
     * MAC returns true unchanged; a mismatch returns false, as does a record shorter than its
     * trailer, e.g. a 10-byte MAC with count 12 gives trailerStart 2.
     */
    boolean consumeTrailer(CipherSpec spec) {
	int trailerLength = spec.size();
	if (trailerLength == 0) {
	    return true;
	}
	int trailerStart = count - trailerLength;
	if (trailerStart < 5) {
	    return false;
	}
	byte[] expected = spec.compute(peekContentType(), buf, 5,
		trailerStart - 5);
	// A computed MAC whose length differs from spec.size() is an internal inconsistency rather
	// than a bad record, so it throws instead of returning false.
	if (trailerLength != expected.length) {
	    throw new RuntimeException(decodeString(""));
	}
	for (int i = 0; i < trailerLength; ++i) {
	    if (buf[trailerStart + i] != expected[i]) {
		return false;
	    }
	}
	count -= trailerLength;
	return true;
    }

    /**
     * Decrypts in place; the returned plaintext length becomes the body length, so bytes past it
     * fall outside count.
     */
    void decryptRecord(CipherBox box) throws BadPaddingException {
	int length = count - 5;
	count = 5 + box.decrypt(buf, 5,
		length);
    }

    /**
     * Moves pos and flushPos together, so the skipped bytes are never delivered by flushPending.
     */
    void advance(int length) {
	if (length > 0) {
	    pos += length;
	    flushPos = pos;
	}
    }

    void flushPending() {
	int length = pos - flushPos;
	if (length > 0) {
	    deliver(buf, flushPos, length);
	    flushPos = pos;
	}
    }

    /**
     * Optionally prints a hex dump when a debug option is set, then passes the same range to
     * connection.update; a dump failure is ignored so the update still happens.
     */
    private void deliver(byte[] data, int offset, int length) {
	if (log != null && SystemConfig.isEnabled(decodeString(""))) {

	    try {
		HexDumpEncoder encoder = new HexDumpEncoder();
		System.out.println(decodeString("")
			+ length);
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		encoder.encodeBuffer(new ByteArrayInputStream(data, offset, length),
			dump);
		System.out.println(dump.toString(decodeString("")));
	    } catch (IOException ignored) {
	    }
	}
	connection.update(data, offset, length);
    }

    /*
     * Attach the unread bytes of another record to this record, which may
     * still have data pending delivery.
     */
    public void appendFrom(InputRecord other) throws IOException {
	// Pending bytes are delivered first, because the compaction below moves them and resets
	// flushPos.
	flushPending();

	// Shifts unread bytes down to offset 5 so the appended data follows them directly.
	if (pos > 5) {
	    int remaining = count - pos;
	    if (remaining != 0) {
		System.arraycopy(buf, pos, buf, 5, remaining);
	    }
	    pos = 5;
	    flushPos = pos;
	    count = pos + remaining;
	}

	// other.available() is the other record's count - pos, so only its unread bytes are appended.
	int newCount = other.available() + count;

	if (buf.length < newCount) {
	    byte[] grown = new byte[newCount];
	    System.arraycopy(buf, 0, grown, 0, count);
	    buf = grown;
	}

	System.arraycopy(other.buf, other.pos, buf, count, newCount - count);
	count = newCount;
	int pendingLength = other.flushPos - other.pos;

	// pos is 5 here unless it started below 5, as after close set it to 0; that case ends in a
	// protocol error.
	if (pos == 5) {
	    flushPos += pendingLength;
	    other.pos = other.count;
	} else {
	    throw new SSLProtocolException(decodeString(""));
	}
    }

    /**
     * After close, readFrom returns at once and the buffer reads as empty.
     */
    public void close() {
	ready = false;
	closed = true;
	mark = 0;
	pos = 0;
	count = 0;
    }

    /**
     * Loops because one read may return fewer bytes. A negative read is returned as is, dropping
     * the partial total, so callers can tell -1 and -2 apart from a short count.
     */
    private static int readFully(InputStream in, byte[] target, int offset,
	    int length) throws IOException {
	int total = 0;
	for (total = 0; total < length;) {
	    int read = in.read(target, offset + total, length - total);
	    if (read < 0) {
		return read;
	    }
	    total += read;
	}
	return total;
    }

    public void readFrom(InputStream in, OutputStream out)
	    throws IOException {
	if (closed) {
	    return;
	}

	int headerRead = readFully(in, buf, 0, 5);

	if (headerRead == -1) {

	    throw new EOFException(decodeString(""));
	}

	if (headerRead == -2) {
	    throw (SSLException) new SSLException("")
		    .initCause(new BufferUnderflowException());
	}

	if (headerRead != 5) {
	    throw new SSLProtocolException(decodeString("")
		    + headerRead);
	}

	pos = 5;
	flushPos = pos;
	// Only the first record after clearFirstRecord is checked for V2 format; markFirstRecord skips
	// that check.
	if (!firstRecord) {
	    firstRecord = true;
	    // content types 20..23 mark a V3 record, anything else a V2 hello
	    if (buf[0] >= 20
		    && buf[0] <= 23) {
		readRecordBody(in, out);
	    } else {
		readV2Hello(in, out);
	    }
	} else {
	    readRecordBody(in, out);
	}
    }

    private void readRecordBody(InputStream in, OutputStream out)
	    throws IOException {
	// A version below MIN, or with a major number above MAX's, is rejected before the body is
	// read.
	ProtocolVersion recordVersion = ProtocolVersion.valueOf(buf[1],
		buf[2]);
	if (recordVersion.value < ProtocolVersion.MIN.value
		|| recordVersion.major > ProtocolVersion.MAX.major) {
	    throw new SSLException(decodeString("")
		    + recordVersion);
	}

	// Unsigned big-endian length from buf[3..4]; e.g. 0x40 0x00 gives 16384, which fits the
	// starting buffer, while 20000 replaces buf with a 20005-byte array keeping the header.
	count = (buf[3] & 255) << 8;
	count += (buf[4] & 255);

	if (count < 0 || count > 32767) {
	    throw new SSLProtocolException(decodeString("")
		    + count + decodeString("")
		    + buf.length);
	}

	if (count > (buf.length - 5)) {
	    byte[] grown = new byte[count + 5];
	    System.arraycopy(buf, 0, grown, 0, 5);
	    buf = grown;
	}

	// A short read, end of stream included, becomes an SSLException caused by
	// BufferUnderflowException.
	int bodyRead = readFully(in, buf, 5, count);

	if (bodyRead != count) {
	    SSLException error = new SSLException(decodeString(""));
	    if (bodyRead < count) {
		throw (SSLException) error
			.initCause(new BufferUnderflowException());
	    } else {
		throw error;
	    }
	}
	// From here count ends the whole record, header included, while pos stays at 5 so available()
	// is the body length.
	count += 5;
	if (log != null && SystemConfig.isEnabled(decodeString(""))) {
	    if (count < 0 || count > 16660) {
		System.out.println(Thread.currentThread().getName() + decodeString("") 
				+ decodeString("") + count); 
		} 
	    
	    System.out.println(Thread.currentThread().getName() + decodeString("") 
		    + recordVersion
		    + " "
		    + contentTypeName(peekContentType())
		    + decodeString("") 
		    + available());
	}
    }

    /**
     * Handles a first record whose content type is not 20..23; a high bit in buf[0] with buf[2] ==
     * 1 marks a V2 client hello whose buf[3..4] hold the client version.
     */
    private void readV2Hello(InputStream in, OutputStream out)
	    throws IOException {
	if ((buf[0] & 128) != 0
		&& buf[2] == 1) {
	    if (ProtocolVersion.valueOf(
		    buf[3],
	            buf[4]) == ProtocolVersion.SSL20_HELLO) {
		// A hello asking for SSL 2.0 itself gets an empty write and flush, errors ignored, and is
		// then refused.
		try {
		    out.write(EMPTY);
		    out.flush();
		} catch (Exception ignored){
		}

		throw new SSLException(
		    decodeString(""));
	    }
	    // the message type and client version are already in the header
	    int bodyLength = ((buf[0] & 127) << 8) + (buf[1] & 255)
		    - 3;
	    // The 15-bit length in buf[0..1] minus the 3 bytes already read; e.g. 0x80 0x2E gives 46 -
	    // 3 = 43. At least 6 bytes are needed for the three length fields.
	    if (bodyLength < 6) {
		throw new SSLProtocolException("Invalid V2 client hello length: "
			+ bodyLength);
	    }
	    byte[] body = new byte[bodyLength];
	    int bodyRead = readFully(in, body, 0, bodyLength);
	    if (bodyRead == -1) {
		throw new EOFException(decodeString(""));
	    }
	    if (bodyRead == -2) {
		throw (SSLException) new SSLException("")
			.initCause(new BufferUnderflowException());
	    }
	    if (bodyRead != bodyLength) {
		throw new SSLProtocolException(decodeString(""));
	    }
	    // The original V2 bytes from the message type on are delivered before conversion, and
	    // flushPos is then set to count so the rewritten bytes are not delivered again.
	    deliver(buf, 2, 3);
	    deliver(body, 0, bodyLength);
	    convertToV3Hello(body);
	    flushPos = count;
	    if (log != null && SystemConfig.isEnabled(decodeString(""))) {
		System.out
			.println(Thread.currentThread().getName() + decodeString("") 
				+ contentTypeName(peekContentType())
				+ decodeString("") 
				+ available());
	    }
	} else {
	    if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
		throw new SSLException(decodeString(""));
	    }

	    for (int i = 0; i < EMPTY.length; i++) {
		if (buf[i] != EMPTY[i]) {
		    throw new SSLException(
			    decodeString(""));
		}
	    }

	    throw new SSLException(
		    decodeString(""));
	}
    }


    /**
     * The V2 body starts with the cipher spec, session ID and challenge lengths, two bytes each,
     * then those three fields in that order. The client version is copied into both the record
     * header and the hello.
     */
    private void convertToV3Hello(byte[] hello) throws SSLException {
	if (hello.length < 6) {
	    throw new SSLProtocolException("Truncated V2 client hello");
	}
	buf[0] = 22;
	buf[1] = buf[3];
	buf[2] = buf[4];
	buf[5] = HandshakeMessage.CLIENT_HELLO;
	buf[9] = buf[1];
	buf[10] = buf[2];
	// Offset 11 follows the record header (5), the handshake type and 3-byte length (4) and the
	// 2-byte version.
	count = 11;
	int cipherSpecsLength = ((hello[0] & 255) << 8)
		+ (hello[1] & 255);
	int sessionIdLength = ((hello[2] & 255) << 8)
		+ (hello[3] & 255);
	int challengeLength = ((hello[4] & 255) << 8)
		+ (hello[5] & 255);
	int challengeOffset = 6
		+ cipherSpecsLength + sessionIdLength;
	// Each V2 cipher spec is 3 bytes, and all three fields must lie inside the body.
	if (cipherSpecsLength % 3 != 0
		|| challengeOffset + challengeLength > hello.length) {
	    throw new SSLProtocolException("Invalid V2 client hello");
	}
	// Worst case: fixed part, 32-byte random, session ID with its length byte, suite length, two
	// bytes per spec and two compression bytes; e.g. 3 specs and no session ID need 11 + 32 + 1 +
	// 2 + 6 + 2 = 54.
	int required = count + 32 + 1 + sessionIdLength + 2
		+ (cipherSpecsLength / 3) * 2 + 2;
	if (buf.length < required) {
	    byte[] grown = new byte[required];
	    System.arraycopy(buf, 0, grown, 0, buf.length);
	    buf = grown;
	}
	// the challenge becomes the 32-byte random, left-padded or truncated
	if (challengeLength < 32) {
	    // E.g. a 16-byte challenge is preceded by 16 zero bytes.
	    for (int i = 0; i < (32 - challengeLength); i++) {
		buf[count++] = 0;
	    }
	    System.arraycopy(hello, challengeOffset, buf, count, challengeLength);
	    count += challengeLength;
	} else {
	    System.arraycopy(hello, challengeOffset + (challengeLength - 32), buf, count, 32);
	    count += 32;
	}
	int sessionIdOffset = challengeOffset - sessionIdLength;
	buf[count++] = (byte) sessionIdLength;
	System.arraycopy(hello, sessionIdOffset, buf, count, sessionIdLength);
	count += sessionIdLength;
	int cipherSpecsOffset = sessionIdOffset - cipherSpecsLength;
	// suitesEnd starts past the 2-byte suite length, which is filled in after the loop; e.g. specs
	// 00 00 2F and 01 00 80 keep one suite 00 2F, length 2.
	int suitesEnd = count + 2;
	// keep only the cipher specs whose first byte is zero, as two-byte suites
	for (int i = 0; i < cipherSpecsLength; i = i + 3) {
	    if (hello[cipherSpecsOffset + i] == 0) {
		buf[suitesEnd++] = hello[cipherSpecsOffset + i + 1];
		buf[suitesEnd++] = hello[cipherSpecsOffset + i + 2];
	    }
	}
	int suitesLength = (suitesEnd - (count + 2));
	buf[count++] = (byte) (suitesLength >>> 8);
	buf[count++] = (byte) suitesLength;
	count += suitesLength;
	// One compression method, the null method 0.
	buf[count++] = 1;
	buf[count++] = 0;
	// The record length counts everything after the 5-byte header; the handshake length also
	// leaves out the 4-byte handshake header.
	buf[3] = (byte) ((count - 5) >>> 8);
	buf[4] = (byte) (count - 5);
	buf[6] = 0;
	buf[7] = (byte) ((count - 5 - 4) >>> 8);
	buf[8] = (byte) (count - 5 - 4);
	// pos 5 makes the new hello the unread body.
	pos = 5;
    }

    static String contentTypeName(int type) {
	switch (type) {
	case 20:
	    return decodeString("");
	case 21:
	    return decodeString("");
	case 22:
	    return decodeString("");
	case 23:
	    return decodeString("");
	default:
	    return decodeString("") + type;
	}
    }

    /**
     * True only when the body without its trailer is longer than length and length is below 16384;
     * e.g. a 20000-byte body, no MAC and length 16000 gives true, length 16384 gives false.
     */
    boolean overflows(int length, CipherSpec spec) {
	return (count - 5 - spec
		.size()) > length ? length < 16384 : false;
    }

    /**
     * Each character is XORed with one of five fixed keys chosen by its index modulo 5; since XOR
     * is its own inverse, applying it twice restores the input.
     */
    private static String decodeString(String encoded) {
	char[] chars = encoded.toCharArray();
	int length = chars.length;
	int index = 0;
	do {
	    int key;
	    switch (index % 5) {
	    case 0:
		key = 0x45;
		break;
		
	    case 1:
		key = 0x7e;
		break;
		
	    case 2:
		key = 0x04;
		break;
		
	    case 3:
		key = 0x0d;
		break;
		
	    default:
		key = 0x27;
		break;
	    }
	    chars[index] = (char) (chars[index] ^ key);
	    ++index;
	} while (index < length);
	return new String(chars);
    }
}
