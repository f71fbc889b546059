/*
 * An abstract SSL socket that answers socket-level queries and options either from itself or from
 * a wrapped plain Socket, chosen once by which constructor runs. Each forwarding method checks
 * whether delegate is this: if so it calls the SSLSocket superclass, otherwise it calls the
 * wrapped socket. Half-close and urgent-data operations are rejected outright. It also keeps a
 * table of byte codes, with text descriptions, and turns those codes into SSLException or
 * SSLHandshakeException instances for subclasses to throw.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

abstract class DelegatingSslSocket
extends SSLSocket {

    private static final String EMPTY = "";

    /**
     * Read once at class load from the system configuration, defaulting to false when the property
     * is absent.
     */
    static final boolean DEBUG = SystemConfig.getBooleanProperty(unscramble(""), false);

    static final byte STATE_NEW = 1;

    static final byte STATE_ACTIVE = 2;

    static final byte CODE_NONE = 0;
    static final byte CODE_10 = 10;
    static final byte CODE_20 = 20;
    static final byte CODE_21 = 21;
    static final byte CODE_22 = 22;
    static final byte CODE_30 = 30;
    static final byte CODE_40 = 40;
    static final byte CODE_41 = 41;
    static final byte CODE_42 = 42;
    static final byte CODE_43 = 43;
    static final byte CODE_44 = 44;
    static final byte CODE_45 = 45;
    static final byte CODE_46 = 46;
    static final byte CODE_47 = 47;
    static final byte CODE_48 = 48;
    static final byte CODE_49 = 49;
    static final byte CODE_50 = 50;
    static final byte CODE_51 = 51;
    static final byte CODE_60 = 60;
    static final byte CODE_70 = 70;
    static final byte CODE_71 = 71;
    static final byte CODE_80 = 80;
    static final byte CODE_90 = 90;
    static final byte CODE_100 = 100;

    /**
     * Either this object or the wrapped socket; every forwarding method below compares it with
     * this to pick super or the wrapped socket.
     */
    final Socket delegate;

    /**
     * With no wrapped socket, the socket refers to itself, so every forwarded call goes to the
     * superclass implementation.
     */
    DelegatingSslSocket() {
        delegate = this;
    }

    /**
     * The given socket receives all forwarded option and address calls from then on, since the
     * field is final.
     */
    DelegatingSslSocket(Socket delegate) {
        this.delegate = delegate;
    }

    /**
     * Any value outside the listed cases gets a generic text with the code appended as an unsigned
     * number, for example -1 becomes 255 after masking with 0x00FF.
     */
    static String describeCode(byte code) {
        switch (code) {
            case 0: return unscramble("");
            case 10: return unscramble("");
            case 20: return unscramble("");
            case 21: return unscramble("");
            case 22: return unscramble("");
            case 30: return unscramble("");
            case 40: return unscramble("");
            case 41: return unscramble("");
            case 42: return unscramble("");
            case 43: return unscramble("");
            case 44: return unscramble("");
            case 45: return unscramble("");
            case 46: return unscramble("");
            case 47: return unscramble("");
            case 48: return unscramble("");
            case 49: return unscramble("");
            case 50: return unscramble("");
            case 51: return unscramble("");
            case 60: return unscramble("");
            case 70: return unscramble("");
            case 71: return unscramble("");
            case 80: return unscramble("");
            case 90: return unscramble("");
            case 100: return unscramble("");
            default: return new StringBuffer().append(unscramble("")).append(code & 0x00FF).append("").toString();
        }
    }

    /**
     * Same as the three-argument form with no cause, so the message falls back to blank when
     * detail is null.
     */
    static SSLException createException(byte code, String detail) {
        return createException(code, null, detail);
    }

    /**
     * Message precedence is detail, then cause.toString(), then blank. For example, code 42 with
     * an IOException cause and null detail gives an SSLHandshakeException whose message and cause
     * both come from that IOException.
     */
    static SSLException createException(byte code, Throwable cause, String detail) {
        if (detail == null) {
            if (cause != null) {
                detail = cause.toString();
            } else {
                detail = "";
            }
        }
        SSLException e;
        // Codes 40 to 46, 48, 49, 51, 60 and 71 map to the handshake subtype; 47, 50, 70 and every
        // other code give a plain SSLException.
        switch(code) {
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 48:
            case 49:
            case 51:
            case 60:
            case 71:
                e = new SSLHandshakeException(detail);
                break;
            default:
                e = new SSLException(detail);
                break;
        }
        // initCause runs only when a cause exists, because a Throwable's cause can be set just
        // once.
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /**
     * Like the getters below, this reports the wrapped socket's state when one exists, so a
     * layered socket shows the underlying connection's channel.
     */
    public final SocketChannel getChannel() {
        return delegate == this ? super.getChannel() : delegate.getChannel();
    }

    public final void connect(SocketAddress endpoint)
    throws IOException {
        // A zero timeout means wait indefinitely, so this overload blocks until the two-argument
        // connect returns.
        connect(endpoint, 0);
    }

    public final boolean isConnected() {
        return delegate == this ? super.isConnected() : delegate.isConnected();
    }

    public final boolean isBound() {
        return delegate == this ? super.isBound() : delegate.isBound();
    }

    /**
     * Both half-close operations are refused, so callers must close the whole socket instead.
     */
    public final void shutdownInput()
    throws IOException {
        throw new UnsupportedOperationException(unscramble(""));
    }

    public final void shutdownOutput()
    throws IOException {
        throw new UnsupportedOperationException(unscramble(""));
    }

    public final boolean isInputShutdown() {
        return delegate == this ? super.isInputShutdown() : delegate.isInputShutdown();
    }

    public final boolean isOutputShutdown() {
        return delegate == this ? super.isOutputShutdown() : delegate.isOutputShutdown();
    }

    /**
     * Closing here releases the connection when the socket is collected unclosed. If close fails
     * and there is no wrapped socket, the superclass close is tried directly and its failure is
     * ignored; super.finalize runs in every case.
     */
    protected final void finalize()
    throws Throwable {
        try {
            close();
        } catch (IOException e) {
            try {
                if (delegate == this) {
                    super.close();
                }
            } catch (IOException ioe2) {
            }
        } finally {
            super.finalize();
        }
    }

    public final InetAddress getInetAddress() {
        return delegate == this ? super.getInetAddress() : delegate.getInetAddress();
    }

    public final InetAddress getLocalAddress() {
        return delegate == this ? super.getLocalAddress() : delegate.getLocalAddress();
    }

    public final int getPort() {
        return delegate == this ? super.getPort() : delegate.getPort();
    }

    public final int getLocalPort() {
        return delegate == this ? super.getLocalPort() : delegate.getLocalPort();
    }

    /**
     * Options are applied to whichever socket carries the traffic, so setting them here on a
     * layered socket changes the wrapped socket.
     */
    public final void setTcpNoDelay(boolean on)
    throws SocketException {
        if (delegate == this) {
            super.setTcpNoDelay(on);
        } else {
            delegate.setTcpNoDelay(on);
        }
    }

    public final boolean getTcpNoDelay()
    throws SocketException {
        return delegate == this ? super.getTcpNoDelay() : delegate.getTcpNoDelay();
    }

    public final void setSoLinger(boolean on, int timeout)
    throws SocketException {
        if (delegate == this) {
            super.setSoLinger(on, timeout);
        } else {
            delegate.setSoLinger(on, timeout);
        }
    }

    public final int getSoLinger()
    throws SocketException {
        return delegate == this ? super.getSoLinger() : delegate.getSoLinger();
    }

    /**
     * Urgent data and inline out-of-band settings are refused with SocketException for both
     * sockets, matching the checked exception these methods declare.
     */
    public final void sendUrgentData(int value)
    throws SocketException {
        throw new SocketException(unscramble(""));
    }

    public final void setOOBInline(boolean on)
    throws SocketException {
        throw new SocketException(unscramble(""));
    }

    public final boolean getOOBInline()
    throws SocketException {
        throw new SocketException(unscramble(""));
    }

    /**
     * Only the read timeout is forwarded here; setting it is left to the superclass or subclasses.
     */
    public final int getSoTimeout()
    throws SocketException {
        return delegate == this ? super.getSoTimeout() : delegate.getSoTimeout();
    }

    public final void setSendBufferSize(int size)
    throws SocketException {
        if (delegate == this) {
            super.setSendBufferSize(size);
        } else {
            delegate.setSendBufferSize(size);
        }
    }

    public final int getSendBufferSize()
    throws SocketException {
        return delegate == this ? super.getSendBufferSize() : delegate.getSendBufferSize();
    }

    public final void setReceiveBufferSize(int size)
    throws SocketException {
        if (delegate == this) {
            super.setReceiveBufferSize(size);
        } else {
            delegate.setReceiveBufferSize(size);
        }
    }

    public final int getReceiveBufferSize()
    throws SocketException {
        return delegate == this ? super.getReceiveBufferSize() : delegate.getReceiveBufferSize();
    }

    public final void setKeepAlive(boolean on)
    throws SocketException {
        if (delegate == this) {
            super.setKeepAlive(on);
        } else {
            delegate.setKeepAlive(on);
        }
    }

    public final boolean getKeepAlive()
    throws SocketException {
        return delegate == this ? super.getKeepAlive() : delegate.getKeepAlive();
    }

    public final void setTrafficClass(int value)
    throws SocketException {
        if (delegate == this) {
            super.setTrafficClass(value);
        } else {
            delegate.setTrafficClass(value);
        }
    }

    public final int getTrafficClass()
    throws SocketException {
        return delegate == this ? super.getTrafficClass() : delegate.getTrafficClass();
    }

    /**
     * Forwarded like the other options, so for a layered socket it affects the wrapped socket's
     * address reuse.
     */
    public final void setReuseAddress(boolean on)
    throws SocketException {
        if (delegate == this) {
            super.setReuseAddress(on);
        } else {
            delegate.setReuseAddress(on);
        }
    }

    /**
     * Returns the wrapped socket's setting when one exists, not the superclass value.
     */
    public final boolean getReuseAddress()
    throws SocketException {
        return delegate == this ? super.getReuseAddress() : delegate.getReuseAddress();
    }

    // XORs every character with a rotating five-value key; the first character is always processed
    private static String unscramble(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key cycles with period five: index 7 gives 7 % 5 = 2 and key 104, while index 10
            // starts the cycle again at 127.
            switch (index % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 124;
                    break;
            }
            // XOR with the same key undoes itself, so running the method twice on a string returns
            // the original characters.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }

}
