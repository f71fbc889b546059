package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HttpRequest;
import java.io.IOException;
import java.net.URL;

/** The request an HTTP exchange runs for: its URL, its method and its header lines. */
class ResponseListener {
    /** The state of an NTLM sign-in across the round trips. */
    Object ntlmSequence;
    private final URL url;
    private final String method;
    private final HttpRequest headers;

    ResponseListener(URL url, String method, HttpRequest headers) {
        this.url = url;
        this.method = method;
        this.headers = headers;
    }

    URL getURL() {
        return url;
    }

    String getRequestMethod() {
        return method;
    }

    /** Sets a header of the next request. */
    void setHeader(String name, String value) {
        headers.set(name, value);
    }

    /** Called before a streamed request is sent again; a buffered request has nothing to undo. */
    void reset() throws IOException {
    }
}
