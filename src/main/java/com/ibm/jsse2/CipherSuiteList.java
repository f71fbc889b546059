/*
 * Holds an ordered collection of CipherSuite objects and converts it between names, the two-byte
 * wire form and cached default lists. Lists built from names accept only suites that are supported
 * and available. Lists read from a handshake accept any id, with unknown ids becoming unsupported
 * placeholders. The default lists are built lazily under the class lock from CipherSuite.values,
 * sorted strongest first by a TreeSet, and then reused.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

final class CipherSuiteList
{
    private static CipherSuiteList defaultEnabled;
    private static CipherSuiteList defaultAll;

    private final Collection suites;
    /**
     * Built on the first getNames call and then kept; the suites collection is not modified after
     * construction, so the cached array stays in step with it.
     */
    private String[] names;

    private CipherSuiteList(Collection suites) {
	this.suites = suites;
    }

    CipherSuiteList(CipherSuite suite) {
	this.suites = new ArrayList(1);
	suites.add(suite);
    }

    CipherSuiteList(String[] names) {
	if (names == null) {
	    throw new IllegalArgumentException(decode(""));
	}
	suites = new ArrayList(names.length);
	boolean reset = false;
	for (int i = 0; i < names.length; i++) {
	    // get standard name
	    String n = names[i];
	    // forName throws for unknown or unsupported names; a supported suite can still fail
	    // isAvailable when its bulk cipher cannot be built.
	    CipherSuite suite = CipherSuite.forName(n);
	    if (suite.isAvailable() == false) {
		// reset once, then check again
		if (reset == false) {
		    reset();
		    reset = true;
		}
		if (suite.isAvailable() == false) {
		    String reason;
		    if (ProviderSelector.isFipsMode() == false) {
			reason = "";
		    } else {
			reason = decode("");
		    }
		    throw new IllegalArgumentException(decode("") + n + decode("") + reason);
		}
	    }
	    suites.add(suite);
	}
    }

    CipherSuiteList(HandshakeInput in) throws IOException {
	byte[] b = in.getBytes16();

	// Each suite id takes two bytes, so an odd length means a malformed list; for example, 6 bytes
	// give 3 suites.
	if ((b.length & 1) != 0) {
	    throw new SSLException(decode(""));
	}
	suites = new ArrayList(b.length >> 1);
	for (int i = 0; i < b.length; i += 2) {
	    // valueOf never returns null, so unknown ids are kept as unsupported placeholders rather
	    // than rejected.
	    CipherSuite suite = CipherSuite.valueOf(b[i], b[i + 1]);
	    suites.add(suite);
	}
    }

    boolean contains(CipherSuite suite) {
	return suites.contains(suite);
    }

    Iterator iterator() {
	return suites.iterator();
    }

    int size() {
	return suites.size();
    }

    /**
     * Synchronized so that concurrent callers build the name array only once.
     */
    synchronized String[] getNames() {
	if (names == null) {
	    names = new String[suites.size()];
	    Iterator iterator = suites.iterator();
	    for (int i = 0; i < names.length; i++) {
		CipherSuite suite = (CipherSuite)iterator.next();
		names[i] = suite.name;
	    }
	}
	// return a copy
	return names.clone();
    }

    public String toString() {
	return suites.toString();
    }

    void writeTo(HandshakeOutput out) throws IOException {
	byte[] b = new byte[suites.size() * 2];
	int i = 0;
	Iterator iterator = suites.iterator();
	while (iterator.hasNext()) {
	    CipherSuite suite = (CipherSuite)iterator.next();
	    int id = suite.value;
	    // Each id is written high byte first: 0xFEFE gives 0xFE, 0xFE, and 0x2F gives 0x00, 0x2F,
	    // the same layout the parsing constructor reads.
	    b[i++] = (byte)(id >> 8);
	    b[i++] = (byte)(id);
	}
	out.putBytes16(b);
    }

    static synchronized void reset() {
    }

    private static CipherSuiteList collectAtLeast(int minStrength) {
	// TreeSet orders by CipherSuite.compareTo, so the resulting list runs from strongest to
	// weakest.
	Set set = new TreeSet();
	Iterator iter = CipherSuite.values().iterator();
	while (iter.hasNext()) {
	    CipherSuite suite = (CipherSuite)iter.next();
	    // Example: with minStrength 1 the strength-1 suite 0x00 would pass the strength test, but
	    // it is never supported and so is left out.
	    if (
		suite.supported 
		&& ( suite.strength >= minStrength)
		&& suite.isAvailable()
		) {
		set.add(suite);
	    }
	}
	return new CipherSuiteList(set);
    }

    static synchronized CipherSuiteList getDefaultEnabled() {
	if (defaultEnabled == null) {
	    // Starts from every available suite and drops the default-excluded kinds; the new TreeSet
	    // keeps the strongest-first order, and the result is computed once and shared.
	    Set set = new TreeSet();
	    Iterator iter = collectAtLeast(1).iterator();
	    while (iter.hasNext()) {
		CipherSuite suite = (CipherSuite)iter.next();
		if (!isExcludedByDefault(suite)) {
		    set.add(suite);
		}
	    }
	    defaultEnabled = new CipherSuiteList(set);
	}
	return defaultEnabled;
    }

    // anonymous, unencrypted, export and single DES suites stay available
    // but must be enabled explicitly
    private static boolean isExcludedByDefault(CipherSuite suite) {
	CipherSuite.KeyExchange kx = suite.keyExchange;
	CipherSuite.BulkCipher bulk = suite.bulkCipher;
	// Example: 0x0A, RSA with 3DES, is kept, while 0x09, RSA with DES, and 0x34, which uses
	// K_DH_ANON, are left out.
	return kx == CipherSuite.K_NULL
	    || kx == CipherSuite.K_DH_ANON
	    || kx == CipherSuite.K_RSA_EXPORT
	    || bulk == CipherSuite.B_NULL
	    || bulk == CipherSuite.B_RC4_40
	    || bulk == CipherSuite.B_DES_40
	    || bulk == CipherSuite.B_RC2_40
	    || bulk == CipherSuite.B_DES;
    }

    static synchronized CipherSuiteList getDefaultAll() {
	// Applies the same availability filter as the enabled list, without the exclusions, and is
	// cached after the first call.
	if (defaultAll == null)  defaultAll = collectAtLeast(1);
	return defaultAll;
    }

    // reverses the XOR encoding of string literals
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	int i = 0;
	do {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 97;
		break;
	    case 1:
		key = 5;
		break;
	    case 2:
		key = 96;
		break;
	    case 3:
		key = 99;
		break;
	    default:
		key = 108;
		break;
	    }
	    chars[i] = (char)(chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars);
    }
}
