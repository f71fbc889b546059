package com.ibm.jsse2;

import javax.net.ssl.X509TrustManager;

/**
 * Marks an application's trust manager that never accepts a server without
 * certificates: a client refuses an anonymous key exchange with it.
 */
public interface CertificateOnlyTrustManager extends X509TrustManager {
}
