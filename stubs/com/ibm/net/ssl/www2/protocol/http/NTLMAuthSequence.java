/*
 * Stand-in for outside code that can't be had here: the operating system's
 * native NTLM sign-in, with only the forms NtlmAuthentication calls. It does
 * not implement NTLM: every answer fails with an IOException.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;

class NTLMAuthSequence {

    NTLMAuthSequence(String user, String password, String domain) {
    }

    /** The next NTLM token for the server's token (null on the first round). */
    String getAuthHeader(String token) throws IOException {
        throw new IOException("no native NTLM sign-in is available");
    }
}
