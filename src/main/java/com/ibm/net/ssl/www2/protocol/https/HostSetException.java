package com.ibm.net.ssl.www2.protocol.https;

/** A host pattern given to {@link HostSet} is malformed. */
public class HostSetException extends Exception {
    public HostSetException(String pattern) {
        super(pattern);
    }
}
