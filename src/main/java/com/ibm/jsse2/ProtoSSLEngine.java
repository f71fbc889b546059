package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * A non-blocking SSL/TLS engine: the caller moves the network bytes, the
 * engine turns application data into records (wrap) and records into
 * application data (unwrap), and hands out the long handshake work as
 * delegated tasks. A result that produced bytes leaves a destination
 * buffer's position at the start of what was produced and its limit at the
 * end.
 */
public abstract class ProtoSSLEngine {

    public abstract void setUseClientMode(boolean clientMode);

    public abstract boolean getUseClientMode();

    public abstract boolean isHandshaking();

    public abstract SSLSession getSession();

    public abstract void setNeedClientAuth(boolean need);

    public abstract boolean getNeedClientAuth();

    public abstract void setWantClientAuth(boolean want);

    public abstract boolean getWantClientAuth();

    public abstract String[] getSupportedCipherSuites();

    public abstract void setEnabledCipherSuites(String[] names);

    public abstract String[] getEnabledCipherSuites();

    public abstract String[] getSupportedProtocols();

    public abstract void setEnabledProtocols(String[] protocols);

    public abstract String[] getEnabledProtocols();

    public abstract void beginHandshake();

    public abstract ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException;

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException;

    public abstract Runnable getDelegatedTask();

    public abstract String getPeerHost();

    public abstract int getPeerPort();

    public abstract boolean isInboundDone();

    public abstract boolean isOutboundDone();

    public abstract void closeOutbound();

    public abstract void closeInbound();

    public abstract void setEnableSessionCreation(boolean flag);

    public abstract boolean getEnableSessionCreation();

    public abstract int getPacketBufferSize();

    public abstract int getApplicationBufferSize();
}
