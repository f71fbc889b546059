package com.ibm.jsse2;

/**
 * What an engine and its handshakers are configured with: the context and
 * the names of the protocols enabled at first.
 */
final class SSLConfig {

    final SSLContextImpl context;
    final String[] protocols;

    SSLConfig(SSLContextImpl context) {
        this.context = context;
        this.protocols = ProtocolList.getSupported().getNames();
    }
}
