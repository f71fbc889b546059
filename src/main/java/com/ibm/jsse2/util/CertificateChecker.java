/*
 * Checks that an end-entity certificate's key usage, extended key usage and Netscape certificate
 * type suit the variant fixed at creation. checkCertificate compares the variant against a series
 * of decoded names and sends the certificate to the server, client or caller-named-usage routine.
 * Each routine first fetches the set of critical extension OIDs, then requires a key usage bit, an
 * extended key usage entry and a Netscape type. After that it removes the OIDs it has handled from
 * that set. The policy string only changes whether extended key usage is checked when the matching
 * extension is not marked critical.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertificateChecker {
	private static final String OID_SERVER_AUTH = "";
	private static final String OID_CLIENT_AUTH = "";
	private static final String OID_CODE_SIGNING = "";
	private static final String OID_EMAIL_PROTECTION = "";
	private static final String OID_TIME_STAMPING = "";
	private static final String OID_OCSP_SIGNING = "";
	private static final String OID_ANY_USAGE = "";
	private static final String OID_KEY_USAGE = "";

	/**
	 * Bit positions in the X.509 KeyUsage array that getKeyUsage returns: bit 0 is
	 * digitalSignature and bit 2 is keyEncipherment.
	 */
	private static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
	private static final int KEY_USAGE_KEY_ENCIPHERMENT = 2;

	/**
	 * A usage string found in this four-element list needs the digitalSignature bit in
	 * checkCertificateWithUsage.
	 */
	private static final Collection SIGNATURE_USAGES = Arrays
			.asList(new String[] { decode(""), decode(""), decode(""), decode("") });
	/**
	 * A usage string found here needs the keyEncipherment bit. This list is tested before
	 * SIGNATURE_USAGES, so a value in both lists takes this path.
	 */
	private static final Collection ENCIPHERMENT_USAGES = Arrays
			.asList(new String[] { decode("") });

	/**
	 * Picks which check checkCertificate runs, and also decides inside checkClientCertificate
	 * whether the Netscape type is required.
	 */
	private final String variant;
	/**
	 * Compared only in checkExtendedKeyUsage, where one value lets a non-critical extended key
	 * usage extension go unchecked.
	 */
	private final String policy;

	private CertificateChecker(String policy, String variant) {
		this.policy = policy;
		this.variant = variant;
	}

	static CertificateChecker create(String policy, String variant) {
		return new CertificateChecker(policy, variant);
	}

	void checkCertificate(X509Certificate certificate, Object param)
			throws CertificateException {

		// One variant returns at once, so the certificate gets no usage checks at all.
		if (variant.equals(decode(""))) {
			return;
		}
		if (variant.equals(decode(""))) {
			// For this variant the caller's param must be the usage name as a String. It is cast
			// without a check.
			checkCertificateWithUsage(certificate, (String) param);
		} else if (variant.equals(decode(""))) {
			checkServerCertificate(certificate);
		} else if (variant.equals(decode(""))) {
			// Two different variants lead to the same client check. checkClientCertificate tests
			// the variant again to drop the Netscape type rule for one of them.
			checkClientCertificate(certificate);
		} else if (variant.equals(decode(""))) {
			checkClientCertificate(certificate);
		} else {
			// An unrecognised variant is rejected, and its value is appended to the message.
			throw new CertificateException(decode("") + variant);
		}
	}

	/**
	 * A null result means the certificate has no critical extensions. An empty set is used
	 * instead, so callers can call contains and remove without null checks.
	 */
	private Set getCriticalExtensions(X509Certificate certificate) {
		Set criticalExtensions = certificate.getCriticalExtensionOIDs();
		if (criticalExtensions == null) {
			criticalExtensions = Collections.EMPTY_SET;
		}
		return criticalExtensions;
	}

	/**
	 * Removes one more OID that every check routine treats as handled. The remaining set is
	 * neither returned nor inspected here.
	 */
	private void removeKnownExtensions(Set criticalExtensions)
			throws CertificateException {
		criticalExtensions.remove(decode(""));
	}

	private boolean checkExtendedKeyUsage(X509Certificate certificate,
			Set criticalExtensions, String usage) throws CertificateException {

		// Under the matching policy, if the given OID is not among the critical extensions, the
		// usage is accepted without reading the extension.
		if (policy.equals(decode("")) && !criticalExtensions.contains(decode(""))) {
			return true;
		}

		List extendedKeyUsage = certificate.getExtendedKeyUsage();
		// getExtendedKeyUsage returns null when the extension is absent, and an absent extension
		// places no limit, so the usage is accepted.
		if (extendedKeyUsage == null) {
			return true;
		}

		// The list is accepted if it names the requested usage or a second decoded value that is
		// also allowed.
		return extendedKeyUsage.contains(usage)
				|| extendedKeyUsage.contains(decode(""));
	}

	private boolean checkKeyUsage(X509Certificate certificate, int bitPos)
			throws CertificateException {
		boolean[] keyUsage = certificate.getKeyUsage();
		// A null array means there is no KeyUsage extension, so any usage is allowed.
		if (keyUsage == null) {
			return true;
		}
		// The array can be shorter than the bit index. For example, a length-1 array asked for bit
		// 2 fails the length test and returns false.
		return keyUsage.length > bitPos && keyUsage[bitPos];
	}

	/**
	 * A server certificate needs digitalSignature, the server extended key usage and the server
	 * Netscape type. Each failure throws CertChainException with ERR_RESERVED_B and the
	 * certificate.
	 */
	private void checkServerCertificate(X509Certificate cert)
			throws CertificateException {
		Set critical = getCriticalExtensions(cert);
		if (!checkKeyUsage(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
			throw new CertChainException(decode(""),
					CertChainException.ERR_RESERVED_B, cert);
		}
		if (!checkExtendedKeyUsage(cert, critical, decode(""))) {
			throw new CertChainException(decode(""),
					CertChainException.ERR_RESERVED_B, cert);
		}
		if (!StoredChainValidator.hasNetscapeCertType(cert, decode(""))) {
			throw new CertChainException(decode(""),
					CertChainException.ERR_RESERVED_B, cert);
		}
		// These removals happen only after all three checks pass, so they mark the OIDs as
		// handled.
		critical.remove(decode(""));
		critical.remove(decode(""));
		critical.remove(decode(""));
		removeKnownExtensions(critical);
	}

	/**
	 * The usage name chosen by the caller decides the required key usage bit: keyEncipherment for
	 * ENCIPHERMENT_USAGES, digitalSignature for SIGNATURE_USAGES.
	 */
	private void checkCertificateWithUsage(X509Certificate cert, String usage)
			throws CertificateException {
		Set critical = getCriticalExtensions(cert);
		if (ENCIPHERMENT_USAGES.contains(usage)) {
			if (!checkKeyUsage(cert, KEY_USAGE_KEY_ENCIPHERMENT)) {
				throw new CertChainException(decode(""),
						CertChainException.ERR_RESERVED_B, cert);
			}
		} else if (SIGNATURE_USAGES.contains(usage)) {
			if (!checkKeyUsage(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
				throw new CertChainException(decode(""),
						CertChainException.ERR_RESERVED_B, cert);
			}
		} else {
			// A usage in neither list ends the check with a plain CertificateException before any
			// extended key usage test.
			throw new CertificateException(decode("") + usage);
		}
		if (!checkExtendedKeyUsage(cert, critical, decode(""))) {
			throw new CertChainException(decode(""),
					CertChainException.ERR_RESERVED_B, cert);
		}
		if (!StoredChainValidator.hasNetscapeCertType(cert, decode(""))) {
			throw new CertChainException(decode(""),
					CertChainException.ERR_RESERVED_B, cert);
		}
		critical.remove(decode(""));
		critical.remove(decode(""));
		critical.remove(decode(""));
		removeKnownExtensions(critical);
	}

	/**
	 * Used by two variants. Both need digitalSignature and a client extended key usage entry.
	 */
	private void checkClientCertificate(X509Certificate cert)
			throws CertificateException {
		Set critical = getCriticalExtensions(cert);
		if (!checkKeyUsage(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
			throw new CertChainException(decode(""),
					CertChainException.ERR_RESERVED_B, cert);
		}
		if (!checkExtendedKeyUsage(cert, critical, decode(""))) {
			throw new CertChainException(decode(""),
					CertChainException.ERR_RESERVED_B, cert);
		}
		// Only the variants that fail this comparison need the Netscape client type, and only they
		// remove its OID from the critical set.
		if (!variant.equals(decode(""))) {
			if (!StoredChainValidator.hasNetscapeCertType(cert, decode(""))) {
				throw new CertChainException(decode(""),
						CertChainException.ERR_RESERVED_B, cert);
			}
			critical.remove(decode(""));
		}
		critical.remove(decode(""));
		critical.remove(decode(""));
		removeKnownExtensions(critical);
	}

	// Reverses the XOR masking applied to this class's string literals.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			int key;
			// The XOR key is chosen by position modulo 5, so it repeats every five characters. For
			// example, index 7 gives 7 % 5 = 2, which is key 59.
			switch (index % 5) {
			case 0:
				key = 8;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 59;
				break;
			case 3:
				key = 2;
				break;
			default:
				key = 56;
				break;
			}
			// Because XOR is its own inverse, applying the same key at the same position restores
			// the masked character.
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}

}
