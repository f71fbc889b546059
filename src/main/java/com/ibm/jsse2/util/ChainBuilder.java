package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate chain validator that validates or builds PKIX certificate
 * paths against a set of trusted certificates.
 */
public final class ChainBuilder extends ChainValidator {

    private static final boolean debugEnabled = true;

    /** A set of all trusted certificates. */
    private final Set trustedCerts;

    /** The builder parameters needed by the PKIX builder. */
    private final PKIXBuilderParameters builderParams;

    /** The subject DNs of all trusted certificates. */
    private Set subjectPrincipals;

    /** A certificate factory used to convert certificates to certificate paths */
    private CertificateFactory certFactory;

    /**
     * Construct a new certificate chain builder.
     *
     * @param variant The certificate chain validator variant.
     * @param trusted A collection of trusted certificates.
     */
    ChainBuilder(String variant, Collection trusted) {
        super(xorDecode(""), variant);
        if (trusted instanceof Set) {
            trustedCerts = (Set)trusted;
        } else {
            trustedCerts = new HashSet(trusted);
        }
        Set anchors = new HashSet();
        Iterator itor = trusted.iterator();
        while (itor.hasNext()) {
            X509Certificate cert = (X509Certificate)itor.next();
            TrustAnchor anchor = new TrustAnchor(cert, null);
            anchors.add(anchor);
        }
        try {
            builderParams = new PKIXBuilderParameters(anchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(xorDecode("") + e.toString(), e);
        }
        disableRevocation(variant);
        initState();
    }

    /**
     * Construct a new certificate chain builder from existing PKIX builder parameters.
     *
     * @param variant The certificate chain validator variant.
     * @param parms The PKIX builder parameters.
     */
    ChainBuilder(String variant, PKIXBuilderParameters parms) {
        super(xorDecode(""), variant);
        trustedCerts = new HashSet();
        Iterator anchors = parms.getTrustAnchors().iterator();
        while (anchors.hasNext()) {
            TrustAnchor anchor = (TrustAnchor)anchors.next();
            X509Certificate cert = anchor.getTrustedCert();
            if (cert != null) {
                trustedCerts.add(cert);
            }
        }

        // preserve the PKIX builder parameters
        builderParams = parms;

        initState();
    }

    private void initState() {

        // initialize the subject DN cache.

        subjectPrincipals = new HashSet();
        Iterator itor = trustedCerts.iterator();
        while (itor.hasNext()) {
            X509Certificate cert = (X509Certificate)itor.next();
            subjectPrincipals.add(cert.getSubjectX500Principal());
        }

        // initialize the certificate factory.

        try {
            certFactory = CertificateFactory.getInstance(xorDecode(""),
                    xorDecode(""));
        } catch (CertificateException e) {
            throw new RuntimeException(xorDecode(""), e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(xorDecode(""), e);
        }
    }

    public Collection getCertificates() {
        return (trustedCerts);
    }

    public PKIXBuilderParameters getBuilderParameters() {
        return (builderParams);
    }

    /** Disables revocation checking in the builder parameters. */
    private void disableRevocation(String variant) {
        builderParams.setRevocationEnabled(false);
    }

    /**
     * Perform implementation-specific certificate chain validation.
     * <p>
     * If a certificate of the chain is trusted, the certificates before it are
     * validated against the trust anchors; a trusted first certificate is returned
     * alone.  Otherwise, if the last certificate is issued by the subject of a trusted
     * certificate and is not self-issued, the chain is validated as given; in all
     * other cases a chain is built from the supplied certificates and the trust
     * anchors.</p>
     *
     * @param chain An array of X509Certificates having the order of a certificate
     *     chain with index zero corresponding to the certificate to validate.
     * @param potentiallyTrustedCerts Additional certificates offered to the chain builder, may be
     *     <code>null</code>.
     * @param parameter An opaque object representing additional arguments for use
     *     in chain validation.  This implementation of the abstract method does
     *     not utilize this parameter.
     * @return An array of X509Certificates representing a complete certificate
     *     chain to a trusted root.
     * @throws java.security.cert.CertificateException If the array of certificates
     *     provided is null or empty, or does not qualify as a valid chain.
     * @see com.ibm.jsse2.util.ChainValidator
     */
    X509Certificate[] doValidate(X509Certificate[] chain, Collection potentiallyTrustedCerts, Object parameter) throws CertificateException {

        if ((chain == null) || (chain.length == 0))
            throw new CertificateException(xorDecode(""));

        // Check to see if a cert in the chain matches a cert in our trust
        // store.  If so, validate only the certificates before it.

        for (int i = 0; i < chain.length; i++) {
            if (trustedCerts.contains(chain[i])) {
                if (i == 0) {
                    return (new X509Certificate[] {chain[0]});
                } else {
                    X509Certificate newChain[] = new X509Certificate[i];
                    System.arraycopy(chain, 0, newChain, 0, i);
                    return (validateChain(newChain));
                }
            }
        }

        // Inspect the last certificate in the chain: if it is issued by the
        // subject of a trusted certificate and is not self-issued, validate
        // the chain as given.  Otherwise build a new chain from the supplied
        // certificates and the trust anchors.

        X509Certificate lastCert = chain[chain.length - 1];
        X500Principal issuer = lastCert.getIssuerX500Principal();
        X500Principal subject = lastCert.getSubjectX500Principal();

        if (subjectPrincipals.contains(issuer) && !issuer.equals(subject)) {
            return (validateChain(chain));
        } else {
            return (buildChainWithStore(chain, potentiallyTrustedCerts));
        }
    }

    /**
     * Constructs a complete chain array by tacking on the specified TrustAnchor
     */
    private static X509Certificate[] appendTrustAnchor(CertPath path, TrustAnchor anchor) throws CertificateException {
        List certs = path.getCertificates();
        X509Certificate[] chain = new X509Certificate[certs.size() + 1];
        certs.toArray(chain);

        X509Certificate cert = anchor.getTrustedCert();
        if (cert != null) {
            chain[chain.length - 1] = cert;
        } else {
            throw new CertChainException(xorDecode(""));
        }

        return chain;
    }

    private void applyDate(PKIXBuilderParameters bp) {
        final Date vDate = this.validationDate;
        if (vDate != null) {
            bp.setDate(vDate);
        }
    }

    /**
     * Implements fast chain validation.  Assumes the last certificate in the
     * chain is issued by a trust anchor.
     * If this method fails, no attempt is made to verify that a chain can be
     * produced with the trusted certs present and a certificate store that
     * includes the certificates in 'chain'.
     */
    private X509Certificate[] validateChain(X509Certificate[] chain) throws CertificateException {
        try {
            // Gets non-null and independent copy
            PKIXBuilderParameters bp = (PKIXBuilderParameters)builderParams.clone();
            applyDate(bp);
            CertPathValidator validator = CertPathValidator.getInstance(xorDecode(""), xorDecode(""));
            CertPath path = certFactory.generateCertPath(Arrays.asList(chain));
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)validator.validate(path, bp);
            TrustAnchor anchor = result.getTrustAnchor();
            return (appendTrustAnchor(path, anchor));
        } catch (GeneralSecurityException e) {
            throw new CertChainException(xorDecode("") + e.toString(), e);
        }
    }

    /**
     * Build a chain to a trust anchor using 'chain' and the additional
     * certificates as a pool of candidate certificates.
     */
    private X509Certificate[] buildChainWithStore(X509Certificate[] chain, Collection potentiallyTrustedCerts) throws CertificateException {
        try {
            // Gets non-null and independent copy
            PKIXBuilderParameters bp = (PKIXBuilderParameters)builderParams.clone();
            applyDate(bp);

            // Set the target cert constraint so that the builder does not need to try
            // to find the target.
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(chain[0]);
            bp.setTargetCertConstraints(selector);

            // Make a collection of certificates from the chain and the additional certificates.
            Collection pool = new ArrayList();
            pool.addAll(Arrays.asList(chain));
            if (potentiallyTrustedCerts != null) {
                pool.addAll(potentiallyTrustedCerts);
            }

            CertStoreParameters csp = new CollectionCertStoreParameters(pool);
            CertStore store = CertStore.getInstance(xorDecode(""), csp, xorDecode(""));
            bp.addCertStore(store);

            CertPathBuilder builder = CertPathBuilder.getInstance(xorDecode(""), xorDecode(""));

            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(bp);

            TrustAnchor anchor = result.getTrustAnchor();
            CertPath path = result.getCertPath();
            return (appendTrustAnchor(path, anchor));
        } catch (GeneralSecurityException e) {
            throw new CertChainException(xorDecode("") + e.toString(), e);
        }
    }

    /** Decodes a string by XOR with a repeating five-value key. */
    private static String xorDecode(String str) {
        char[] chars = str.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int xor;

            switch (i % 5) {
                case 0:
                    xor = 1;
                    break;
                case 1:
                    xor = 119;
                    break;
                case 2:
                    xor = 30;
                    break;
                case 3:
                    xor = 85;
                    break;
                default:
                    xor = 49;
                    break;
            }

            chars[i] = (char) (chars[i] ^ xor);
            i++;
        } while (i < length);
        return new String(chars);
    }

}
