/*
 * Models the SSLv3/TLS handshake messages as subclasses that can each be built from local
 * handshake state and, for every class that has one, parsed back from a HandshakeInput. write()
 * frames a message as one type byte, a 24-bit body length and the body, so each subclass's
 * bodyLength() must equal the bytes its writeBody() emits. The key exchange, CertificateVerify and
 * Finished messages feed nonces, key parameters, a session secret and running handshake digests
 * into a CombinedSignature or MessageDigest, and calling digest() on those digests resets them.
 * Detailed print() output appears only when the static debug config exists and
 * SystemConfig.isEnabled agrees.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Base of all handshake messages; a subclass supplies messageType, bodyLength, writeBody and
 * print, and shares the framing in write() and the toBytes helper.
 */
abstract class HandshakeMessage implements CipherSuiteConstants {

    /**
     * These codes are the handshake type bytes sent in the message header; the values between 2
     * and 11 and between 16 and 20 have no message class here.
     */
    final static byte HELLO_REQUEST = 0;
    final static byte CLIENT_HELLO = 1;
    final static byte SERVER_HELLO = 2;

    final static byte CERTIFICATE = 11;
    final static byte SERVER_KEY_EXCHANGE = 12;
    final static byte CERTIFICATE_REQUEST = 13;
    final static byte SERVER_HELLO_DONE = 14;
    final static byte CERTIFICATE_VERIFY = 15;
    final static byte CLIENT_KEY_EXCHANGE = 16;

    final static byte FINISHED = 20;

    abstract int messageType();

    /*
     * The bodyLength method returns the length of the message body in bytes.
     */
    abstract int bodyLength();

    /*
     * The writeBody() method outputs the message body to the output stream.
     */
    abstract void writeBody(HandshakeOutput s) throws IOException;

    /*
     * The print() method prints the contents of the message on the output
     * stream.
     */
    abstract void print(PrintStream s) throws IOException;

    /**
     * Looked up once when the class loads; when it is null, every print() below writes only its
     * one-line summary.
     */
    static final SystemConfig debug = SystemConfig.forTag(decodeString(""));

    /*
     * The write() method outputs the message header and body to the given
     * output stream.
     */
    public final void write(HandshakeOutput s) throws IOException {
	// The limit is 1 << 24 = 16777216, because the header carries the length in three bytes, so
	// the largest body allowed is 16777215 bytes.
	int len = bodyLength();
	if (len >= (1 << 24))
	    throw new SSLException(
		    decodeString("") + messageType()
			    + decodeString("") + len);
	// The type byte goes first, then the 24-bit length; bodyLength() is called a second time here,
	// so it must return the same value on both calls and match exactly what writeBody emits.
	s.write(messageType());
	s.putInt24(bodyLength());
	writeBody(s);
    }

    /*
     * CLIENT_HELLO
     */
    static final class ClientHello extends HandshakeMessage {
	int messageType() {
	    return CLIENT_HELLO;
	}

	/**
	 * When built for sending, sessionId and suites start null and must be set by the caller before
	 * bodyLength or writeBody run, or those calls fail on a null reference.
	 */
	ProtocolVersion version;
	ClientRandomInfo random;
	SessionId sessionId;
	CipherSuiteList suites;
	byte[] compression;

	/**
	 * A one-entry list holding compression method 0, the null method; every ClientHello built for
	 * sending shares this array.
	 */
	private static final byte[] NULL_COMPRESSION = { 0 };

	ClientHello(SecureRandom generator, ProtocolVersion currentVersion) {
	    this.version = currentVersion;
	    this.random = new ClientRandomInfo(generator);
	    this.compression = NULL_COMPRESSION;
	}

	int bodyLength() {
	    // The 38 fixed bytes are 2 for the version, 32 for the random, 1 for the session id
	    // length, 2 for the suite list length and 1 for the compression list length; with
	    // sessionId.length() of 32, ten suites and null compression the body is 38 + 32 + 20 + 1 =
	    // 91 bytes.
	    return 38 // version, random and the fixed length fields
		    + sessionId.length()
		    + suites.size() * 2 // encoded suites
		    + compression.length; // encoded compr methods
	}

	/*
	 * Reads a ClientHello message from the input stream.
	 */
	ClientHello(HandshakeInput s) throws IOException {
	    // Java evaluates arguments left to right, so the first byte read is the major version and
	    // the second the minor.
	    version = ProtocolVersion.valueOf(s.getInt8(), s.getInt8());
	    random = new ClientRandomInfo(s);
	    sessionId = new SessionId(s.getBytes8());
	    // The cipher suite list parses its own two-byte length prefix and suite codes from the
	    // stream.
	    suites = new CipherSuiteList(s);
	    // The compression list is read with a one-byte length prefix and kept as received, without
	    // checking which methods it offers.
	    compression = s.getBytes8();
	}

	/**
	 * Fields are written in the same order the parsing constructor reads them, so a message
	 * written here parses back field for field.
	 */
	void writeBody(HandshakeOutput s) throws IOException {
	    s.putInt8(version.major);
	    s.putInt8(version.minor);
	    random.write(s);
	    s.putBytes8(sessionId.getId());
	    suites.writeTo(s);
	    s.putBytes8(compression);
	}

	void print(PrintStream s) throws IOException {
	    s.println(decodeString("") + version);
	    // Past the version line, the random, session id, suites and compression bytes are printed
	    // only when debugging is configured and enabled.
	    if (HandshakeMessage.debug != null
		    && SystemConfig.isEnabled(decodeString(""))) {
		s.print(decodeString(""));
		random.print(s);
		s.print(decodeString(""));
		s.println(sessionId);
		s.println(decodeString("") + suites);
		SystemConfig.printBytes(s, decodeString(""),
			compression);
		s.println(decodeString(""));
	    }
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    // Each character is XORed with one of five fixed keys chosen by its index modulo 5; inside
	    // this class an unqualified decodeString call resolves to this private method, not to the
	    // outer class's one with different keys.
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x1d);
		    break;
		case 1:
		    c = (char)(c ^ 0x70);
		    break;
		case 2:
		    c = (char)(c ^ 0x56);
		    break;
		case 3:
		    c = (char)(c ^ 0x5b);
		    break;
		default:
		    c = (char)(c ^ 0x14);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * SERVER_HELLO
     */
    static final class ServerHello extends HandshakeMessage {
	int messageType() {
	    return SERVER_HELLO;
	}

	ProtocolVersion version;
	ClientRandomInfo random;
	SessionId sessionId;
	CipherSuite suite;
	byte compression;

	/**
	 * Leaves every field null; the caller fills version, random, sessionId and suite before the
	 * message is sized or written.
	 */
	ServerHello() {
	}

	int bodyLength() {
	    return 38 + sessionId.length();
	    // major & minor version:2, random:32, session:len(1+x), cipher:2,
	    // compress:1
	}

	/*
	 * Construct a ServerHello, reading data from the input stream.
	 */
	ServerHello(HandshakeInput s) throws IOException {
	    version = ProtocolVersion.valueOf(s.getInt8(), s.getInt8());
	    random = new ClientRandomInfo(s);
	    sessionId = new SessionId(s.getBytes8());
	    // The suite is rebuilt from two bytes, high byte first, mirroring how writeBody splits it.
	    suite = CipherSuite.valueOf(s.getInt8(), s.getInt8());
	    compression = (byte) s.getInt8();
	}

	void writeBody(HandshakeOutput s) throws IOException {
	    s.putInt8(version.major);
	    s.putInt8(version.minor);
	    random.write(s);
	    s.putBytes8(sessionId.getId());
	    // The suite code goes out big-endian: a value of 0x002F is written as 0x00 followed by
	    // 0x2F.
	    s.putInt8(suite.value >> 8);
	    s.putInt8(suite.value & 0x0ff);
	    s.putInt8(compression);
	}

	void print(PrintStream s) throws IOException {
	    s.println(decodeString("") + version);
	    if (HandshakeMessage.debug != null
		    && SystemConfig.isEnabled(decodeString(""))) {
		s.print(decodeString(""));
		random.print(s);
		s.print(decodeString(""));
		s.println(sessionId);
		s.println(decodeString("") + suite);
		s.println(decodeString("") + compression);
		s.println(decodeString(""));
	    }
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    // Same XOR-by-index-modulo-5 scheme, with this class's own five keys.
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x52);
		    break;
		case 1:
		    c = (char)(c ^ 0x08);
		    break;
		case 2:
		    c = (char)(c ^ 0x16);
		    break;
		case 3:
		    c = (char)(c ^ 0x44);
		    break;
		default:
		    c = (char)(c ^ 0x34);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * SERVER_KEY_EXCHANGE for RSA
     */
    static final class RsaServerKeyExchange extends ServerKeyExchange {

	/**
	 * The RSA key parts are held as unsigned big-endian bytes with no sign byte, exactly as they
	 * travel on the wire.
	 */
	private byte[] modulus;
	private byte[] exponent;
	private byte[] signature;

	/**
	 * Created by either constructor; the sending path signs with it, and the receiving path keeps
	 * it for a later verifySignature call.
	 */
	private CombinedSignature sig;

	/**
	 * Signer and verifier must hash identical bytes: client nonce, server nonce, then modulus and
	 * exponent each behind a two-byte big-endian length, so a 128-byte modulus is preceded by
	 * 0x00, 0x80.
	 */
	private void updateSignature(byte[] clntNonce, byte[] svrNonce)
		throws SignatureException {
	    sig.update(clntNonce);
	    sig.update(svrNonce);

	    int tmp;

	    tmp = modulus.length;
	    sig.update((byte) (tmp >> 8));
	    sig.update((byte) (tmp & 0x0ff));
	    sig.update(modulus);

	    tmp = exponent.length;
	    sig.update((byte) (tmp >> 8));
	    sig.update((byte) (tmp & 0x0ff));
	    sig.update(exponent);
	}

	/*
	 * Creates this RSA server key exchange message. We sign the ephemeral
	 * RSA key and store it.
	 */
	RsaServerKeyExchange(PublicKey ephemeralKey, PrivateKey privateKey,
		ClientRandomInfo clnt, ClientRandomInfo svr, SecureRandom rand)
		throws GeneralSecurityException {

	    // The ephemeral key must be an RSAPublicKey; any other key type fails here with a
	    // ClassCastException.
	    RSAPublicKey rsaKey = (RSAPublicKey) ephemeralKey;
	    // toBytes drops the sign byte BigInteger adds when the top bit is set, so the length
	    // prefix counts only the value's bytes.
	    modulus = toBytes(rsaKey.getModulus());
	    exponent = toBytes(rsaKey.getPublicExponent());

	    String keyAlgorithm = privateKey.getAlgorithm();
	    // The signature scheme is chosen from the private key's algorithm name, compared
	    // case-insensitively; every other name takes the second branch.
	    if (keyAlgorithm.equalsIgnoreCase(decodeString(""))) {
		sig = new CombinedSignature(privateKey,
			decodeString(""));
	    } else {
		sig = new CombinedSignature(privateKey,
			decodeString(""));
	    }

	    // The signature must be initialised before updateSignature feeds it, and sign() comes last
	    // because it consumes everything fed so far.
	    sig.initSign(privateKey, rand);
	    updateSignature(clnt.randomBytes, svr.randomBytes);
	    signature = sig.sign();
	}

	/*
	 * Read RSA server key exchange from message stream
	 */
	RsaServerKeyExchange(HandshakeInput input,
		PublicKey publicKey,
		int messageSize)
		throws IOException, NoSuchAlgorithmException {
	    // The verifier scheme depends only on whether the peer's key is a DSA key; every other key
	    // type takes the second branch.
	    if (publicKey instanceof DSAPublicKey) {
		sig = new CombinedSignature(decodeString(""));
	    } else {
		sig = new CombinedSignature(decodeString(""));
	    }

	    // The three fields are read in wire order, each with a two-byte length; the signature is
	    // stored but not checked until verifySignature is called.
	    modulus = input.getBytes16();
	    exponent = input.getBytes16();
	    signature = input.getBytes16();
	}

	/*
	 * Get the ephemeral RSA public key
	 */
	PublicKey getPublicKey() {
	    try {
		// Passing signum 1 to BigInteger makes both byte arrays read as positive numbers even when
		// their top bit is set; any failure in building the key comes back as an unchecked
		// RuntimeException.
		return KeyFactory
			.getInstance(decodeString(""),
				ProviderSelector.getProvider())
			.generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, modulus),
					new BigInteger(1, exponent)));
	    } catch (Exception e) {
		throw new RuntimeException(e);
	    }
	}

	/*
	 * Verify the signed temporary key
	 */
	boolean verifySignature(PublicKey publicKey,
		ClientRandomInfo clnt, ClientRandomInfo svr)
		throws GeneralSecurityException {

	    // Uses the CombinedSignature chosen when the message was parsed and feeds it the same byte
	    // sequence the signer used.
	    sig.initVerify(publicKey);
	    updateSignature(clnt.randomBytes, svr.randomBytes);
	    return sig.verify(signature);
	}

	int bodyLength() {
	    // The 6 covers three two-byte length prefixes; a 128-byte modulus, 3-byte exponent and
	    // 128-byte signature give 6 + 259 = 265.
	    return 6 + modulus.length + exponent.length + signature.length;
	}

	/*
	 * Write RSA server key exchange
	 */
	void writeBody(HandshakeOutput s) throws IOException {
	    s.putBytes16(modulus);
	    s.putBytes16(exponent);
	    s.putBytes16(signature);
	}

	/*
	 * Print RSA server key exchange
	 */
	void print(PrintStream s) throws IOException {
	    s.println(decodeString(""));
	    if (HandshakeMessage.debug != null
		    && SystemConfig.isEnabled(decodeString(""))) {
		// Only the modulus and exponent are dumped; the signature bytes are not printed.
		SystemConfig.printBytes(s, decodeString(""), modulus);
		SystemConfig.printBytes(s, decodeString(""), exponent);
	    }
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    // Same XOR-by-index-modulo-5 scheme, with this class's own keys.
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x7d);
		    break;
		case 1:
		    c = (char)(c ^ 0x68);
		    break;
		case 2:
		    c = (char)(c ^ 0x20);
		    break;
		case 3:
		    c = (char)(c ^ 0x39);
		    break;
		default:
		    c = (char)(c ^ 0x3c);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * CERTIFICATE_REQUEST ... sent from server to client
     */
    static final class CertificateRequest extends HandshakeMessage {
	int messageType() {
	    return CERTIFICATE_REQUEST;
	}

	/**
	 * Client certificate type codes as carried in the request's type list; print() names each one,
	 * and a code outside 1 to 6 is printed as a number.
	 */
	final static int RSA_SIGN = 1;
	final static int DSS_SIGN = 2;
	final static int RSA_FIXED_DH = 3;
	final static int DSS_FIXED_DH = 4;
	final static int RSA_EPHEMERAL_DH = 5;
	final static int DSS_EPHEMERAL_DH = 6;

	/**
	 * Fixed type lists the sending constructor chooses from; the chosen array is shared, not
	 * copied.
	 */
	private final static byte[] rsaDssTypes = {
		(byte) (RSA_SIGN & 0x0ff), (byte) (DSS_SIGN & 0x0ff) };
	private final static byte[] dssTypes = { (byte) (DSS_SIGN & 0x0ff) };
	private final static byte[] rsaTypes = { (byte) (RSA_SIGN & 0x0ff) };

	byte[] certificateTypes;
	DistinguishedName[] distinguishedNames;

	/**
	 * One distinguished name per trusted certificate, taken from its subject, in the same order as
	 * the array.
	 */
	CertificateRequest(X509Certificate[] trustedCertificates,
		CipherSuite.KeyExchange keyExchange)
		throws IOException {
	    distinguishedNames = new DistinguishedName[trustedCertificates.length];
	    for (int i = 0; i < trustedCertificates.length; i++) {
		X500Principal subject = trustedCertificates[i]
			.getSubjectX500Principal();
		distinguishedNames[i] = new DistinguishedName(subject);
	    }

	    // Plain or export RSA key exchange asks for RSA or DSS signing certificates, DHE_RSA for
	    // RSA only, and every other key exchange for DSS only.
	    if ((keyExchange == CipherSuiteConstants.K_RSA)
		    || (keyExchange == CipherSuiteConstants.K_RSA_EXPORT)) {
		certificateTypes = rsaDssTypes;
	    } else if (keyExchange == CipherSuiteConstants.K_DHE_RSA) {
		certificateTypes = rsaTypes;
	    } else {
		certificateTypes = dssTypes;
	    }
	}

	/*
	 * Read a certificate request from the input stream.
	 */
	CertificateRequest(HandshakeInput in) throws IOException {
	    // The type list comes with a one-byte length; the next two bytes give the total length of
	    // all encoded names.
	    certificateTypes = in.getBytes8();
	    int len = in.getInt16();
	    ArrayList v = new ArrayList();

	    // Each name uses two length bytes plus its body, and dn.length() counts both, so the loop
	    // subtracts the full size of each name until fewer than 3 bytes remain.
	    while (len >= 3) {
		DistinguishedName dn = new DistinguishedName(in);
		v.add(dn);
		len -= dn.length();
	    }
	    // Any remainder is a framing error: with len 10 and one 8-byte name the count ends at 10 -
	    // 10 = 0, but with len 5 and a 4-byte name it ends at 5 - 6 = -1 and this throws.
	    if (len != 0) {
		throw new SSLProtocolException(decodeString(""));
	    }
	    distinguishedNames = (DistinguishedName[]) v
		    .toArray(new DistinguishedName[v.size()]);
	}

	/**
	 * Converts each name in order; a malformed encoding stops the conversion with an
	 * SSLProtocolException from getX500Principal.
	 */
	X500Principal[] getAuthorities() throws IOException {
	    X500Principal[] ret = new X500Principal[distinguishedNames.length];
	    for (int i = 0; i < distinguishedNames.length; i++) {
		ret[i] = distinguishedNames[i].getX500Principal();
	    }
	    return ret;
	}

	/*
	 * How long is this message?
	 */
	int bodyLength() {
	    // One byte for the type list length, the types, two bytes for the name list length, then
	    // each name with its own two-byte prefix; two types and names of 50 and 70 bytes give 1 +
	    // 2 + 2 + 52 + 72 = 129.
	    int len = 1 + certificateTypes.length + 2;

	    for (int i = 0; i < distinguishedNames.length; i++) {
		len += distinguishedNames[i].length();
	    }
	    return len;
	}

	void writeBody(HandshakeOutput out) throws IOException {
	    // The list length field counts every name's two-byte prefix as well as its bytes, the same
	    // quantity the receiving loop subtracts.
	    int dnLen = 0;

	    for (int i = 0; i < distinguishedNames.length; i++) {
		dnLen += distinguishedNames[i].length();
	    }
	    out.putBytes8(certificateTypes); // uint8 ClientCertificateType
	    // types<1..2^8-1>;
	    out.putInt16(dnLen); // DistinguishedName
	    // certificate_authorities<0..2^16-1>;

	    for (int i = 0; i < distinguishedNames.length; i++) {
		distinguishedNames[i].write(out);
	    }
	}

	void print(PrintStream out) throws IOException {
	    out.println(decodeString(""));
	    if (HandshakeMessage.debug != null
		    && SystemConfig.isEnabled(decodeString(""))) {
		out.print(decodeString(""));
		for (int i = 0; i < certificateTypes.length; i++) {
		    // The byte is compared against the int constants; codes 1 to 6 fit in a byte, so they
		    // match directly.
		    switch (certificateTypes[i]) {
		    case RSA_SIGN:
			out.print(decodeString(""));
			break;
		    case DSS_SIGN:
			out.print(decodeString(""));
			break;
		    case RSA_FIXED_DH:
			out.print(decodeString(""));
			break;
		    case DSS_FIXED_DH:
			out.print(decodeString(""));
			break;
		    case RSA_EPHEMERAL_DH:
			out.print(decodeString(""));
			break;
		    case DSS_EPHEMERAL_DH:
			out.print(decodeString(""));
			break;
		    default:
			out.print(decodeString("") + certificateTypes[i]);
			break;
		    }
		    // separator between entries only
		    if (i != certificateTypes.length - 1) {
			out.print(decodeString(""));
		    }
		}
		out.println();
		out.println(decodeString(""));
		for (int i = 0; i < distinguishedNames.length; i++) {
		    distinguishedNames[i].print(out);
		}
	    }
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    // Same XOR-by-index-modulo-5 scheme, with this class's own keys.
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x23);
		    break;
		case 1:
		    c = (char)(c ^ 0x2f);
		    break;
		case 2:
		    c = (char)(c ^ 0x40);
		    break;
		case 3:
		    c = (char)(c ^ 0x58);
		    break;
		default:
		    c = (char)(c ^ 0x0a);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * Encoded X.500 name of a certificate authority, as carried in a
     * CertificateRequest.
     */
    static final class DistinguishedName {
	/**
	 * The DER encoding of the name, read from the wire or taken from X500Principal.getEncoded.
	 */
	byte[] name;

	DistinguishedName(HandshakeInput input) throws IOException {
	    // The name is read with a two-byte length prefix, which is why length() adds 2.
	    name = input.getBytes16();
	}

	DistinguishedName(X500Principal principal) {
	    name = principal.getEncoded();
	}

	/**
	 * X500Principal rejects malformed bytes with IllegalArgumentException; that is turned into an
	 * SSLProtocolException keeping the original as its cause.
	 */
	X500Principal getX500Principal() throws IOException {
	    try {
		return new X500Principal(name);
	    } catch (IllegalArgumentException e) {
		throw (SSLProtocolException) new SSLProtocolException(e
			.getMessage()).initCause(e);
	    }
	}

	/*
	 * Encoded length including the two byte length prefix.
	 */
	int length() {
	    return 2 + name.length;
	}

	void write(HandshakeOutput output) throws IOException {
	    output.putBytes16(name);
	}

	void print(PrintStream output) throws IOException {
	    // Unlike getX500Principal, a malformed name here surfaces as the IllegalArgumentException
	    // from X500Principal.
	    X500Principal principal = new X500Principal(name);
	    output.println("" + principal.toString() + "");
	}
    }

    /*
     * CERTIFICATE_VERIFY ... sent after client sends signature-capable
     * certificates, to verify.
     */
    static final class CertificateVerify extends HandshakeMessage {
	int messageType() {
	    return CERTIFICATE_VERIFY;
	}

	/**
	 * Holds the signature bytes, either produced by the sending constructor or read from the peer.
	 */
	private byte[] signature;

	/*
	 * Create a CertificateVerify message. Uses the specified private key.
	 */
	CertificateVerify(ProtocolVersion protocolVersion,
		Connection connection, PrivateKey privateKey, byte[] sessionSecret,
		SecureRandom sr) throws GeneralSecurityException {
	    // The private key's algorithm name picks the signature scheme and also how the handshake
	    // digests are fed into it.
	    String algorithm = privateKey.getAlgorithm();
	    CombinedSignature sig = createSignature(
		    protocolVersion,
		    algorithm,
		    privateKey);
	    sig.initSign(privateKey, sr);
	    updateSignature(sig, protocolVersion,
		    connection, algorithm, sessionSecret);
	    signature = sig.sign();
	}

	/*
	 * Get the certificate verify message
	 */
	CertificateVerify(HandshakeInput input) throws IOException {
	    // Only the signature is read here; checking it needs the handshake digests and the peer's
	    // key, passed later to verify.
	    signature = input.getBytes16();
	}

	/*
	 * Verify the certificate verify message.
	 */
	boolean verify(ProtocolVersion protocolVersion,
		Connection connection,
		PublicKey publicKey, byte[] sessionSecret)
		throws GeneralSecurityException {
	    // Rebuilds the same byte stream the signer hashed, taking the digests from the connection,
	    // and checks the stored signature against it.
	    String algorithm = publicKey.getAlgorithm();
	    CombinedSignature sig = createSignature(
		    protocolVersion,
		    algorithm);
	    sig.initVerify(publicKey);
	    updateSignature(sig, protocolVersion,
		    connection, algorithm, sessionSecret);
	    return sig.verify(signature);
	}

	/*
	 * Verify the certificate verify message.
	 */
	boolean verify(ProtocolVersion protocolVersion,
		MessageDigest md5, MessageDigest sha,
		PublicKey publicKey, byte[] sessionSecret) throws GeneralSecurityException {
	    // Same check as the other verify, but with digests supplied by the caller instead of taken
	    // from the connection.
	    String algorithm = publicKey.getAlgorithm();
	    CombinedSignature sig = createSignature(
		    protocolVersion,
		    algorithm);
	    sig.initVerify(publicKey);
	    updateSignature(sig, protocolVersion,
		    md5, sha, algorithm, sessionSecret);
	    return sig.verify(signature);
	}

	/**
	 * Exactly two algorithm names are accepted; for the second, the scheme also depends on whether
	 * the version is TLS 1.0 or later, and any other name throws SignatureException naming the
	 * algorithm.
	 */
	private static CombinedSignature createSignature(
		ProtocolVersion protocolVersion, String algorithm) throws GeneralSecurityException {
	    CombinedSignature sig;
	    if (algorithm.equals(decodeString(""))) {
		sig = new CombinedSignature(decodeString(""));
	    } else if (algorithm.equals(decodeString(""))) {
		if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
		    sig = new CombinedSignature(decodeString(""));
		} else {
		    sig = new CombinedSignature(decodeString(""));
		}
	    } else {
		throw new SignatureException(decodeString("") + algorithm);
	    }
	    return sig;
	}

	/**
	 * Signing counterpart of the other createSignature, with the same algorithm and version
	 * choices, binding the private key into the signature.
	 */
	private static CombinedSignature createSignature(
		ProtocolVersion protocolVersion, String algorithm,
		PrivateKey privateKey) throws GeneralSecurityException {
	    CombinedSignature sig;
	    if (algorithm.equals(decodeString(""))) {
		sig = new CombinedSignature(privateKey, decodeString(""));
	    } else if (algorithm.equals(decodeString(""))) {
		if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
		    sig = new CombinedSignature(privateKey, decodeString(""));
		} else {
		    sig = new CombinedSignature(privateKey, decodeString(""));
		}
	    } else {
		throw new SignatureException(decodeString("") + algorithm);
	    }
	    return sig;
	}

	/**
	 * For the first algorithm both digests go to the signature through setDigests, after an SSLv3
	 * secret-and-pad pass when the version is below TLS 1.0; for the other algorithm only the SHA
	 * digest is used.
	 */
	private static void updateSignature(CombinedSignature sig,
		ProtocolVersion protocolVersion, Connection connection,
		String algorithm, byte[] sessionSecret) throws SignatureException {
	    MessageDigest md5 = connection.getMd5();
	    MessageDigest sha = connection.getSha();

	    // Versions are compared by their numeric value, so every version from TLS 1.0 up takes the
	    // TLS path.
	    boolean tls = (protocolVersion.value >= ProtocolVersion.TLS10.value);

	    if (algorithm.equals(decodeString(""))) {
		if (!tls) {
		    hashSsl3(md5,
			    CipherSpec.MD5_PAD1,
			    CipherSpec.MD5_PAD2,
			    sessionSecret);
		    hashSsl3(sha,
			    CipherSpec.SHA_PAD1,
			    CipherSpec.SHA_PAD2,
			    sessionSecret);
		}
		sig.setDigests(md5, sha);
	    } else {
		if (tls) {
		    // sha.digest() both returns and resets the digest, so the handshake hash it held is
		    // consumed by this call.
		    sig.update(sha.digest());
		} else {
		    // SSLv3 path: the inner hash over the handshake messages, secret and first pad is
		    // finished here, and the secret, second pad and inner hash go straight into the
		    // signature, whose own hashing completes the outer hash.
		    sha.update(sessionSecret);
		    sha.update(CipherSpec.SHA_PAD1);
		    byte[] innerHash = sha.digest();
		    sig.update(sessionSecret);
		    sig.update(CipherSpec.SHA_PAD2);
		    sig.update(innerHash);
		}
	    }
	}

	/**
	 * Same feeding rules as the Connection variant, working on digests passed in by the caller.
	 */
	private static void updateSignature(CombinedSignature sig,
		ProtocolVersion protocolVersion,
		MessageDigest md5, MessageDigest sha, String algorithm,
		byte[] sessionSecret) throws SignatureException {
	    boolean tls = (protocolVersion.value >= ProtocolVersion.TLS10.value);

	    if (algorithm.equals(decodeString(""))) {
		if (!tls) {
		    hashSsl3(md5,
			    CipherSpec.MD5_PAD1,
			    CipherSpec.MD5_PAD2,
			    sessionSecret);
		    hashSsl3(sha,
			    CipherSpec.SHA_PAD1,
			    CipherSpec.SHA_PAD2,
			    sessionSecret);
		}
		sig.setDigests(md5, sha);
	    } else {
		if (tls) {
		    sig.update(sha.digest());
		} else {
		    sha.update(sessionSecret);
		    sha.update(CipherSpec.SHA_PAD1);
		    byte[] innerHash = sha.digest();
		    sig.update(sessionSecret);
		    sig.update(CipherSpec.SHA_PAD2);
		    sig.update(innerHash);
		}
	    }
	}

	/*
	 * SSLv3 style inner/outer hash: the inner hash over secret and first pad
	 * is fed back together with secret and second pad, leaving the digest
	 * ready to be finished by the caller.
	 */
	static void hashSsl3(MessageDigest digest, byte[] pad1, byte[] pad2,
		byte[] sessionSecret) {
	    // digest() at the third step resets the digest, so the second pass starts empty; the
	    // caller's final digest() gives hash(secret, pad2, hash(earlier input, secret, pad1)).
	    digest.update(sessionSecret);
	    digest.update(pad1);
	    byte[] temp = digest.digest();
	    digest.update(sessionSecret);
	    digest.update(pad2);
	    digest.update(temp);
	}

	/*
	 * Return the length of the encoded signature.
	 */
	int bodyLength() {
	    // Two bytes of length prefix plus the signature bytes.
	    return 2 + signature.length;
	}

	/*
	 * Output this message
	 */
	void writeBody(HandshakeOutput out) throws IOException {
	    out.putBytes16(signature);
	}

	void print(PrintStream s) throws IOException {
	    s.println(decodeString(""));
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    // Same XOR-by-index-modulo-5 scheme, with this class's own keys.
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x0c);
		    break;
		case 1:
		    c = (char)(c ^ 0x1f);
		    break;
		case 2:
		    c = (char)(c ^ 0x3c);
		    break;
		case 3:
		    c = (char)(c ^ 0x6c);
		    break;
		default:
		    c = (char)(c ^ 0x3d);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * SERVER_HELLO_DONE ... sent from server to client
     */
    static final class ServerHelloDone extends HandshakeMessage {
	int messageType() {
	    return SERVER_HELLO_DONE;
	}

	/**
	 * The message has an empty body, so neither constructor has anything to set or read.
	 */
	ServerHelloDone() {
	}

	ServerHelloDone(HandshakeInput input) {
	}

	int bodyLength() {
	    return 0;
	}

	void writeBody(HandshakeOutput s) throws IOException {
	}

	void print(PrintStream s) throws IOException {
	    s.println(decodeString(""));
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    // Same XOR-by-index-modulo-5 scheme, with this class's own keys.
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x4a);
		    break;
		case 1:
		    c = (char)(c ^ 0x7f);
		    break;
		case 2:
		    c = (char)(c ^ 0x35);
		    break;
		case 3:
		    c = (char)(c ^ 0x62);
		    break;
		default:
		    c = (char)(c ^ 0x7d);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * FINISHED ... sent by each side after key exchange and ChangeCipherSpec,
     * to verify the key exchange and authentication processes were successful.
     */
    static final class Finished extends HandshakeMessage {

	/*
	 * Which side the message is computed for.
	 */
	final static int SIDE_CLIENT = 1;
	/**
	 * Only these two values are accepted by computeVerifyData; any other sender value throws a
	 * RuntimeException.
	 */
	final static int SIDE_SERVER = 2;

	/*
	 * Sender values hashed in the SSLv3 computation.
	 */
	private final static byte[] clientSender = {};
	private final static byte[] serverSender = {};

	/**
	 * 12 bytes for TLS 1.0 and later, 36 bytes for SSLv3: 16 from MD5 followed by 20 from SHA.
	 */
	private byte[] verifyData;

	int messageType() {
	    return FINISHED;
	}

	/*
	 * Create a finished message to send to the remote peer.
	 */
	Finished(ProtocolVersion protocolVersion, Connection connection,
		int sender, byte[] sessionSecret) {
	    this.verifyData = computeVerifyData(protocolVersion, connection,
		    sender, sessionSecret);
	}

	/*
	 * Read a finished message from the input stream. The call to "verify"
	 * checks its contents.
	 */
	Finished(ProtocolVersion protocolVersion, HandshakeInput s)
		throws IOException {
	    // The wire body carries no length field, so the expected size comes from the negotiated
	    // version.
	    this.verifyData = new byte[
		                       (protocolVersion.value >= ProtocolVersion.TLS10.value)
		                       ? 12 : 36];
	    s.read(verifyData);
	}

	boolean verify(ProtocolVersion protocolVersion,
		Connection connection, int sender, byte[] sessionSecret) {
	    // The expected value is recomputed from this side's digests and compared byte for byte; a
	    // length mismatch also yields false.
	    byte[] myFinished = computeVerifyData(protocolVersion,
		    connection, sender, sessionSecret);
	    return Arrays.equals(myFinished, verifyData);
	}

	/*
	 * Compute the verify_data
	 */
	private static byte[] computeVerifyData(ProtocolVersion protocolVersion,
		Connection connection, int sender, byte[] sessionSecret) {
	    byte[] sender_label, tls_label;
	    // The side selects both the SSLv3 sender value and the TLS PRF label, so the client's and
	    // server's Finished values differ.
	    if (sender == SIDE_CLIENT) {
		sender_label = clientSender;
		tls_label = Prf.CLIENT_FINISHED_LABEL;
	    } else if (sender == SIDE_SERVER) {
		sender_label = serverSender;
		tls_label = Prf.SERVER_FINISHED_LABEL;
	    } else {
		throw new RuntimeException(decodeString("") + sender);
	    }

	    // These digest objects are finished by the digest() calls below, so the running handshake
	    // hash they held is consumed by computing one Finished value.
	    MessageDigest md5 = connection.getMd5();
	    MessageDigest sha = connection.getSha();
	    if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
		// TLS: PRF over the MD5 and SHA handshake digests
		byte[] verify_data = new byte[12];
		// Arguments run left to right, so the MD5 digest is finished before the SHA digest, and
		// the PRF writes its 12 output bytes into verify_data.
		Prf.compute(md5, sha, sessionSecret, tls_label, md5.digest(),
			sha.digest(), verify_data);
		return verify_data;
	    } else {
		// SSLv3
		updateSsl3Digest(md5, sender_label,
			CipherSpec.MD5_PAD1,
			CipherSpec.MD5_PAD2,
			sessionSecret);

		updateSsl3Digest(sha, sender_label,
			CipherSpec.SHA_PAD1,
			CipherSpec.SHA_PAD2,
			sessionSecret);

		// 36 = 16 MD5 bytes at offset 0 plus 20 SHA bytes at offset 16.
		byte[] verify_data = new byte[36];
		try {
		    // digest(buf, offset, len) writes in place and throws DigestException when len is
		    // shorter than the digest size; that exception is wrapped in a RuntimeException.
		    md5.digest(verify_data, 0, 16);
		    sha.digest(verify_data, 16, 20);
		    return verify_data;
		} catch (DigestException e) {
		    throw new RuntimeException(decodeString(""), e);
		}
	    }
	}

	/**
	 * The sender value is added before the secret-and-pad pass, so the inner hash covers the
	 * handshake messages, sender, secret and first pad.
	 */
	private static void updateSsl3Digest(MessageDigest digest,
		byte[] sender, byte[] pad1, byte[] pad2,
		byte[] sessionSecret) {
	    digest.update(sender);
	    CertificateVerify.hashSsl3(
		    digest,
		    pad1,
		    pad2,
		    sessionSecret);
	}

	/*
	 * Returns the length of the encoded message data.
	 */
	int bodyLength() {
	    return verifyData.length;
	}

	/*
	 * Writes the message on the wire for the remote peer.
	 */
	void writeBody(HandshakeOutput s) throws IOException {
	    // Written raw with no length prefix, which is why the reader sizes verifyData from the
	    // version.
	    s.write(verifyData);
	}

	void print(PrintStream s) throws IOException {
	    s.println(decodeString(""));
	    if (HandshakeMessage.debug != null
		    && SystemConfig.isEnabled(decodeString(""))) {
		SystemConfig.printBytes(s, decodeString(""), verifyData);
		s.println(decodeString(""));
	    }
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    // Same XOR-by-index-modulo-5 scheme, with this class's own keys.
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x50);
		    break;
		case 1:
		    c = (char)(c ^ 0x0b);
		    break;
		case 2:
		    c = (char)(c ^ 0x27);
		    break;
		case 3:
		    c = (char)(c ^ 0x55);
		    break;
		default:
		    c = (char)(c ^ 0x7b);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * SERVER_KEY_EXCHANGE ... sent from server to client
     */
    static abstract class ServerKeyExchange extends HandshakeMessage {
	/**
	 * Shared by the RSA and Diffie-Hellman variants, which differ only in their parameters and
	 * signatures.
	 */
	int messageType() {
	    return SERVER_KEY_EXCHANGE;
	}

	ServerKeyExchange() {
	}
    }

    /*
     * SERVER_KEY_EXCHANGE for Diffie-Hellman
     */
    static final class DhServerKeyExchange extends ServerKeyExchange {

	private byte[] prime; // P
	private byte[] generator; // G
	private byte[] publicValue; // Y=g^X mod P

	/**
	 * Null for unsigned messages; writeBody and bodyLength then leave out the signature field and
	 * its length prefix.
	 */
	private byte[] signature; // signed (p, g, Ys)
	/**
	 * Set only by the two parsing constructors; messages built for sending leave it false.
	 */
	private boolean export;

	/**
	 * Signum 1 makes the stored bytes read as a positive number even when the top bit is set.
	 */
	public BigInteger getPrime() {
	    return new BigInteger(1, prime);
	}

	public BigInteger getGenerator() {
	    return new BigInteger(1, generator);
	}

	public BigInteger getPublicValue() {
	    return new BigInteger(1, publicValue);
	}

	public boolean isExport() {
	    return export;
	}

	/*
	 * Feeds both nonces and the length-prefixed D-H parameters into the
	 * signature.
	 */
	private void updateSignature(CombinedSignature sig,
		byte[] clntNonce, byte[] svrNonce)
		throws SignatureException {
	    sig.update(clntNonce);
	    sig.update(svrNonce);

	    int tmp;

	    // Each length is fed as two big-endian bytes, so a 256-byte prime contributes 0x01, 0x00
	    // before its bytes; only bits 8 to 15 of the length reach the high byte.
	    tmp = prime.length;
	    sig.update((byte) (tmp >> 8));
	    sig.update((byte) (tmp & 0x0ff));
	    sig.update(prime);

	    tmp = generator.length;
	    sig.update((byte) (tmp >> 8));
	    sig.update((byte) (tmp & 0x0ff));
	    sig.update(generator);

	    tmp = publicValue.length;
	    sig.update((byte) (tmp >> 8));
	    sig.update((byte) (tmp & 0x0ff));
	    sig.update(publicValue);
	}

	/*
	 * Creates an unsigned D-H key exchange message from the three public
	 * parameters.
	 */
	DhServerKeyExchange(DhKeyAgreement dh) {
	    // Builds the unsigned form, whose body ends after the public value.
	    setParams(dh);
	    signature = null;
	}

	/*
	 * Creates a signed D-H key exchange message from the three public
	 * parameters and the two nonces.
	 */
	DhServerKeyExchange(DhKeyAgreement dh, PrivateKey priv,
		byte[] clntNonce, byte[] svrNonce, SecureRandom rand)
		throws GeneralSecurityException {
	    CombinedSignature sig;
	    setParams(dh);
	    // The signature scheme follows the private key's algorithm name, compared
	    // case-insensitively; every other name takes the second branch.
	    if (priv.getAlgorithm().equalsIgnoreCase(decodeString("")))
		sig = new CombinedSignature(priv, decodeString(""));
	    else
		sig = new CombinedSignature(priv, decodeString(""));

	    // Parameters must be set before signing because updateSignature reads prime, generator and
	    // publicValue.
	    sig.initSign(priv, rand);
	    updateSignature(sig, clntNonce, svrNonce);

	    signature = sig.sign();
	}

	/**
	 * toBytes removes BigInteger's sign byte, so each parameter is sent as its unsigned magnitude.
	 */
	private void setParams(DhKeyAgreement dh) {
	    prime = DhServerKeyExchange.toBytes(dh.getPrime());
	    generator = DhServerKeyExchange.toBytes(dh.getGenerator());
	    publicValue = DhServerKeyExchange.toBytes(dh.getPublicValue());
	}

	/*
	 * Read an unsigned D-H key exchange message (SERVER_KEY_EXCHANGE)
	 */
	DhServerKeyExchange(HandshakeInput input, boolean export)
		throws IOException {
	    // Reads the three parameters, each with a two-byte length, and stores no signature.
	    prime = input.getBytes16();
	    generator = input.getBytes16();
	    publicValue = input.getBytes16();
	    signature = null;
	    this.export = export;
	}

	/*
	 * Read a signed D-H key exchange message (SERVER_KEY_EXCHANGE), and
	 * verify the signature.
	 */
	DhServerKeyExchange(HandshakeInput input, PublicKey publicKey,
		byte[] clntNonce, byte[] svrNonce, int messageSize, boolean export)
		throws IOException, GeneralSecurityException {
	    // Unlike the RSA variant, this constructor checks the signature right away and fails with
	    // SSLKeyException when it does not match.
	    prime = input.getBytes16();
	    generator = input.getBytes16();
	    publicValue = input.getBytes16();
	    this.export = export;

	    signature = input.getBytes16();

	    CombinedSignature sig;
	    // Only DSA and RSA peer keys are accepted; any other key type is rejected before any
	    // verification is tried.
	    if (publicKey instanceof DSAPublicKey) {
		sig = new CombinedSignature(decodeString(""));
	    } else if (publicKey instanceof RSAPublicKey) {
		sig = new CombinedSignature(decodeString(""));
	    } else {
		throw new SSLKeyException(decodeString(""));
	    }

	    sig.initVerify(publicKey);
	    updateSignature(sig, clntNonce, svrNonce);

	    if (sig.verify(signature) == false) {
		throw new SSLKeyException(decodeString(""));
	    }
	}

	int bodyLength() {
	    // 6 covers the three parameter length prefixes; a signature adds its bytes and its own
	    // two-byte prefix, so 128, 1 and 128-byte parameters with a 128-byte signature give 263 +
	    // 130 = 393.
	    int len = 6 + prime.length + generator.length + publicValue.length;

	    if (signature != null) {
		len += signature.length;
		len += 2;
	    }
	    return len;
	}

	/*
	 * Write a D-H key exchange message, signed or otherwise.
	 */
	void writeBody(HandshakeOutput s) throws IOException {
	    s.putBytes16(prime);
	    s.putBytes16(generator);
	    s.putBytes16(publicValue);

	    if (signature != null) {
		s.putBytes16(signature);
	    }
	}

	/*
	 * Print the key exchange message.
	 */
	void print(PrintStream s) throws IOException {
	    s.println(decodeString(""));
	    if (HandshakeMessage.debug != null
		    && SystemConfig.isEnabled(decodeString(""))) {
		SystemConfig.printBytes(s, decodeString(""), prime);
		SystemConfig.printBytes(s, decodeString(""),
			generator);
		SystemConfig.printBytes(s, decodeString(""), publicValue);

		// The last line shows whether the message carried a signature.
		if (signature == null) {
		    s.println(decodeString(""));
		} else {
		    s.println(decodeString(""));
		}
	    }
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    // Same XOR-by-index-modulo-5 scheme, with this class's own keys.
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x7c);
		    break;
		case 1:
		    c = (char)(c ^ 0x7c);
		    break;
		case 2:
		    c = (char)(c ^ 0x7c);
		    break;
		case 3:
		    c = (char)(c ^ 0x01);
		    break;
		default:
		    c = (char)(c ^ 0x13);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * CERTIFICATE ... send from each client/server to its peer.
     */
    static final class Certificate extends HandshakeMessage {
	int messageType() {
	    return CERTIFICATE;
	}

	private X509Certificate[] certificates;

	/*
	 * Construct the message for each side's peer. We provide the
	 * certificate chain.
	 */
	Certificate(X509Certificate[] certificates) {
	    // The array is kept as given, so later changes by the caller show up in what is written.
	    this.certificates = certificates;
	}

	/*
	 * Parse the certificate chain message using X.509 decoding.
	 */
	Certificate(HandshakeInput input) throws IOException {
	    // The body starts with the 24-bit total length of all entries; each entry is a 24-bit
	    // length followed by that many certificate bytes.
	    int listLen = input.getInt24();
	    Vector certs = new Vector(3);
	    int remaining = listLen;
	    byte[] curCert;
	    while (remaining > 0) {
		int certSize = input.getInt24();
		curCert = new byte[certSize];
		int bytesReceived = 0;
		// The full entry size, three length bytes plus the certificate, is subtracted before
		// reading, and the loop stops once remaining reaches zero or goes below it.
		remaining -= (3 + certSize);
		// One read may return fewer bytes than asked, so reading repeats until the certificate is
		// complete; a negative count means the stream ended early.
		while (bytesReceived != certSize) {
		    int received = input.read(curCert, bytesReceived,
			    certSize - bytesReceived);
		    if (received < 0) {
			throw new SSLProtocolException(decodeString(""));
		    }
		    bytesReceived += received;
		}
		try {
		    // Each entry is decoded on its own; a decoding failure becomes an SSLProtocolException
		    // with the original cause, and certificates keep the order they arrived in.
		    CertificateFactory cf = CertificateFactory.getInstance(decodeString(""));
		    certs.addElement(cf.generateCertificate(new ByteArrayInputStream(curCert)));
		} catch (CertificateException e) {
		    throw (SSLProtocolException) new SSLProtocolException(e.getMessage()).initCause(e);
		}
	    }

	    certificates = new X509Certificate[certs.size()];
	    for (int i = 0; i < certificates.length; i++) {
		certificates[i] = (X509Certificate) certs.elementAt(i);
	    }
	}

	/*
	 * How long the encoded cert list is: sum of three-byte lengths and
	 * encoded certificates.
	 */
	int bodyLength() {
	    // The 3 is the list length prefix, and each certificate adds its own 3-byte prefix;
	    // certificates of 900 and 1100 bytes give 3 + 903 + 1103 = 2009, and if an encoding fails
	    // the sum so far is returned.
	    int len = 3;
	    try {
		for (int i = certificates.length - 1; i >= 0; i--) {
		    len += 3 + certificates[i].getEncoded().length;
		}
	    } catch (CertificateException e) {
	    }
	    return len;
	}

	/*
	 * Write the message on the wire, using X.509 encoding.
	 */
	void writeBody(HandshakeOutput s) throws IOException {
	    try {
		// The list length field is the body length minus its own three bytes; certificates are
		// encoded again here and in each bodyLength call.
		s.putInt24(bodyLength() - 3);
		for (int i = 0; i < certificates.length; i++) {
		    s.putBytes24(certificates[i].getEncoded());
		}
	    } catch (CertificateException e) {
		throw (SSLProtocolException) new SSLProtocolException(e
			.getMessage()).initCause(e);
	    }
	}

	void print(PrintStream out) throws IOException {
	    out.println(decodeString(""));
	    if (HandshakeMessage.debug != null
		    && SystemConfig.isEnabled(decodeString(""))) {
		// Each certificate is printed with its position in the chain.
		for (int i = 0; i < certificates.length; i++) {
		    out.println(decodeString("") + i + decodeString("")
			    + certificates[i]);
		}
		out.println(decodeString(""));
	    }
	}

	/**
	 * Returns the internal array itself, so changes to it alter what this message writes.
	 */
	public X509Certificate[] getCertificates() {
	    return certificates;
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x57);
		    break;
		case 1:
		    c = (char)(c ^ 0x54);
		    break;
		case 2:
		    c = (char)(c ^ 0x69);
		    break;
		case 3:
		    c = (char)(c ^ 0x52);
		    break;
		default:
		    c = (char)(c ^ 0x67);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * HELLO_REQUEST
     */
    static final class HelloRequest extends HandshakeMessage {
	int messageType() {
	    return HELLO_REQUEST;
	}

	/**
	 * The message has an empty body, so neither constructor has anything to set or read.
	 */
	HelloRequest() {
	}

	HelloRequest(HandshakeInput input) throws IOException {
	}

	int bodyLength() {
	    return 0;
	}

	void writeBody(HandshakeOutput s) throws IOException {
	}

	void print(PrintStream s) throws IOException {
	    s.println(decodeString(""));
	}

	/*
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String s) {
	    // Same XOR-by-index-modulo-5 scheme, with this class's own keys.
	    char[] buffer = s.toCharArray();
	    int size = buffer.length;
	    int i = 0;
	    do {
		char c = buffer[i];
		switch (i % 5) {
		case 0:
		    c = (char)(c ^ 0x46);
		    break;
		case 1:
		    c = (char)(c ^ 0x3f);
		    break;
		case 2:
		    c = (char)(c ^ 0x11);
		    break;
		case 3:
		    c = (char)(c ^ 0x13);
		    break;
		default:
		    c = (char)(c ^ 0x4f);
		    break;
		}
		buffer[i] = c;
		i++;
	    } while (i < size);
	    return new String(buffer);
	}
    }

    /*
     * Unsigned big-endian bytes of the value, without a leading zero byte.
     */
    static byte[] toBytes(BigInteger b) {
	// toByteArray gives the shortest two's-complement form, which adds a leading zero when the top
	// bit is set; 255 comes back as 0x00, 0xFF and is trimmed to 0xFF, while zero stays the single
	// byte 0x00.
	byte[] bx = b.toByteArray();
	if (bx.length > 1 && bx[0] == 0) {
	    byte[] n = new byte[bx.length - 1];
	    System.arraycopy(bx, 1, n, 0, n.length);
	    return n;
	} else {
	    return bx;
	}
    }

    /*
     * Decodes an obfuscated string constant.
     */
    private static String decodeString(String s) {
	// This outer version, with its own five keys, serves write() and the debug lookup; nested
	// classes call their own private versions.
	char[] buffer = s.toCharArray();
	int size = buffer.length;
	int i = 0;
	do {
	    char c = buffer[i];
	    switch (i % 5) {
	    case 0:
		c = (char)(c ^ 0x68);
		break;
	    case 1:
		c = (char)(c ^ 0x77);
		break;
	    case 2:
		c = (char)(c ^ 0x1a);
		break;
	    case 3:
		c = (char)(c ^ 0x09);
		break;
	    default:
		c = (char)(c ^ 0x5c);
		break;
	    }
	    buffer[i] = c;
	    i++;
	} while (i < size);
	return new String(buffer);
    }
}
