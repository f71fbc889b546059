/*
 * Abstract base for certificate chain validators. The static create methods pick a
 * StoredChainValidator or a ChainBuilder from a category string and hand on the variant and the
 * trusted certificates or PKIX parameters. validate runs the subclass's doValidate and then passes
 * the first certificate of the result to a CertificateChecker built in the constructor.
 * validationDate can be set at any time through setValidationDate and is declared volatile for
 * reads on other threads.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.SystemConfig;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

public abstract class ChainValidator {

	/**
	 * A shared zero-length array. Being empty, it cannot be changed through any reference.
	 */
	static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

	public static final String TYPE_PKIX = "";
	public static final String TYPE_CHAIN = "";

	public static final String TYPE_BASIC = "";
	public static final String TYPE_EXTENDED = "";
	public static final String TYPE_STRICT = "";
	public static final String TYPE_LENIENT = "";

	public static final String TYPE_DEFAULT = "";

	/**
	 * Built once from the constructor's policy and variant, then reused for every validate call.
	 */
	final CertificateChecker checker;
	final String variant;
	/**
	 * Volatile, so a date written by setValidationDate is seen by threads that later read the
	 * field.
	 */
	volatile Date validationDate;

	private static final SystemConfig LOG = SystemConfig.forTag(decode(""));

	ChainValidator(String policy, String variant) {
		this.variant = variant;
		checker = CertificateChecker.create(policy, variant);
	}

	/**
	 * Turns the key store into a set of certificates with KeyStoreUtil.getTrustedCertificates,
	 * then uses the Collection overload.
	 */
	public static ChainValidator create(String category, String variant,
			KeyStore trustAnchors) {
		return create(category, variant,
				KeyStoreUtil.getTrustedCertificates(trustAnchors));
	}

	/**
	 * Only two category names are recognised, each mapping to one subclass. Any other name throws
	 * IllegalArgumentException with the category appended.
	 */
	public static ChainValidator create(String category, String variant,
			Collection trustedCertificates) {

		if (category.equals(decode(""))) {
			return new StoredChainValidator(variant, trustedCertificates);
		}

		if (category.equals(decode(""))) {
			return new ChainBuilder(variant, trustedCertificates);
		}

		throw new IllegalArgumentException(decode("") + category);
	}

	public static ChainValidator create(String category, String variant,
			PKIXBuilderParameters params) {

		// PKIX builder parameters are accepted for one category only and always produce a
		// ChainBuilder.
		if (!category.equals(decode(""))) {
			throw new IllegalArgumentException(decode(""));
		}
		return new ChainBuilder(variant, params);
	}

	public final X509Certificate[] validate(X509Certificate[] x509Certificates)
			throws CertificateException {
		return validate(x509Certificates, null, null);
	}

	public final X509Certificate[] validate(X509Certificate[] x509Certificates,
			Collection potentiallyTrustedCerts) throws CertificateException {
		return validate(x509Certificates, potentiallyTrustedCerts, null);
	}

	public final X509Certificate[] validate(X509Certificate[] x509Certificates,
			Collection potentiallyTrustedCerts, Object param)
			throws CertificateException {

		// The same param goes both to the subclass and to the end-entity check, so its expected
		// type depends on the variant.
		X509Certificate[] chain = doValidate(x509Certificates,
				potentiallyTrustedCerts, param);

		// The end-entity certificate is only checked when the chain has more than one element.
		if (chain.length > 1) {
			// Element 0 of the chain doValidate returns is treated as the end-entity certificate.
			checker.checkCertificate(chain[0], param);
		}

		return chain;
	}

	abstract X509Certificate[] doValidate(X509Certificate[] x509Certificates,
			Collection potentiallyTrustedCerts, Object param)
			throws CertificateException;

	public abstract Collection getCertificates();

	public void setValidationDate(Date date) {
		validationDate = date;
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
				key = 54;
				break;
			case 1:
				key = 83;
				break;
			case 2:
				key = 113;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 57;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}
}
