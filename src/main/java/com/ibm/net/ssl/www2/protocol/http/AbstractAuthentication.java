package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;

/**
 * One HTTP authentication scheme for a server ('s') or a proxy ('p'). The
 * scheme's own code and the URL or host and port, which would key a cache of
 * authentications, are not kept: nothing here looks them up.
 */
abstract class AbstractAuthentication {
    /** 's' for a server, 'p' for a proxy. */
    char scheme;
    String realm;

    AbstractAuthentication(char scheme, char type, URL url, String realm) {
        this.scheme = scheme;
        this.realm = realm;
    }

    AbstractAuthentication(char scheme, char type, String host, int port, String realm) {
        this.scheme = scheme;
        this.realm = realm;
    }

    abstract boolean isDigest();

    /** The name of the request header that carries the answer. */
    abstract String getSchemeName();

    abstract String getAuthorizationHeader(URL url, String method);

    /** Whether a new challenge lets the request be sent again without asking for credentials. */
    abstract boolean parseChallenge(String challenge);

    /** Sets the answer to the challenge hdr on the listener's next request; false when there is none. */
    abstract boolean setAuthorization(ResponseListener l, KeepAliveHeader hdr, String nameValue);

    /** Checks the server's own authentication of its response. */
    public abstract void verifyAuthentication(String fieldValue, String method, URL url) throws IOException;
}
