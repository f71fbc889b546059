/*
 * Loads a small PKCS12 key store from the class path. It checks which certificates KeyStoreUtil
 * treats as trusted, and that HostnameMatcher accepts an IP address listed in the certificate.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * util.p12 (password changeit): key entry "host" (EC, subject alternative name
 * IP 127.0.0.1), trusted certificate "ca", secret key "secret".
 */
class UtilTest {

    static KeyStore load() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = UtilTest.class.getResourceAsStream("/util.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    @Test
    void trustedCertificatesAreTheTrustedEntriesAndTheKeyEntriesLeaves() throws Exception {
        KeyStore ks = load();
        Set trusted = KeyStoreUtil.getTrustedCertificates(ks);
        // The set holds the trusted "ca" entry and the certificate of the "host" key entry. The
        // secret key entry adds nothing. Set equality ignores order.
        assertEquals(Set.of(ks.getCertificate("ca"), ks.getCertificate("host")), trusted);
    }

    @Test
    void ipAddressIsMatchedAgainstTheIpSubjectAlternativeNames() throws Exception {
        X509Certificate cert = (X509Certificate) load().getCertificate("host");
        // No result is checked, so the test passes as long as verify throws nothing.
        HostnameMatcher.of(HostnameMatcher.MATCH_TOKEN).verify("127.0.0.1", cert);
    }
}
