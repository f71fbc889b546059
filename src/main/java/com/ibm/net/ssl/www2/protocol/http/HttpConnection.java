/*
 * Opens and manages one HTTP connection to a URL's host. It chooses between a proxy and a direct
 * socket, sends a request, and parses the response headers to decide whether the socket may be
 * reused. The static openConnectionTo factory first tries the shared KeepAliveCache; otherwise it
 * builds a new instance, whose constructor resolves the host and calls connectOrCache. After
 * setRequest writes the request, readResponse wraps the socket input and calls parseResponse,
 * which sets remainingRequests, timeout and keepAlive and may wrap serverInput in a chunked or
 * caching stream. releaseConnection then either returns the instance to the cache or closes it,
 * while proxy settings, the keep-alive switch and the non-proxy list come from system properties
 * read under AccessController privilege.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HostSet;
import com.ibm.net.ssl.www2.protocol.https.HostSetException;
import com.ibm.net.ssl.www2.protocol.https.HttpRequest;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

/**
 * Extends HttpClient, whose serverSocket, serverOutput, serverInput and encoding fields this class
 * reads and replaces; instances are shared through a static keep-alive cache, so several methods
 * synchronize on the instance.
 */
public class HttpConnection extends HttpClient {
    /**
     * Set by openConnectionTo when the instance comes from the keep-alive cache, and cleared when
     * a read fails and the socket is reopened.
     */
    protected boolean cached = false;
    /**
     * Guards returnToCache so the instance is put into the cache at most once per checkout;
     * openConnectionTo clears it again when it reuses the instance.
     */
    private boolean released;
    /**
     * The last request sent, kept so that readResponse and parseResponse can resend it on a fresh
     * socket after a failure.
     */
    HttpRequest request;
    /**
     * True while a resend is in progress, which limits the retry in readResponse and parseResponse
     * to one attempt; parseResponse resets it once a chunked or keep-alive caching body is set up.
     */
    boolean retrying = false;

    // Parsed non-proxy host list
    private static HostSet nonProxyHostSet = null;
    // Last value of the property's String
    private static String lastNonProxyHosts = null;

    private static final int MAX_CONNECTIONS = 100;
    /** El puerto de conexion por defecto */
    static final int DEFAULT_PORT = 80;
    public static String proxyHost = null;
    public static int proxyPort = DEFAULT_PORT;

    /**
     * Proxy chosen for this instance: taken from the constructor arguments unless direct, and
     * overwritten after a successful property-based proxy connect; null makes connectOrCache
     * consult the properties.
     */
    private String cachedProxyHost = null;
    /**
     * Stays -1 until a proxy port is chosen; the constructor substitutes defaultPort() for any
     * negative port argument when not direct.
     */
    private int cachedProxyPort = -1;

    /** 
	 * If true, the connection is made without a proxy. 
	 */
    protected boolean direct;
    /** Si es true, Entonces la request debe ser enviada al proxy */
    public boolean usingProxy = false;
    /**
     * Dotted address of the URL's host when it resolves, otherwise the host name itself; used for
     * the security check, the direct connect and the second non-proxy lookup.
     */
    protected String hostAddress;
    /**
     * The URL's port, or defaultPort() when the URL gives none (-1).
     */
    protected int port;
    /** Cache de conexiones Keep-Alive */
    protected static KeepAliveCache keepAliveCache = new KeepAliveCache();
    /**
     * Global switch set once by the static initializer; isKeepAlive requires it as well as the
     * per-response keepAlive flag.
     */
    private static boolean keepAliveEnabled = true;
    /**
     * Set by parseResponse from the response headers and cleared by close; while it is true,
     * connectOrCache returns without opening a new socket.
     */
    volatile boolean keepAlive = false;
    /**
     * How many more requests the server allows on this socket, -1 when unknown; releaseConnection
     * decrements it before deciding, so a value of 1 means the socket is closed after this
     * response.
     */
    int remainingRequests = -1;
    /**
     * Keep-alive timeout taken from the response, 0 when none was given; read through getTimeout.
     */
    int timeout = 0;
    /**
     * Replaced on reuse in openConnectionTo, so it names the latest request's URL; it is also the
     * key used with the keep-alive cache.
     */
    protected URL url;
    /**
     * Checked by releaseConnection, which does nothing once this is true.
     */
    public boolean closed = false;

    static {
        // Reads a system property whose name is decoded at run time; doPrivileged makes the
        // permission check use this class's rights rather than the caller's.
        String keepAlive = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decrypt(""));
            }

            // Decodes an obfuscated string
            private static String decrypt(String string) {
                char[] cs = string.toCharArray();
                int i = 0;
                do {
                    int key;
                    // The key depends only on the position modulo five, so index 7 uses the same
                    // key as index 2.
                    switch (i % 5) {
                        case 0: key = 3; break;
                        case 1: key = 1; break;
                        case 2: key = 43; break;
                        case 3: key = 125; break;
                        default: key = 3; break;
                    }
                    cs[i] = (char) (cs[i] ^ key);
                    i++;
                } while (i < cs.length);
                return new String(cs);
            }
        });
        // An absent property leaves keep-alive enabled; any value other than a case-insensitive
        // "true" disables it, because Boolean.valueOf returns false for it.
        if (keepAlive != null) {
            keepAliveEnabled = Boolean.valueOf(keepAlive).booleanValue();
        } else {
            keepAliveEnabled = true;
        }
    }

    /**
     * Port used when a URL or proxy port is missing; the constructor reads it through this method,
     * so a subclass can override it.
     */
    protected int defaultPort() {
        return DEFAULT_PORT;
    }

    public static synchronized void clearProxyCache() {
    }

    int getTimeout() {
        return timeout;
    }

    /**
     * Reads a first property and, only if that one is unset, a second; an empty value becomes null
     * so callers treat it as no proxy.
     */
    private String getProxyHost() {
        String proxyHost = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decrypt(""));
            }

            // Decodes an obfuscated string
            private static String decrypt(String string) {
                char[] cs = string.toCharArray();
                int i = 0;
                do {
                    int key;
                    switch (i % 5) {
                        case 0: key = 109; break;
                        case 1: key = 9; break;
                        case 2: key = 72; break;
                        case 3: key = 82; break;
                        default: key = 48; break;
                    }
                    cs[i] = (char) (cs[i] ^ key);
                    i++;
                } while (i < cs.length);
                return new String(cs);
            }
        });
        if (proxyHost == null) {
            proxyHost = (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(decrypt(""));
                }

                // Decodes an obfuscated string
                private static String decrypt(String string) {
                    char[] cs = string.toCharArray();
                    int i = 0;
                    do {
                        int key;
                        switch (i % 5) {
                            case 0: key = 78; break;
                            case 1: key = 33; break;
                            case 2: key = 45; break;
                            case 3: key = 49; break;
                            default: key = 86; break;
                        }
                        cs[i] = (char) (cs[i] ^ key);
                        i++;
                    } while (i < cs.length);
                    return new String(cs);
                }
            });
        }
        if (proxyHost != null && proxyHost.length() == 0) {
            proxyHost = null;
        }
        return proxyHost;
    }

    private int getProxyPort() {
        // Single-element array so the privileged action can hand the int back to this method.
        final int[] values = { 0 };

        // The port property read depends on whether another property is set; Integer.getInteger
        // yields DEFAULT_PORT (80) when the chosen property is missing or not an integer.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if (System.getProperty(decrypt("")) != null) {
                    values[0] = Integer.getInteger(decrypt(""), DEFAULT_PORT).intValue();
                } else {
                    values[0] = Integer.getInteger(decrypt(""), DEFAULT_PORT).intValue();
                }
                return null;
            }

            // Decodes an obfuscated string
            private static String decrypt(String string) {
                char[] cs = string.toCharArray();
                int i = 0;
                do {
                    int key;
                    switch (i % 5) {
                        case 0: key = 7; break;
                        case 1: key = 9; break;
                        case 2: key = 20; break;
                        case 3: key = 31; break;
                        default: key = 108; break;
                    }
                    cs[i] = (char) (cs[i] ^ key);
                    i++;
                } while (i < cs.length);
                return new String(cs);
            }
        });
        return values[0];
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    /**
     * Reports whether host is on the non-proxy list from a property. The parsed HostSet is rebuilt
     * only when the property string differs from the last one seen, and both static fields are
     * updated under the class lock so concurrent callers see a matching pair.
     */
    private boolean isNonProxyHost(String host) {
        HostSet hosts;
        synchronized (getClass()) {
            String nonProxyHosts = (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(decrypt(""));
                }

                // Decodes an obfuscated string
                private static String decrypt(String string) {
                    char[] cs = string.toCharArray();
                    int i = 0;
                    do {
                        int key;
                        switch (i % 5) {
                            case 0: key = 76; break;
                            case 1: key = 120; break;
                            case 2: key = 96; break;
                            case 3: key = 98; break;
                            default: key = 84; break;
                        }
                        cs[i] = (char) (cs[i] ^ key);
                        i++;
                    } while (i < cs.length);
                    return new String(cs);
                }
            });
            // An unset property clears the set, so every host is treated as needing the proxy.
            if (nonProxyHosts == null) {
                nonProxyHostSet = null;
            } else if (!nonProxyHosts.equals(lastNonProxyHosts)) {
                // The property changed: rebuild the host set
                HostSet hs = new HostSet();
                // Each token is lower-cased before insertion, matching the lower-cased host name
                // passed in by connectOrCache.
                StringTokenizer st = new StringTokenizer(nonProxyHosts, "", false);
                try {
                    while (st.hasMoreTokens()) {
                        hs.put(st.nextToken().toLowerCase(), Boolean.TRUE);
                    }
                } catch (HostSetException hse) {
                    System.err.println(decryptString("") + hse); 
                }
                nonProxyHostSet = hs;
            }
            lastNonProxyHosts = nonProxyHosts;
            // Copied to a local under the lock so the lookup below runs without holding it.
            hosts = nonProxyHostSet;
        } // synchronized
        if (hosts == null) {
            // No non-proxy hosts defined
            return false;
        }
        if (hosts.get(host) != null) {
            // Host found.
            return true;
        } else {
            // Host not found -> need to use a proxy.
            return false;
        }
    }

    protected HttpConnection() {
    }

    private HttpConnection(URL url) throws IOException {
        this(url, null, -1, false);
    }

    protected HttpConnection(URL url, boolean direct) throws IOException {
        this(url, null, -1, direct);
    }

    public HttpConnection(URL url, String proxy, int port) throws IOException {
        this(url, proxy, port, false);
    }

    /**
     * Stores the proxy settings, resolves the host, picks the port and then opens the socket, so a
     * constructed instance is already connected or has thrown. When direct is true the proxy
     * arguments are ignored and cachedProxyHost stays null.
     */
    private HttpConnection(URL url, String proxy, int port, boolean direct) throws IOException {
        this.direct = direct;
        if (!direct) {
            cachedProxyHost = proxy;
            cachedProxyPort = (port < 0) ? defaultPort() : port;
        }
        try {
            hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            hostAddress = url.getHost();
        }
        this.url = url;
        this.port = url.getPort();
        if (this.port == -1) {
            this.port = defaultPort();
        }
        connectOrCache();
    }

    public static HttpConnection openConnection(URL url) throws IOException {
        return openConnectionWithCache(url, true);
    }

    public static HttpConnection openConnectionWithCache(URL url, boolean cache) throws IOException {
        return openConnectionTo(url, null, -1, cache);
    }

    /**
     * Reuses a cached connection for url when useCache is true, otherwise builds one with the
     * given proxy and port. A reused instance skips the constructor, so the security check is
     * repeated here and url is replaced; the proxy and port arguments are ignored in that case.
     */
    public static HttpConnection openConnectionTo(URL url, String proxy, int port, boolean useCache) throws IOException {
        HttpConnection vc = null;
        if (useCache) {
            vc = (HttpConnection) keepAliveCache.get(url, null);
            if (vc != null) {
                // Takes the instance lock, the same one returnToCache holds, so the reset of
                // released does not interleave with a concurrent return.
                synchronized (vc) {
                    vc.cached = true;
                    vc.released = false;
                }
            }
        }
        if (vc == null) {
            vc = new HttpConnection(url, proxy, port);
        } else {
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                security.checkConnect(url.getHost(), url.getPort());
            }
            vc.url = url;
        }
        return vc;
    }

    /**
     * Ends use of the connection after a response. With remainingRequests at 5 it drops to 4 and
     * the socket is cached if keep-alive holds and no write error occurred; at 1 it drops to 0,
     * and an unknown -1 drops to -2, and both close the socket.
     */
    public void releaseConnection() {
        if (closed) {
            return;
        }
        remainingRequests--;
        if (remainingRequests > 0 && isKeepAlive() && serverOutput.checkError() == false) {
            returnToCache();
        } else {
            close();
        }
    }

    /**
     * Puts this instance into the shared cache keyed by url; the released flag makes any further
     * call before the next checkout do nothing.
     */
    protected synchronized void returnToCache() {
        if (released) {
            return;
        } else {
            released = true;
        }
        keepAliveCache.put(url, null, this);
    }

    /**
     * Closes the connection the cache returns for this url, which need not be this instance.
     */
    public void closeCached() {
        HttpConnection vc = (HttpConnection) keepAliveCache.get(url, null);
        if (vc != null) {
            vc.close();
        }
    }

    /**
     * Opens the socket through doConnect and wraps its output in a PrintStream without autoflush
     * in the inherited encoding, so writers must call flush; an unsupported encoding becomes an
     * InternalError. TCP_NODELAY stops small request writes from being held back.
     */
    public void connect(String host, int port) throws IOException {
        serverSocket = doConnect(host, port);
        try {
            serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), false, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(encoding + decryptString("")); 
        }
        serverSocket.setTcpNoDelay(true);
    }

    /**
     * Returns false in this class, so the listener reset in the retry paths runs only when a
     * subclass overrides this.
     */
    public boolean isStreamed() {
        return false;
    }

    public boolean getCached() {
        return cached;
    }

    /**
     * Hook called before a resend; it does nothing in this class.
     */
    public void resetState() throws IOException, UnknownHostException {
    }

    /**
     * Runs this class's connect, which also builds serverOutput, inside a privileged block; the
     * IOException is unwrapped from PrivilegedActionException and rethrown.
     */
    private synchronized void connectPrivileged(final String proxy, final int port) throws IOException {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    connect(proxy, port);
                    return null;
                }
            });
        } catch (PrivilegedActionException pae) {
            throw (IOException) pae.getException();
        }
    }

    /**
     * Calls HttpClient's connect directly, bypassing the override in this class.
     */
    private void connectDirect(String host, int port) throws IOException, UnknownHostException {
        super.connect(host, port);
    }

    /**
     * Opens the socket to the proxy through connectVia and connectDirect, which use HttpClient's
     * connect rather than this class's; failures are unwrapped as in connectPrivileged.
     */
    private synchronized void connectProxy(final String proxy, final int port) throws IOException {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    connectVia(HttpConnection.this, proxy, port);
                    return null;
                }
            });
        } catch (PrivilegedActionException pae) {
            throw (IOException) pae.getException();
        }
    }

    /**
     * Reports whether host is a loopback host. That means a case-insensitive match with a decoded
     * constant name, or a numeric dotted address whose first octet is 127 and whose octets are
     * each at most 255. Such an address must also have exactly four octets and pass a further
     * suffix test.
     */
    private boolean isLocalAddress(String host) {
        if (host == null || host.length() == 0) {
            return false;
        }
        if (host.equalsIgnoreCase(decryptString(""))) { 
            return true;
        }
        if (Character.isDigit(host.charAt(0))) {
            // If the host starts with numeric, parse the octets.
            char[] ca = host.toCharArray();
            int i = 0;
            boolean first = true;
            int octets = 0;
            for (i = 0; i < ca.length; i++) {
                if (ca[i] < '0' || ca[i] > '9') {
                    return false;
                }
                int val = 0;
                char c;
                // Accumulates decimal digits until a dot or the end of the string; the outer
                // loop's increment then steps past the dot.
                while ((c = ca[i]) != '.') {
                    if (c < '0' || c > '9') {
                        return false;
                    }
                    val = val * 10 + c - '0';
                    i++;
                    if (i >= ca.length) {
                        break;
                    }
                }
                if (val > 255) {
                    return false;
                }
                // Check if the first octet is 0x7F.
                if (first) {
                    first = false;
                    if (val != 127) {
                        return false;
                    }
                }
                octets++;
            }
            // Local only with four octets and a passing suffix check
            if (octets == 4 && !host.endsWith("")) { 
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the socket unless keepAlive shows this instance already has one. A cached proxy is
     * used first, unless the host is loopback. Otherwise a proxy from the properties is used
     * unless the instance is direct, the host is loopback, or its name or address is on the
     * non-proxy list. A failed property-based proxy connect falls back to a direct connect, while
     * a failure through the cached proxy propagates.
     */
    protected synchronized void connectOrCache() throws IOException {
        SecurityManager s = System.getSecurityManager();
        if (s != null) {
            s.checkConnect(hostAddress, port);
        }
        if (keepAlive) {
            return;
        }
        if (url.getHost() == null) {
            throw new UnknownHostException(decryptString("") + url); 
        }
        String lowerCaseHost = url.getHost().toLowerCase();
        boolean isLocalHost = isLocalAddress(lowerCaseHost);
        // The two branches differ only in how the socket is opened. When the protocol matches
        // neither decoded name, proxy sockets go through connectProxy and the direct socket
        // through HttpClient's connect; otherwise both use this class's connect, wrapped for
        // privilege in the proxy case.
        if (!url.getProtocol().equals(decryptString("")) && !url.getProtocol().equals(decryptString(""))) { 
            if (cachedProxyHost != null && !isLocalHost) {
                connectProxy(cachedProxyHost, cachedProxyPort);
                usingProxy = true;
                return;
            }
            String proxy = getProxyHost();
            if (proxy != null && !direct && !isLocalHost && !isNonProxyHost(lowerCaseHost) && !isNonProxyHost(hostAddress)) {
                try {
                    int proxyPort = getProxyPort();
                    connectProxy(proxy, proxyPort);
                    // Recorded only after success, so later reconnects of this instance use the
                    // same proxy without rereading the properties.
                    cachedProxyHost = proxy;
                    cachedProxyPort = proxyPort;
                    usingProxy = true;
                    return;
                } catch (IOException e) {
                    // Fall back to a direct connection
                }
            }
            super.connect(hostAddress, port);
            usingProxy = false;
        } else {
            if (cachedProxyHost != null && !isLocalHost) {
                connectPrivileged(cachedProxyHost, cachedProxyPort);
                usingProxy = true;
                return;
            }
            String proxy = getProxyHost();
            if (proxy != null && !direct && !isLocalHost && !isNonProxyHost(lowerCaseHost) && !isNonProxyHost(hostAddress)) {
                try {
                    int proxyPort = getProxyPort();
                    connectPrivileged(proxy, proxyPort);
                    cachedProxyHost = proxy;
                    cachedProxyPort = proxyPort;
                    usingProxy = true;
                    return;
                } catch (IOException e) {
                    // Fall back to a direct connection
                }
            }
            connect(hostAddress, port);
            usingProxy = false;
        }
    }

    /**
     * Builds the request target: normally the URL's file part, or the full external URL when a
     * proxy is in use. A newline anywhere in the result is rejected with MalformedURLException,
     * because it would end the request line early.
     */
    public String getRequestFile() throws IOException {
        String file = url.getFile();
        if (file == null || file.length() == 0) {
            file = "";
        }
        if (usingProxy) {
            file = url.toExternalForm();
        }
        if (file.indexOf('\n') == -1) {
            return file;
        } else {
            throw new MalformedURLException(decryptString("")); 
        }
    }

    /**
     * Writes the request to serverOutput and flushes; the request is kept for a resend, but
     * postData is left as it was.
     */
    public void setRequest(HttpRequest request) {
        this.request = request;
        this.request.print(serverOutput);
        serverOutput.flush();
    }

    /**
     * Also stores and writes the body. The stored body is what readResponse and parseResponse
     * resend after a failure, so a RequestBody must be writable more than once for a retry to send
     * it again.
     */
    public void setRequest(HttpRequest request, RequestBody body) throws IOException {
        this.request = request;
        this.request.print(serverOutput);
        this.postData = body;
        if (postData != null) {
            postData.writeTo(serverOutput);
        }
        serverOutput.flush();
    }

    RequestBody postData = null;

    /**
     * Wraps the socket input in a BufferedInputStream, which supplies the mark and reset that
     * parseResponse needs, and parses the response. A timeout closes the socket and rethrows
     * without retrying. Any other IOException closes the socket and, once and only if a request
     * was sent, reconnects, resends the request and body, and reads again; a second failure is
     * thrown.
     */
    public boolean readResponse(final HttpRequest responseHeaders, CacheEntry cacheEntry, ResponseListener listener) throws IOException {
        try {
            serverInput = serverSocket.getInputStream();
            serverInput = new BufferedInputStream(serverInput);
            return parseResponse(responseHeaders, cacheEntry, listener);
        } catch (SocketTimeoutException stex) {
            close();
            throw stex;
        } catch (IOException e) {
            close();
            cached = false;
            if (!retrying && this.request != null) {
                retrying = true;
                connectOrCache();
                if (isStreamed()) {
                    listener.reset();
                }
                resetState();
                setRequest(this.request, this.postData);
                return readResponse(responseHeaders, cacheEntry, listener);
            }
            throw e;
        }
    }

    /**
     * Returns the previous SO_TIMEOUT so the caller can restore it; 0 means reads never time out.
     */
    public int setReadTimeout(int value) throws SocketException {
        int oldValue = serverSocket.getSoTimeout();
        serverSocket.setSoTimeout(value);
        return oldValue;
    }

    /**
     * Reads the status line and headers into responseHeaders and derives the reuse state. It peeks
     * at the first 8 bytes to detect an "HTTP/1." status line; without one, a short read triggers
     * the one-time retry, and a full read is treated as a response with no headers. It then takes
     * the status code, skips 100 responses, and wraps serverInput for chunked or fixed-length
     * bodies.
     */
    private boolean parseResponse(final HttpRequest responseHeaders, CacheEntry cacheEntry, ResponseListener listener) throws IOException {
        // Reset on every parse, including the recursive call after a 100 response, so values from
        // an interim response do not carry over.
        remainingRequests = -1;
        timeout = 0;
        boolean hasStatusLine = false;
        int bCount = 0;
        byte[] bArray = new byte[8];
        try {
            // The mark lets the 8-byte peek be undone by reset, so parseHeader reads the stream
            // from its first byte.
            serverInput.mark(10);
            // read may return fewer bytes than asked for, so this loops until 8 are in or the
            // stream ends; bCount then says how many arrived.
            for (bCount = 0; bCount < 8;) {
                int count = serverInput.read(bArray, bCount, 8 - bCount);
                if (count < 0) {
                    break;
                }
                bCount += count;
            }
            String keepalive = null;
            hasStatusLine = (bArray[0] == 'H' && bArray[1] == 'T' && bArray[2] == 'T' && bArray[3] == 'P' && bArray[4] == '/' && bArray[5] == '1' && bArray[6] == '.');
            serverInput.reset();
            if (hasStatusLine) { // response line
                responseHeaders.parseHeader(serverInput);
                if (usingProxy) {
                    keepalive = responseHeaders.findValue(decryptString("")); 
                }
                if (keepalive == null) {
                    keepalive = responseHeaders.findValue(decryptString("")); 
                }
                // When the value matches the decoded constant, the limits come from a header
                // parsed by KeepAliveHeader, defaulting to 50 requests and 60 seconds through a
                // proxy and to 5 and 5 otherwise.
                if (keepalive != null && keepalive.toLowerCase().equals(decryptString(""))) { 
                    KeepAliveHeader h = new KeepAliveHeader(responseHeaders.findValue(decryptString("")));
                    if (h != null) {
                        remainingRequests = h.findInt(decryptString(""), usingProxy ? 50 : 5); 
                        timeout = h.findInt(decryptString(""), usingProxy ? 60 : 5); 
                    }
                } else if (bArray[7] != '0') {
                    if (keepalive != null) {
                        remainingRequests = 1;
                    } else {
                        remainingRequests = 5;
                    }
                }
            } else {
                // Fewer than 8 bytes means the stream ended early; one reconnect and resend is
                // tried before a SocketException is thrown.
                if (bCount != 8) {
                    if (!retrying && this.request != null) {
                        retrying = true;
                        close();
                        cached = false;
                        connectOrCache();
                        if (isStreamed()) {
                            listener.reset();
                        }
                        resetState();
                        setRequest(this.request, this.postData);
                        return readResponse(responseHeaders, cacheEntry, listener);
                    }
                    throw new SocketException(decryptString("")); 
                }
                // Eight bytes that are not a status line are left unread, and a header entry built
                // from decoded constants takes the place of a status line.
                responseHeaders.set(decryptString(""), decryptString("")); 
            }
        } catch (IOException e) {
            throw e;
        }
        int respCode = -1;
        try {
            // Takes the three characters after the first run of spaces in the first header value;
            // any failure leaves respCode at -1. Example: "HTTP/1.1 200 OK" gives 200.
            String statusLine = responseHeaders.getValue(0);
            int ind;
            ind = statusLine.indexOf(' '); 
            while (statusLine.charAt(ind) == ' ') {
                ind++;
            }
            respCode = Integer.parseInt(statusLine.substring(ind, ind + 3));
        } catch (Exception e) {
        }
        // 100 Continue: drop the interim response and parse the next one
        if (respCode == 100) {
            responseHeaders.reset(); 
            return parseResponse(responseHeaders, cacheEntry, listener);
        }
        String te = null;
        int inputLength = -1;
        try {
            te = responseHeaders.findValue(decryptString("")); 
        } catch (Exception E) {
        }
        // When te matches the decoded constant, ChunkedStream takes over reading, keepAlive is
        // set, and an unknown request count becomes 1.
        if (te != null && te.equalsIgnoreCase(decryptString(""))) { 
            serverInput = new ChunkedStream(serverInput, this, responseHeaders);
            if (remainingRequests < 0) {
                remainingRequests = 1;
            }
            keepAlive = true;
            retrying = false;
        } else {
            // inputLength stays -1 when the header is missing or not a number.
            try {
                inputLength = Integer.parseInt(responseHeaders.findValue(decryptString(""))); 
            } catch (Exception e) {
            }
            // The socket is kept only with more than one request left and either a known length or
            // a 304 or 204 status, both of which carry no body; otherwise keepAlive is cleared.
            if (remainingRequests > 1 && (inputLength >= 0 || respCode == 304 || respCode == 204)) {
                keepAlive = true;
            } else if (keepAlive) {
                keepAlive = false;
            }
        }
        // A positive length sets up cacheEntry to record the body as it is read.
        // KeepAliveCachingStream is used when the socket will be reused, CachingInputStream
        // otherwise, and with no known length the entry is removed from CacheManager.
        if (inputLength > 0) {
            cacheEntry.setSource(url.getFile(), responseHeaders.findValue(decryptString(""))); 
            cacheEntry.setRange(0, inputLength);
            if (isKeepAlive()) {
                serverInput = new KeepAliveCachingStream(serverInput, cacheEntry, this);
                retrying = false;
            } else {
                serverInput = new CachingInputStream(serverInput, cacheEntry);
            }
        } else {
            CacheManager.instance.remove(cacheEntry);
        }
        // False means the response had no status line.
        return hasStatusLine;
    }

    /**
     * Returns the stream set up by parseResponse, which may be a chunked or caching wrapper rather
     * than the raw socket stream.
     */
    public synchronized InputStream getInputStream() {
        return serverInput;
    }

    public OutputStream getOutputStream() {
        return serverOutput;
    }

    public String toString() {
        return getClass().getName() + "" + url + "";  
    }

    /**
     * Reuse needs both the global switch and the flag set from the last response.
     */
    public final boolean isKeepAlive() {
        return isKeepAliveEnabled() && keepAlive;
    }

    protected void finalize() throws Throwable {
    }

    /**
     * Clears keepAlive before closing so a later connectOrCache opens a new socket; any exception
     * from closing is swallowed.
     */
    public void close() {
        try {
            keepAlive = false;
            serverSocket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null unless the last connect went through a proxy.
     */
    public String getCachedProxyHost() {
        if (!usingProxy) {
            return null;
        }
        return cachedProxyHost;
    }

    /**
     * Returns the stored port whether or not a proxy is in use; -1 if none was ever set.
     */
    public int getCachedProxyPort() {
        return cachedProxyPort;
    }

    /**
     * Static helper that reaches the private connectDirect of the given instance; connectProxy
     * passes the current instance.
     */
    static void connectVia(HttpConnection c, String proxy, int port) throws IOException, UnknownHostException {
        c.connectDirect(proxy, port);
    }

    // Decodes an obfuscated string
    private static String decryptString(String s) {
        char[] cs = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 56; break;
                case 1: key = 111; break;
                case 2: key = 60; break;
                case 3: key = 31; break;
                default: key = 33; break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < cs.length);
        return new String(cs);
    }
}
