package com.ibm.jsse2;

import java.security.SecureRandom;

import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The context engines are made from: the key and trust managers, the source
 * of randomness, the client and server session caches and the cache of
 * ephemeral RSA key pairs.
 */
public final class SSLContextImpl {

    private final X509KeyManager keyManager;
    private final X509TrustManager trustManager;
    private final SecureRandom secureRandom;
    private final SessionCache clientCache = new SessionCache();
    private final SessionCache serverCache = new SessionCache();
    private final RsaKeyPairCache keyPairCache = new RsaKeyPairCache();

    public SSLContextImpl(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random) {
        this.keyManager = keyManager;
        this.trustManager = new TrustManagerWrapper(trustManager);
        this.secureRandom = random;
    }

    /**
     * A new engine for a connection to that peer (null and 0 when unknown);
     * it is a client or a server as setUseClientMode says.
     */
    public ProtoSSLEngine createSSLEngine(String peerHost, int peerPort) {
        return new HandshakeSSLEngine(new SSLConfig(this), peerHost, peerPort);
    }

    X509KeyManager getKeyManager() {
        return keyManager;
    }

    /** Always a TrustManagerWrapper around the application's trust manager. */
    X509TrustManager getTrustManager() {
        return trustManager;
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }

    SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }

    RsaKeyPairCache getKeyPairCache() {
        return keyPairCache;
    }
}
