/*
 * Builds a fixed registry of cipher suites when the class loads, and answers lookups by two-byte
 * id and by name. The static block calls register for each suite. Its constructor picks the
 * protocol family from the name's ending and sets the supported flag from the allow flags and FIPS
 * mode. registerUnsupported adds ids that are known but never usable. byId holds every registered
 * suite, while byName holds only supported ones, so forName and values see only those, yet valueOf
 * resolves any id. Nested KeyExchange, BulkCipher and ProtocolFamily carry per-component
 * parameters, and BulkCipher can probe once whether a cipher can actually be built.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherSuiteConstants
{
	static final boolean VERBOSE_OFF = false;

	// map ID -> suite
	private static final Map byId = new HashMap();

	// map name -> suite
	private static final Map     byName = new HashMap();

	// in FIPS mode only suites flagged as such are supported
	private static final boolean fipsMode = ProviderSelector.isFipsMode();

    final String name;
    final int    value;
    /**
     * Ranking used by compareTo and CipherSuiteList.collectAtLeast; a higher value sorts first,
     * and every registered suite has a different value.
     */
    final int    strength;
    final KeyExchange keyExchange;
    final BulkCipher  bulkCipher;
    final ProtocolFamily protocol;

    final boolean exportable;
    /**
     * Fixed at construction from the allow flags and, in FIPS mode, the FIPS flag; byName and
     * values() only ever contain suites with this set.
     */
    final boolean supported;

    private CipherSuite(String name, int value, int strength,
	KeyExchange kx, BulkCipher bulk, boolean allowed, boolean fipsApproved) {
	this.name = name;
	this.value = value;
	this.strength = strength;
	this.keyExchange = kx;
	this.bulkCipher = bulk;
	this.exportable = bulk.exportable;

	// The protocol family is chosen from the suite name's ending; a name matching none of the
	// three endings throws, which during the static block would abort class initialization.
	if (name.endsWith(decode(""))) {
	    this.protocol = M_MD5;
	} else if (name.endsWith(decode(""))) {
	    this.protocol = M_SHA;
	} else if (name.endsWith(decode(""))) {
	    this.protocol = M_NULL;
	} else {
	    throw new IllegalArgumentException(decode("") + name);
	}

	// Any false flag disables the suite; for example, 0x00 is registered with allowed false, so it
	// is never supported whatever its components allow.
	boolean  enabled = allowed & kx.allowed & bulk.allowed;
	// in FIPS mode fipsApproved must be set as well
	if (CipherSuite.fipsMode) enabled &= fipsApproved;
	this.supported = enabled;
    }

    // only for unsupported suites!
    private CipherSuite(String name, int value) {
	this.name = name;
	this.value = value;
	this.supported = false;

	// Component fields stay null here, so callers must test supported before using keyExchange,
	// bulkCipher or protocol; isAvailable does this by checking supported first.
	this.strength = 0;
	this.keyExchange = null;
	this.bulkCipher = null;
	this.protocol = null;
	this.exportable = false;
    }

    // the suite is supported and its bulk cipher can be used
    boolean isAvailable() {
	return supported && bulkCipher.isUsable();
    }

    // AES suites are not allowed below TLS10
    boolean isAllowedFor(ProtocolVersion version) {
	// From TLS10 up every suite passes; below it only the bulk cipher decides, and only the two
	// AES ciphers are refused.
	if (version.value >= ProtocolVersion.TLS10.value) {
	    return true;
	} else {
	    return ! (bulkCipher == B_AES_128 || bulkCipher == B_AES_256);
	}
    }

    // Compare two CipherSuites.
    // We compare based on decreasing strength: stronger < weaker.
    public int compareTo(Object obj) {
	// Strengths lie between 0 and 950, so the subtraction cannot overflow. Example: this 930
	// against another of 950 gives 20, so the 950 suite sorts first. Equal strengths compare as 0,
	// which a TreeSet treats as one element.
	return ((CipherSuite)obj).strength - strength;
    }

    public String toString() {
	return name;
    }

    static CipherSuite forName(String name) {
	if (name == null) {
	    throw new IllegalArgumentException(decode(""));
	}

	// A name with this prefix has its first three characters replaced by another prefix before the
	// lookup.
	if (name.startsWith(decode(""))) {
	    name = decode("") + name.substring(3);
	}
	CipherSuite suite = (CipherSuite)byName.get(name);
	// Unknown names and names of unsupported suites both fall through to the exception below.
	if ((suite != null) && suite.supported) {
	    return suite;
	}

	String reason;
	// FIPS mode is read again here rather than from the cached field; only in FIPS mode is an
	// extra reason appended to the message.
	if (ProviderSelector.isFipsMode() == false) {
	    reason = "";
	} else {
	    reason = decode("");
	}
	throw new IllegalArgumentException(decode("") + name + reason);
    }

    static CipherSuite valueOf(int byte1, int byte2) {
	// Masking undoes sign extension when bytes are passed as ints; bytes 0xFE and 0xFE arrive as
	// -2 and -2, become 254 and 254, and form id 0xFEFE.
	byte1 &= 0xff;
	byte2 &= 0xff;
	int id = (byte1 << 8) | byte2;
	Integer key = new Integer(id);
	CipherSuite suite = (CipherSuite)byId.get(key);
	// Unknown ids get a new unsupported placeholder on every call; it is not stored in byId, so
	// repeated lookups return distinct objects.
	if (suite == null) {
	    // unknown id, return unsupported suite
	    String name = decode("") + Integer.toString(byte1, 16) + decode("") + Integer.toString(byte2, 16);
	    suite = new CipherSuite(name, id);
	}
	return suite;
    }

    static Collection values() {
	// Returns the live value view of byName, so only supported suites appear and the map is not
	// copied.
	return byName.values();
    }

    static final class KeyExchange {
	final String name;
	final boolean allowed;

	KeyExchange(String name, boolean allowed) {
	    this.name = name;
	    this.allowed = allowed;
	}

	public String toString() {
	    return name;
	}
    }

    static final class BulkCipher {
	/**
	 * Holds probe outcomes per cipher; it is only touched inside the static synchronized probe, so
	 * access is serialized on the BulkCipher class.
	 */
	private static final Map probeResults = new HashMap(8);

	final String  name;
	final int     expandedKeySize;
	final int     keySize;
	final int     ivSize;
	final boolean allowed;
	final boolean exportable;

	BulkCipher(String name, int keySize, int ivSize, boolean allowed) {
	    this.name = name;

	    this.allowed = allowed;
	    this.keySize = keySize;
	    this.ivSize = ivSize;

	    // no separate expanded key size: same as the key size
	    this.expandedKeySize = keySize;
	    this.exportable = false;
	}

	/**
	 * The export form takes a separate expanded key size and marks the cipher exportable, a flag
	 * each suite copies in its constructor.
	 */
	BulkCipher(String name, int keySize, int expandedKeySize, int ivSize, boolean allowed) {
	    this.name = name;

	    this.allowed = allowed;
	    this.keySize = keySize;
	    this.ivSize = ivSize;

	    this.expandedKeySize = expandedKeySize;
	    this.exportable = true;
	}

	CipherBox newCipherBox(ProtocolVersion version,
			byte[] key, byte[] iv, boolean isEncrypt)
				throws NoSuchAlgorithmException {
	    
	    return CipherBox.newCipherBox(version, this, key, iv, isEncrypt);
	}

	boolean isUsable() {
	    if (allowed == false) {
		return false;
	    }
	    // Only AES-256 is probed; every other allowed cipher counts as usable without trying to
	    // build it.
	    if (this == B_AES_256) {
		return probe(this);
	    }
	    return true;
	}

	static synchronized void reset() {
	}

	// tries once to create the cipher and caches the result
	private static synchronized boolean probe(BulkCipher cipher) {
	    // A missing entry means the cipher has not been probed yet. The first call builds an
	    // encrypting cipher box with key and IV arrays sized from the cipher, and records whether
	    // the algorithm exists. Exceptions other than NoSuchAlgorithmException propagate and leave
	    // nothing cached, so a later call probes again.
	    Boolean usable  = (Boolean)probeResults.get(cipher);
	    if (usable == null) {
		try {
		    byte[] key = new byte[cipher.expandedKeySize];
		    byte[] iv = new byte[cipher.ivSize];
		    cipher.newCipherBox(ProtocolVersion.DEFAULT, key, iv, true);
		    usable = Boolean.TRUE;
		} catch (NoSuchAlgorithmException e) {
		    usable = Boolean.FALSE;
		}
		probeResults.put(cipher, usable);
	    }
	    return usable.booleanValue();
	}

	public String toString() {
	    return name;
	}
    }

    static final class ProtocolFamily     {
	ProtocolFamily(String name, int macSize) {
	    this.name = name;
	    this.macSize = macSize;
	}

	CipherSpec createSpec(ProtocolVersion version, byte[] key)
					throws NoSuchAlgorithmException {
	    return new CipherSpec(this, version, key);
	}

	final String name;
	final int    macSize;

	public String toString() {
	    return name;
	}
    }

    /**
     * Registers a suite by id and, if supported, by name
     */
    private static void register(String name, int value, int strength,
	KeyExchange kx, BulkCipher bulk, boolean allowed, boolean fipsApproved) {

	// Every suite goes into byId, and a second suite with the same id throws while the class
	// loads. Only supported suites enter byName, so a duplicate name is detected only among
	// supported suites.
	CipherSuite suite = new CipherSuite(name, value,
					strength, kx, bulk, allowed, fipsApproved);

	if (byId.put(new Integer(value), suite) != null) {
	    throw new RuntimeException(decode("") + value + decode("") + name);
	}
	if (suite.supported) {
	    if (byName.put(name, suite) != null) {
		throw new RuntimeException(decode("") + value + decode("") + name);
	    }
	}
    }

    private static void registerUnsupported(String name, int value) {
	// Placeholders can be found by id through valueOf but never by name, since they skip byName.
	CipherSuite suite = new CipherSuite(name, value);
	if (byId.put(new Integer(value), suite) != null) {
	    throw new RuntimeException(decode("") + value + decode("") + name);
	}
    }

    final static int   ONE = 1;
    final static int   MAX_SUITES = 300;

    static {
	// name, ID, strength, kx, bulk, allowed, fipsApproved
	register(decode(""), 0x00,      1, K_NULL,       B_NULL,    false, false);
	// byId, byName and fipsMode are declared above this block, so they are initialized before any
	// register call uses them. In FIPS mode only rows whose last flag is true stay supported, for
	// example 0x2F and 0x0A but not 0x04.
	register(decode(""), 0x04,    950, K_RSA,        B_RC4_128, true,  false);
	register(decode(""), 0x05,    940, K_RSA,        B_RC4_128, true,  false);
	register(decode(""), 0x2F,    930, K_RSA,        B_AES_128, true,  true);
	register(decode(""), 0x35,    920, K_RSA,        B_AES_256, true,  true);
	register(decode(""), 0x09,    850, K_RSA,        B_DES,     true,  false);
	register(decode(""), 0xFEFE,  840, K_RSA,        B_DES,     true,  false);
	register(decode(""), 0x0A,    830, K_RSA,        B_3DES,    true,  true);
	register(decode(""), 0xFEFF,  820, K_RSA,        B_3DES,    true,  true);
	register(decode(""), 0x33,    790, K_DHE_RSA,    B_AES_128, true,  true);
	register(decode(""), 0x39,    780, K_DHE_RSA,    B_AES_256, true,  true);
	register(decode(""), 0x15,    760, K_DHE_RSA,    B_DES,     true,  false);
	register(decode(""), 0x16,    750, K_DHE_RSA,    B_3DES,    true,  true);
	register(decode(""), 0x32,    740, K_DHE_DSS,    B_AES_128, true,  true);
	register(decode(""), 0x38,    730, K_DHE_DSS,    B_AES_256, true,  true);
	register(decode(""), 0x66,    720, K_DHE_DSS,    B_RC4_128, true,  false);
	register(decode(""), 0x12,    710, K_DHE_DSS,    B_DES,     true,  false);
	register(decode(""), 0x13,    700, K_DHE_DSS,    B_3DES,    true,  true);
	register(decode(""), 0x03,    690, K_RSA_EXPORT, B_RC4_40,  true,  false);
	register(decode(""), 0x08,    680, K_RSA_EXPORT, B_DES_40,  true,  false);
	register(decode(""), 0x06,    670, K_RSA_EXPORT, B_RC2_40,  true,  false);
	register(decode(""), 0x14,    660, K_DHE_RSA,    B_DES_40,  true,  false);
	register(decode(""), 0x11,    650, K_DHE_DSS,    B_DES_40,  true,  false);
	register(decode(""), 0x01,    640, K_RSA,        B_NULL,    true,  false);
	register(decode(""), 0x02,    630, K_RSA,        B_NULL,    true,  false);
	register(decode(""), 0x34,    620, K_DH_ANON,    B_AES_128, true,  true);
	register(decode(""), 0x3A,    610, K_DH_ANON,    B_AES_256, true,  true);
	register(decode(""), 0x18,    600, K_DH_ANON,    B_RC4_128, true,  false);
	register(decode(""), 0x1B,    590, K_DH_ANON,    B_3DES,    true,  true);
	register(decode(""), 0x1A,    580, K_DH_ANON,    B_DES,     true,  false);
	register(decode(""), 0x17,    570, K_DH_ANON,    B_RC4_40,  true,  false);
	register(decode(""), 0x19,    560, K_DH_ANON,    B_DES_40,  true,  false);

	// suites known by id only
	registerUnsupported(decode(""), 0x07);
	registerUnsupported(decode(""), 0x0b);
	registerUnsupported(decode(""), 0x0c);
	registerUnsupported(decode(""), 0x0d);
	registerUnsupported(decode(""), 0x0e);
	registerUnsupported(decode(""), 0x0f);
	registerUnsupported(decode(""), 0x10);
	registerUnsupported(decode(""), 0x1c);
	registerUnsupported(decode(""), 0x1d);
	registerUnsupported(decode(""), 0x62);
	registerUnsupported(decode(""), 0x63);
	registerUnsupported(decode(""), 0x64);
	registerUnsupported(decode(""), 0x65);
	registerUnsupported(decode(""), 0x1e);
	registerUnsupported(decode(""), 0x1f);
	registerUnsupported(decode(""), 0x20);
	registerUnsupported(decode(""), 0x21);
	registerUnsupported(decode(""), 0x22);
	registerUnsupported(decode(""), 0x23);
	registerUnsupported(decode(""), 0x24);
	registerUnsupported(decode(""), 0x25);
	registerUnsupported(decode(""), 0x26);
	registerUnsupported(decode(""), 0x27);
	registerUnsupported(decode(""), 0x28);
	registerUnsupported(decode(""), 0x29);
	registerUnsupported(decode(""), 0x2a);
	registerUnsupported(decode(""), 0x2b);
	// Ids above 0xFF are stored the same way; valueOf rebuilds them from two bytes, so 0xFF and
	// 0xE0 give 0xFFE0.
	registerUnsupported(decode(""), 0xffe0);
	registerUnsupported(decode(""), 0xffe1);
    }

    // reverses the XOR encoding of string literals
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	int i = 0;
	do {
	    int key;
	    // The key repeats every five characters, and XOR is its own inverse, so applying this
	    // method twice returns the input.
	    switch (i % 5) {
	    case 0:
		key = 38;
		break;
	    case 1:
		key = 108;
		break;
	    case 2:
		key = 105;
		break;
	    case 3:
		key = 17;
		break;
	    default:
		key = 49;
		break;
	    }
	    chars[i] = (char)(chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars);
    }
};
