package com.ibm.jsse2;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Chooses the JCA provider the library asks for its algorithms: Bouncy
 * Castle, which offers every one of them, installed on first use. The FIPS
 * and PKCS#11 modes are the boolean system properties com.ibm.jsse2.fips and
 * com.ibm.jsse2.pkcs11, off unless set.
 */
final class ProviderSelector {

    private static final Provider provider = installed();

    private ProviderSelector() {
    }

    private static Provider installed() {
        Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (p == null) {
            p = new BouncyCastleProvider();
            Security.addProvider(p);
        }
        return p;
    }

    static boolean isFipsMode() {
        return SystemConfig.getBooleanProperty("com.ibm.jsse2.fips", false);
    }

    static boolean usePkcs11() {
        return SystemConfig.getBooleanProperty("com.ibm.jsse2.pkcs11", false);
    }

    static String getDefaultProviderName() {
        return provider.getName();
    }

    static Provider getProvider() {
        return provider;
    }
}
