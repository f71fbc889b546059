/*
 * Builds one outgoing SSL/TLS record in a growable buffer whose first 5 bytes stay free for the
 * header, while the inherited write methods append the body from offset 5. appendMac and
 * applyCipher add the MAC and encrypt the body in place; writeTo or gather then fills in the
 * header, sends the whole record and resets for the next. flushPending passes body bytes to the
 * connection's update, with flushPos marking what was already delivered. When the hello version is
 * SSL20_HELLO, a first handshake record holding a client hello is rewritten in SSL 2.0 format
 * instead of getting a V3 header.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

final class OutputRecord extends ByteArrayOutputStream implements RecordStream {

    // the connection this record is part of
    private Connection connection;

    // position indicator how much data was already flushed
    private int flushPos;

    // the content type (handshake, application_data etc.) of this record
    private final byte contentType;

    // true until the first record has been written
    private boolean firstRecord;

    /**
     * Version placed in each V3 header that writeTo and gather build.
     */
    private ProtocolVersion writeVersion = ProtocolVersion.DEFAULT;

    /**
     * Only SSL20_HELLO here enables the V2 hello rewrite checked by isClientHello.
     */
    private ProtocolVersion helloVersion = ProtocolVersion.DEFAULT_HELLO;

    private final static SystemConfig log = SystemConfig
	    .forTag(OutputRecord.decodeString(""));

    /**
     * Indexed by the second suite byte in addCipherSuite to emit an extra mapped spec; -1 means no
     * mapping.
     */
    private static int[] firstBytes = { };
    private static int[] secondBytes = { };

    OutputRecord(byte type) {
	super(bufferSize(type));
	firstRecord = true;
	// reserve space for the 5-byte record header
	count = 5;
	this.contentType = type;
	flushPos = count;
    }

    /**
     * Content types 20 and 21 start with 283 bytes, all others with 16665; the inherited write
     * methods grow the buffer as needed.
     */
    private static int bufferSize(byte type) {
	if (type == 20
		|| type == 21) {
	    return 283;
	} else {
	    return 16665;
	}
    }

    synchronized void setWriteVersion(ProtocolVersion newVersion) {
	writeVersion = newVersion;
    }

    synchronized void setHelloVersion(ProtocolVersion newVersion) {
	helloVersion = newVersion;
    }

    /**
     * super.reset sets count to 0, so the header reserve is restored and nothing counts as
     * pending.
     */
    public synchronized void reset() {
	super.reset();
	count = 5;
	flushPos = count;
    }

    void setConnection(Connection newConnection) {
	connection = newConnection;
    }

    void flushPending() {
	int length = count - flushPos;
	if (length > 0) {
	    deliver(buf, flushPos, length);
	    flushPos = count;
	}
    }

    /**
     * Dump and update both start at flushPos rather than offset, which matches the range only when
     * offset equals flushPos, as in flushPending; flushPos then moves to count.
     */
    private void deliver(byte[] data, int offset, int length) {
	if (log != null
		&& SystemConfig.isEnabled(OutputRecord.decodeString("")) ) { 
	    try {
		HexDumpEncoder encoder = new HexDumpEncoder();
		System.out.println(OutputRecord.decodeString("")
			+ length);
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		encoder
			.encodeBuffer(new ByteArrayInputStream(data, flushPos,
				length), dump);
		System.out.println(dump.toString(OutputRecord
			.decodeString("")));
	    } catch (IOException ignored) {
	    }
	}
	connection.update(data, flushPos, length);
	flushPos = count;
    }

    boolean isEmpty() {
	return count == 5;
    }

    /**
     * For handshake records the body is delivered before the MAC is appended, so the MAC bytes are
     * never delivered; the MAC covers the content type and the body from offset 5.
     */
    void appendMac(CipherSpec spec) throws IOException {
	if (contentType == 22) {
	    flushPending();
	}
	if (spec.size() != 0) {
	    write(spec.compute(contentType, buf, 5,
		    count - 5));
	}
    }

    /**
     * count is set from the encrypted length the cipher returns.
     */
    void applyCipher(CipherBox box) {
	int length = count - 5;
	count = 5 + box.encrypt(buf, 5, length);
    }

    /**
     * 16384 is the largest body this class allows; e.g. a 1000-byte body leaves 15384.
     */
    final int remainingCapacity() {
	return 16384 - (count - 5);
    }

    final byte getContentType() {
	return contentType;
    }

    /**
     * Writes the whole record from offset 0 and then resets; a record with only the header writes
     * nothing.
     */
    public void writeTo(OutputStream out) throws IOException {
	if (count == 5) {
	    return;
	}
	int length = count - 5;

	if (length < 0) {
	    throw new SSLException(
		    OutputRecord.decodeString("")
			    + length);
	}

	if (log != null
		&& (SystemConfig
			.isEnabled(OutputRecord.decodeString("")) || SystemConfig
		.isEnabled(OutputRecord.decodeString("")))
		&& (log != null
			&& SystemConfig
				.isEnabled(OutputRecord.decodeString("")) || getContentType() == 20)) {
	    System.out.println(Thread.currentThread().getName()
		    + OutputRecord.decodeString("") + writeVersion
		    + " " + InputRecord.contentTypeName(getContentType())
		    + OutputRecord.decodeString("") + length);
	}
	// hello starts at buf[9], past the 5-byte record header and the 4-byte handshake header.
	if (firstRecord && isClientHello()) {
	    // convert to a V2 client hello
	    byte[] hello = new byte[length - 4];
	    System.arraycopy(buf, 9, hello, 0, hello.length);
	    convertToV2Hello(hello);
	    // connection.reset is called, then the V2 bytes from offset 2, past the 2-byte length, are
	    // delivered.
	    connection.reset();
	    flushPos = 2;
	    flushPending();
	    if (log != null
		    && SystemConfig.isEnabled(OutputRecord.decodeString(""))) {
		System.out.println(Thread.currentThread().getName()
			+ OutputRecord.decodeString("")
			+ OutputRecord.decodeString("")
			+ (count - 2));
	    }
	} else {
	    // header info for V3
	    buf[0] = contentType;
	    buf[1] = writeVersion.major;
	    buf[2] = writeVersion.minor;
	    // Big-endian body length; e.g. 300 gives 0x01 0x2C.
	    buf[3] = (byte) (length >> 8);
	    buf[4] = (byte) length;
	}
	firstRecord = false;
	out.write(buf, 0, count);
	reset();

    }

    /**
     * Builds the header as writeTo does but copies the record into the given buffers in order;
     * returns the bytes copied, or 0 for an empty record.
     */
    int gather(ByteBuffer[] buffers) throws IOException {
	if (this.count == 5) {
	    return 0;
	}
	int length = this.count - 5;
	if (length < 0) {
	    throw new SSLException(
		    OutputRecord.decodeString("")
			    + length);
	}

	if (log != null
		&& (SystemConfig
			.isEnabled(OutputRecord.decodeString("")) || SystemConfig
		.isEnabled(OutputRecord.decodeString("")))
		&& (log != null
			&& SystemConfig
				.isEnabled(OutputRecord.decodeString("")) || getContentType() == 20)) { 
	    System.out.println(Thread.currentThread().getName()
		    + OutputRecord.decodeString("") + writeVersion
		    + " " + InputRecord.contentTypeName(getContentType())
		    + OutputRecord.decodeString("") + length);
	}
	if (firstRecord && isClientHello()) {
	    // convert to a V2 client hello
	    byte[] hello = new byte[length - 4];
	    System.arraycopy(buf, 9, hello, 0, hello.length);
	    convertToV2Hello(hello);
	    connection.reset();
	    flushPos = 2;
	    flushPending();
	    if (log != null
		    && SystemConfig.isEnabled(OutputRecord.decodeString(""))) {
		System.out.println(Thread.currentThread().getName()
			+ OutputRecord.decodeString("")
			+ OutputRecord.decodeString("")
			+ (this.count - 2));
	    }
	} else {
	    // header info for V3
	    buf[0] = contentType;
	    buf[1] = writeVersion.major;
	    buf[2] = writeVersion.minor;
	    buf[3] = (byte) (length >> 8);
	    buf[4] = (byte) length;
	}

	firstRecord = false;
	int available = 0;
	for (int i = 0; i < buffers.length; i++) {
	    available += buffers[i].remaining();
	}
	// If the buffers together cannot hold the whole record, it is discarded by reset before the
	// IOException is thrown.
	if (available < this.count) {
	    reset();
	    throw (IOException) new IOException()
		    .initCause(new BufferOverflowException());
	}
	int offset = 0;
	int remain = this.count;
	int total = this.count;
	// E.g. a 100-byte record with buffers of 60 and 80 remaining puts 60 bytes in the first and 40
	// in the second; any later buffer ends with limit equal to position.
	for (int i = 0; i < buffers.length; i++) {
	    int space = buffers[i].remaining();
	    int position = buffers[i].position();
	    if (remain > space) {
		buffers[i].put(buf, offset, space);
		offset += space;
		remain -= space;
	    } else if (remain > 0) {
		buffers[i].put(buf, offset, remain);
		remain = 0;
	    }
	    // expose the written bytes: limit at the end, position back at the start
	    buffers[i].limit(buffers[i].position());
	    buffers[i].position(position);
	}
	reset();
	return total;
    }

    /**
     * buf[43] is the session ID length, after the 5-byte header, 4-byte handshake header, 2-byte
     * version and 32-byte random, so only a hello with an empty session ID is converted.
     */
    private boolean isClientHello() {
	return firstRecord
		&& (helloVersion == ProtocolVersion.SSL20_HELLO)
		&& contentType == 22
		&& buf[5] == HandshakeMessage.CLIENT_HELLO
		&& buf[43] == 0;
    }

    // only called on hello message
    private void convertToV2Hello(byte[] hello) throws SSLException {
	// Suites follow the version (2), the random (32) and the session ID with its length byte,
	// hello[34].
	int suitesOffset = 34 + 1
		+ hello[34];
	int suiteCount = ((hello[suitesOffset] & 255) << 8)
		+ (hello[suitesOffset + 1] & 255);
	suitesOffset += 2;
	// The V3 suite list length is in bytes, two per suite.
	suiteCount = suiteCount / 2;
	int specsLength = 0;
	// cipher specs start after the 11-byte V2 header
	count = 11;

	for (int i = 0; i < suiteCount; i++) {
	    byte first = hello[suitesOffset++];
	    byte second = hello[suitesOffset++];

	    specsLength += addCipherSuite(first, second);
	}
	// Message type 1, the client version, the cipher spec length, an empty session ID and a
	// 32-byte challenge copied from the V3 random.
	buf[2] = 1;
	buf[3] = hello[0];
	buf[4] = hello[1];

	buf[5] = (byte) (specsLength >>> 8);
	buf[6] = (byte) specsLength;
	buf[7] = 0;
	buf[8] = 0;
	buf[9] = 0;
	buf[10] = 32;
	System.arraycopy(hello, 2, buf, count, 32);
	count += 32;
	// the 2-byte length field does not count itself
	count -= 2;
	// E.g. two unmapped suites give 6 spec bytes, count 11 + 6 + 32 = 49 and a length of 47, so
	// buf[0] is 0x80 and buf[1] is 0x2F.
	buf[0] = (byte) (count >>> 8);
	buf[0] |= (byte) 128; // length field 2-bytes
	buf[1] = (byte) count;
	count += 2;
    }

    // writes the suite as a 3-byte V2 cipher spec, plus a mapped spec where the tables have one
    private int addCipherSuite(byte first, byte second) {
	// The returned 3 or 6 is the number of bytes added, which convertToV2Hello sums into the spec
	// length.
	int written = 0;

	buf[count++] = 0;
	buf[count++] = first;
	buf[count++] = second;
	if (((second & 255) <= 10)
		&& (firstBytes[second] != -1)) {
	    buf[count++] = (byte) firstBytes[second];
	    buf[count++] = 0;
	    buf[count++] = (byte) secondBytes[second];
	    written = 6;
	} else {
	    written = 3;
	}

	return written;
    }

    /**
     * True when the body plus MAC, after encryption and with the 5-byte header, comes to at most
     * limit bytes.
     */
    boolean fits(int limit, CipherSpec spec, CipherBox box) {
	int trailerLength = spec.size();
	int recordSize = box.encryptedSize(count - 5 + trailerLength)
		+ 5;
	return recordSize <= limit;
    }

    /**
     * Each character is XORed with one of five fixed keys picked by its index modulo 5, so a
     * second call restores the input.
     */
    private static String decodeString(String encoded) {
	char[] chars = encoded.toCharArray();
	int length = chars.length;
	int index = 0;
	do {
	    int key;
	    switch (index % 5) {
	    case 0:
		key = 0x5c;
		break;
		
	    case 1:
		key = 0x58;
		break;
		
	    case 2:
		key = 0x2d;
		break;
		
	    case 3:
		key = 0x2f;
		break;
		
	    default:
		key = 0x12;
		break;
	    }
	    chars[index] = (char) (chars[index] ^ key);
	    ++index;
	} while (index < length);
	return new String(chars);
    }
}
