/*
 * Static helpers for reading X.509 certificates out of a KeyStore. getTrustedCertificates walks
 * every alias and gathers trusted-certificate entries together with the first certificate of each
 * key entry's chain, returning them as a set.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class KeyStoreUtil {

	private KeyStoreUtil() {
	}

	/**
	 * Turns checkValidity's expiry and not-yet-valid exceptions into false, so a boolean test
	 * needs no exception handling.
	 */
	private static boolean isValidAt(X509Certificate cert, Date when) {
		try {
			cert.checkValidity(when);
			return true;
		} catch (CertificateExpiredException ce) {
			return false;
		} catch (CertificateNotYetValidException ce) {
			return false;
		}
	}

	public static Set getTrustedCertificates(KeyStore keyStore) {
		// A HashSet, so equal certificates stored under several aliases appear once.
		Set trusted = new HashSet();
		try {
			Enumeration aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				if (keyStore.isCertificateEntry(alias)) {
					Certificate cert = keyStore.getCertificate(alias);
					if (cert instanceof X509Certificate) {
						trusted.add(cert);
					}
				} else if (keyStore.isKeyEntry(alias)) {
					// Only the first certificate of a key entry's chain is kept. A null or empty
					// chain is skipped.
					Certificate[] certs = keyStore.getCertificateChain(alias);
					if (certs != null && certs.length > 0
							&& (certs[0] instanceof X509Certificate)) {
						trusted.add(certs[0]);
					}
				}
			}
		} catch (KeyStoreException e) {
		}
		// If the key store throws, for example from aliases() on a store that was never loaded,
		// the certificates gathered so far are returned, which may be none.
		return trusted;
	}

}
