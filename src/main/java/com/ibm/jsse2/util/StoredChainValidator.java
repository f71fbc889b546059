package com.ibm.jsse2.util;

import com.ibm.jsse2.SystemConfig;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate chain validator that completes a chain from a store of trusted
 * certificates and checks it.
 */
public final class StoredChainValidator extends ChainValidator {

    static final String spareTag1 = "";
    static final String spareTag2 = "";
    static final String spareTag3 = "";
    static final String spareTag4 = "";
    static final String spareTag5 = "";
    static final ObjectIdentifier netscapeCertTypeOid = NetscapeCertTypeExtension.NetscapeCertType_Id;

    private static final String spareTag6 = "";
    private static final String spareTag7 = "";

    private static final SystemConfig debugLog = SystemConfig.forTag(xorDecode(""));

    /** A map from subject DN to the trusted certificates bearing it */
    private Map certsBySubject;

    /** The trusted certificates */
    private Collection certificates;

    /**
     * Construct a new certificate chain validator.
     *
     * @param variant The certificate chain validator variant.
     * @param trusted A collection of trusted certificates.
     */
    StoredChainValidator(String variant, Collection trusted) {
        super(xorDecode(""), variant);
        certificates = trusted;

        certsBySubject = new HashMap();
        Iterator itor = trusted.iterator();
        while (itor.hasNext()) {
            X509Certificate cert = (X509Certificate)itor.next();
            X500Principal subjectDN = cert.getSubjectX500Principal();
            Collection namedCerts = (Collection)certsBySubject.get(subjectDN);
            if (namedCerts == null) {
                namedCerts = new ArrayList(2);
                certsBySubject.put(subjectDN, namedCerts);
            }
            namedCerts.add(cert);
        }
    }

    public Collection getCertificates() {
        return certificates;
    }

    /**
     * Perform implementation-specific certificate chain validation.
     * <p>
     * If no certificate of the specified chain is trusted, the chain is completed
     * with a trusted issuer of its last certificate.  The resulting chain is then
     * checked for validity dates, issuer names, signatures and CA constraints.</p>
     * <p>
     * By definition, when this method returns normally, index zero of the returned
     * array will contain the certificate provided for validation.</p>
     *
     * @param chain An array of X509Certificates having the order of a certificate
     *     chain.
     * @param parameter An opaque object representing additional arguments for use
     *     in chain validation.  This implementation of the abstract method does
     *     not utilize this parameter.
     * @return An array of X509Certificates representing the checked certificate
     *     chain.
     * @throws java.security.cert.CertificateException If the array of certificates
     *     provided is null or empty, or the array of certificates
     *     provided does not qualify as a valid chain.
     * @see com.ibm.jsse2.util.ChainValidator
     */
    X509Certificate[] doValidate(X509Certificate[] chain, Collection potentiallyTrustedCerts, Object parameter) throws CertificateException {

        if ((chain == null) || (chain.length == 0))
            throw new CertificateException(xorDecode(""));

        Date checkTime;
        if (validationDate != null) {
            checkTime = validationDate;
        } else {
            checkTime = new Date();
        }

        // The chain, completed from the certificate store if needed.
        X509Certificate[] repairedChain = buildFromStore(chain, checkTime);

        // Start at the point in the chain at the certificate that is second
        // to the last in the chain.
        // Check that the current cert in the chain was signed by
        // the previous one.
        //
        for (int index = repairedChain.length - 2; index >= 0; index--) {
            X509Certificate prev = repairedChain[index+1];
            X509Certificate curr = repairedChain[index];    // go from root to leaf
            // verify the current against the previous

            try {
                curr.checkValidity(checkTime);
            } catch (CertificateExpiredException e) {
                throw new CertChainException(CertChainException.CERT_EXPIRED, curr);
            } catch (CertificateNotYetValidException e) {
                throw new CertChainException(CertChainException.CERT_NOT_YET_VALID, curr);
            }

            X500Principal issuer = curr.getIssuerX500Principal();
            X500Principal subject = prev.getSubjectX500Principal();
            if (!issuer.equals(subject)) {
                throw new CertChainException(CertChainException.ISSUER_MISMATCH, curr);
            }

            try {
                // This does a signature verification
                curr.verify(prev.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertChainException(CertChainException.SIGNATURE_FAILED, curr, e);
            }

            if (index != 0) {
                // Verify that the subject is a CA certificate permitted to
                // issue certificates.  Index with respect to the chain offset
                // to make sure this check is skipped for end entity certs.
                checkCaCertificate(curr, index);
            }
        }

        // Check the validity of the last certificate in the chain.

        final int endIndex = repairedChain.length - 1;
        X509Certificate endCert = repairedChain[endIndex];

        try {
            endCert.checkValidity(checkTime);
        } catch (CertificateExpiredException e) {
            throw new CertChainException(CertChainException.CERT_EXPIRED, endCert);
        } catch (CertificateNotYetValidException e) {
            throw new CertChainException(CertChainException.CERT_NOT_YET_VALID, endCert);
        }

        // The last certificate gets the CA checks only if it is a v3
        // certificate and not the only one in the chain.
        if (endIndex != 0) {
            if (endCert.getVersion() == 3) {
                checkCaCertificate(endCert, endIndex);
            }
        }

        return repairedChain;
    }

    /** Checks basic constraints and certain other stuff for a supposed CA. */
    private void checkCaCertificate(X509Certificate cert, int index) throws CertificateException {
        Set critExtSet = cert.getCriticalExtensionOIDs();

        if (critExtSet == null) {
            critExtSet = Collections.EMPTY_SET;
        }

        checkBasicConstraints(cert, critExtSet, index);
        checkKeyUsage(cert, critExtSet);
        checkNetscapeCertType(cert, critExtSet);

        // A critical extension that none of the checks above understood
        if (!critExtSet.isEmpty()) {
            throw new CertChainException(CertChainException.EXTENSION_ERROR, cert);
        }
    }

    /** Checks the netscape extension if present */
    private void checkNetscapeCertType(X509Certificate curr, Set critExtSet) throws CertificateException {
        if (variant.equals(xorDecode(""))) {
            // Do nothing
        } else if (variant.equals(xorDecode("")) || (variant.equals(xorDecode("")))) {
            if (!hasNetscapeCertType(curr, xorDecode(""))) {
                throw new CertChainException(xorDecode(""), CertChainException.EXTENSION_ERROR, curr);
            } else {
                critExtSet.remove(xorDecode(""));
            }
        } else if ((variant.equals(xorDecode(""))) || (variant.equals(xorDecode("")))) {
            if (!hasNetscapeCertType(curr, xorDecode(""))) {
                throw new CertChainException(xorDecode(""), CertChainException.EXTENSION_ERROR, curr);
            } else {
                critExtSet.remove(xorDecode(""));
            }
        } else {
            throw new CertificateException(xorDecode("") + variant);
        }
    }

    static boolean hasNetscapeCertType(X509Certificate cert, String bit) {
        try {
            final NetscapeCertTypeExtension netscapeExt;
            if (cert instanceof X509CertImpl) {
                X509CertImpl impl = (X509CertImpl)cert;
                netscapeExt = (NetscapeCertTypeExtension)impl.getExtension(netscapeCertTypeOid);
                if (netscapeExt == null) {
                    return (true);
                }
            } else {
                byte[] ext = cert.getExtensionValue(xorDecode(""));
                if (ext == null) {
                    return true;
                }
                DerInputStream in = new DerInputStream(ext);
                byte[] encoded = in.getOctetString();
                encoded = new DerValue(encoded).getUnalignedBitString().toByteArray();
                netscapeExt = new NetscapeCertTypeExtension(encoded);
            }
            Boolean valObj = (Boolean)netscapeExt.get(bit);
            return (valObj.booleanValue());
        } catch (IOException e) {
            return (false);
        }
    }

    /**
     * Checks the basic constraints of a CA certificate against its position
     * in the chain.
     */
    private void checkBasicConstraints(X509Certificate curr, Set critExtSet, int index) throws CertificateException {
        critExtSet.remove(xorDecode(""));

        int pathLenConstraint = curr.getBasicConstraints();
        if (pathLenConstraint < 0) {
            throw new CertChainException(xorDecode(""), CertChainException.EXTENSION_ERROR, curr);
        }

        boolean exceedConstraint = (index - 1 > pathLenConstraint);
        if (exceedConstraint) {
            throw new CertChainException(xorDecode(""), CertChainException.EXTENSION_ERROR, curr);
        }
    }

    /**
     * Checks the key usage extension for CA certs and removes the key usage
     * value from the set of critical extension OID strings if present.
     */
    private void checkKeyUsage(X509Certificate curr, Set critExtSet) throws CertificateException {
        critExtSet.remove(xorDecode(""));
        critExtSet.remove(xorDecode(""));

        boolean[] keyUsages = curr.getKeyUsage();
        if (keyUsages != null) {
            if ((keyUsages.length < 6) || !keyUsages[5]) {
                throw new CertChainException(xorDecode(""), CertChainException.EXTENSION_ERROR, curr);
            }
        }
    }

    /**
     * Returns 'chain' unchanged if one of its certificates is trusted; otherwise
     * appends a valid trusted issuer of its last certificate from our trust store.
     */
    private X509Certificate[] buildFromStore(X509Certificate[] chain, Date checkTime) throws CertificateException {
        List certs = new ArrayList(chain.length);

        for (int index = 0; index < chain.length; index++) {
            X509Certificate cert = findCertificate(chain[index]);
            if (cert != null) {
                if ((debugLog != null) && (SystemConfig.isEnabled(xorDecode("")))) {
                    System.out.println(xorDecode(""));
                    System.out.println(cert);
                }
                return (chain);
            }
        }

        for (int index = 0; index < chain.length; index++) {
            certs.add(chain[index]);

            if ((debugLog != null) && (SystemConfig.isEnabled(xorDecode("")))) {
                System.out.println(xorDecode("") + chain[index].toString());
            }
        }

        X509Certificate lastCert = chain[chain.length - 1];
        X500Principal lastSubject = lastCert.getSubjectX500Principal();
        X500Principal lastIssuerPrincipal = lastCert.getIssuerX500Principal();

        if (!lastSubject.equals(lastIssuerPrincipal)) {
            List namedCerts = (List)certsBySubject.get(lastIssuerPrincipal);

            if (namedCerts != null) {
                Iterator itor = namedCerts.iterator();

                while (itor.hasNext()) {
                    X509Certificate selected = (X509Certificate)itor.next();
                    try {
                        selected.checkValidity(checkTime);

                        lastCert.verify(selected.getPublicKey());
                        certs.add(selected);

                        if ((debugLog != null) && (SystemConfig.isEnabled(xorDecode("")))) {
                            System.out.println(xorDecode(""));
                            System.out.println(selected);
                        }
                        return ((X509Certificate[])certs.toArray(EMPTY_CHAIN));
                    } catch (CertificateExpiredException e) {
                        if ((debugLog != null) && (SystemConfig.isEnabled(xorDecode("")))) {
                            System.out.println(xorDecode(""));
                            System.out.println(selected);
                        }
                    } catch (CertificateNotYetValidException e) {
                        if ((debugLog != null) && (SystemConfig.isEnabled(xorDecode("")))) {
                            System.out.println(xorDecode(""));
                            System.out.println(selected);
                        }
                    } catch (GeneralSecurityException e) {
                        if ((debugLog != null) && (SystemConfig.isEnabled(xorDecode("")))) {
                            System.out.println(xorDecode(""));
                            System.out.println(selected);
                        }
                    }
                }
            }
        }

        if ((debugLog != null) && (SystemConfig.isEnabled(xorDecode("")))) {
            System.out.println(xorDecode(""));
        }
        throw new CertChainException(CertChainException.NO_TRUST_ANCHOR);
    }

    private X509Certificate findCertificate(X509Certificate local) {
        X500Principal subject = local.getSubjectX500Principal();
        List namedCerts = (List)certsBySubject.get(subject);

        if (namedCerts == null) {
            return null;
        }

        Iterator itor = namedCerts.iterator();

        while (itor.hasNext()) {
            X509Certificate selected = (X509Certificate)itor.next();
            if (selected.equals(local)) {
                return local;
            }
        }

        return null;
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
                    xor = 83;
                    break;
                case 1:
                    xor = 3;
                    break;
                case 2:
                    xor = 7;
                    break;
                case 3:
                    xor = 48;
                    break;
                default:
                    xor = 123;
                    break;
            }

            chars[i] = (char) (chars[i] ^ xor);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
