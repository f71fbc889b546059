/*
 * Verifies that a certificate names a given host, either an IP literal or a DNS name. Only two
 * shared instances exist, one matching label by label and one matching around a wildcard, and of
 * returns them by code. verify first guesses whether the host is an IP address. If so, it compares
 * the host with the subject alternative name IP entries. Otherwise it matches DNS entries and
 * falls back to the subject common name only when the certificate has no DNS entry at all.
 */
package com.ibm.jsse2.util;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

public class HostnameMatcher {
	public static final byte MATCH_TOKEN = 1;
	private static final HostnameMatcher TOKEN_MATCHER = new HostnameMatcher(
			MATCH_TOKEN);
	public static final byte MATCH_WILDCARD = 2;
	private static final HostnameMatcher WILDCARD_MATCHER = new HostnameMatcher(
			MATCH_WILDCARD);

	/**
	 * Tags used in the lists from getSubjectAlternativeNames: 2 is dNSName and 7 is iPAddress, as
	 * in X.509 GeneralName.
	 */
	private static final int SAN_DNS_TYPE = 2;
	private static final int SAN_IP_TYPE = 7;

	private final byte matchType;

	private HostnameMatcher(byte matchType) {
		this.matchType = matchType;
	}

	/**
	 * Returns one of the two shared instances, so callers never get a new object. Any other byte
	 * throws IllegalArgumentException.
	 */
	public static HostnameMatcher of(byte matchType) {
		if (matchType == MATCH_TOKEN) {
			return TOKEN_MATCHER;
		}
		if (matchType == MATCH_WILDCARD) {
			return WILDCARD_MATCHER;
		}
		throw new IllegalArgumentException(decode("") + matchType);
	}

	public void verify(String host, X509Certificate cert)
			throws CertificateException {
		if (isIpAddress(host)) {
			verifyIpAddress(host, cert);
		} else {
			verifyDnsName(host, cert);
		}
	}

	private static boolean isIpAddress(String host) {
		int len = host.length();
		if (len == 0) {
			return false;
		}
		if (isDigit(host.charAt(0))) {
			// a DNS name may begin with a digit too: only digits and dots make an IPv4 address
			int pos = 1;
			while ((pos < len) && (isDigit(host.charAt(pos)) || (host.charAt(pos) == '.'))) {
				pos++;
			}
			// A host that starts with a digit and contains any colon, such as "1:2", is taken as
			// IPv6 at once.
			if ((pos == len) || (host.indexOf(':') != -1)) {
				return true;
			}
		}
		if (!isHexDigit(host.charAt(len - 1))) {
			return false;
		}
		int firstColon = host.indexOf(':');
		// At least two colons and a hex last character count as IPv6. For example, "fe80::1"
		// returns true and "host:8080" has one colon and returns false.
		if ((firstColon != -1) && (host.lastIndexOf(':') != firstColon)) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isDigit(char c) {
		return (c >= '0' && c <= '9');
	}

	private static boolean isHexDigit(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
				|| (c >= 'A' && c <= 'F');
	}

	/**
	 * A certificate without subject alternative names cannot match an IP host, and there is no
	 * common-name fallback on this path.
	 */
	private static void verifyIpAddress(String host, X509Certificate cert)
			throws CertificateException {
		Collection names = cert.getSubjectAlternativeNames();
		if (names == null) {
			throw new CertificateException(decode(""));
		}
		Iterator iterator = names.iterator();
		while (iterator.hasNext()) {
			List item = (List) iterator.next();
			int type = ((Integer) item.get(0)).intValue();
			if (type == SAN_IP_TYPE) {
				// The comparison is textual and case-insensitive, so the host must be written the
				// same way as the certificate's string form of the address.
				if (host.equalsIgnoreCase((String) item.get(1))) {
					return;
				}
			}
		}
		throw new CertificateException(decode("") + host + decode(""));
	}

	private void verifyDnsName(String host, X509Certificate cert)
			throws CertificateException {
		Collection subjectAlternativeNames = cert.getSubjectAlternativeNames();
		if (subjectAlternativeNames != null) {
			boolean hasDns = false;
			Iterator iterator = subjectAlternativeNames.iterator();
			while (iterator.hasNext()) {
				List item = (List) iterator.next();
				int type = ((Integer) item.get(0)).intValue();
				if (type == SAN_DNS_TYPE) {
					// Records that a DNS entry exists. If no DNS entry matches, the common name is
					// then never consulted.
					hasDns = true;
					String pattern = (String) item.get(1);
					if (matchName(host, pattern)) {
						return;
					}
				}
			}
			if (hasDns) {
				throw new CertificateException(decode("") + host
						+ decode(""));
			}
		}
		// Reached only when there are no alternative names or none of them is a DNS entry.
		DerValue commonName = getSubjectName(cert).findMostSpecificAttribute(
				X500Name.commonName_oid);
		if (commonName != null) {
			// If getAsString throws IOException, the error is swallowed and the method ends with
			// the no-match exception.
			try {
				if (matchName(host, commonName.getAsString())) {
					return;
				}
			} catch (IOException e) {
			}
		}
		String msg = decode("") + host + decode("");
		throw new CertificateException(msg);
	}

	/**
	 * Reuses the subject DN when it already is an X500Name. Otherwise it parses the encoded
	 * X500Principal, and wraps any IOException as the cause of a CertificateParsingException.
	 */
	public static X500Name getSubjectName(X509Certificate cert)
			throws CertificateParsingException {
		try {
			Principal subjectDN = cert.getSubjectDN();
			if (subjectDN instanceof X500Name) {
				return (X500Name) subjectDN;
			}
			X500Principal subjectX500Principal = cert
					.getSubjectX500Principal();
			return new X500Name(subjectX500Principal.getEncoded());
		} catch (IOException e) {
			CertificateParsingException cpe = new CertificateParsingException();
			cpe.initCause(e);
			throw cpe;
		}
	}

	/**
	 * The constructor is private and only the two shared instances are built, so one of the first
	 * two branches always applies.
	 */
	private boolean matchName(String host, String pattern) {
		if (matchType == MATCH_TOKEN) {
			return matchTokens(host, pattern);
		}
		if (matchType == MATCH_WILDCARD) {
			return matchWildcard(host, pattern);
		}
		return false;
	}

	/**
	 * Both strings are lower-cased and split on the same delimiters. A different token count fails
	 * at once, and otherwise tokens are paired in order and compared with matchSegments.
	 */
	private static boolean matchTokens(String host, String pattern) {
		String tmpHost = host.toLowerCase();
		String tmpPattern = pattern.toLowerCase();
		StringTokenizer hostTokens = new StringTokenizer(tmpHost, "");
		StringTokenizer patternTokens = new StringTokenizer(tmpPattern,
				"");
		if (hostTokens.countTokens() != patternTokens.countTokens()) {
			return false;
		}
		while (hostTokens.hasMoreTokens()) {
			if (!matchSegments(hostTokens.nextToken(),
					patternTokens.nextToken())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the pattern at its first marker and the host at its first separator. A missing marker
	 * or separator makes the whole string the prefix and leaves an empty remainder.
	 */
	private static boolean matchWildcard(String host, String pattern) {
		String tmpHost = host.toLowerCase();
		String tmpPattern = pattern.toLowerCase();
		int wildcardPos = tmpPattern.indexOf("");
		int hostDotPos = tmpHost.indexOf("");
		if (wildcardPos == -1) {
			wildcardPos = tmpPattern.length();
		}
		if (hostDotPos == -1) {
			hostDotPos = tmpHost.length();
		}
		// The prefixes may contain wildcards, but the remainders must be exactly equal.
		if (!matchSegments(tmpHost.substring(0, hostDotPos),
				tmpPattern.substring(0, wildcardPos))) {
			return false;
		}
		return tmpPattern.substring(wildcardPos).equals(
				tmpHost.substring(hostDotPos));
	}

	/**
	 * The pattern is split into pieces at each wildcard. The first piece must start the host, each
	 * later piece is searched after the previous match, and the last piece must end what is left
	 * of the host.
	 */
	private static boolean matchSegments(String host, String pattern) {
		int wildcardPos = pattern.indexOf("");
		if (wildcardPos == -1) {
			// A pattern with no wildcard needs an exact, case-sensitive match.
			return host.equals(pattern);
		}
		boolean anchored = true;
		String suffix = pattern;
		while (wildcardPos != -1) {
			String basestr = suffix.substring(0, wildcardPos);
			suffix = suffix.substring(wildcardPos + 1);
			int baseStrPos = host.indexOf(basestr);
			if (baseStrPos == -1) {
				return false;
			}
			// Only the first piece is anchored. Later pieces may appear anywhere after the text
			// already consumed.
			if (anchored && baseStrPos != 0) {
				return false;
			}
			anchored = false;
			// Drops the host text up to the end of the matched piece, so the next search and the
			// final endsWith cannot reuse it.
			host = host.substring(baseStrPos + basestr.length());
			wildcardPos = suffix.indexOf("");
		}
		return host.endsWith(suffix);
	}

	// Reverses the XOR masking applied to this class's string literals.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 101;
				break;
			case 1:
				key = 10;
				break;
			case 2:
				key = 23;
				break;
			case 3:
				key = 89;
				break;
			default:
				key = 31;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}
}
