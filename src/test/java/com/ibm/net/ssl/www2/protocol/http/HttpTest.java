package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.net.ssl.www2.protocol.https.HttpRequest;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** HttpConnection cannot initialise (its blank literals), so no connection is made here. */
class HttpTest {

    static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void chunkedBodyEndsAfterItsTrailer() throws Exception {
        HttpRequest headers = new HttpRequest();
        InputStream raw = in("4\r\nWiki\r\n5;x=y\r\npedia\r\n0\r\nX-Sum: 9\r\n\r\nNEXT");
        boolean[] ended = { false };
        ChunkedStream body = new ChunkedStream(raw, null, headers) {
            void end() {
                ended[0] = true;
            }
        };
        assertEquals("Wikipedia", new String(body.readAllBytes()));
        assertEquals("9", headers.findValue("x-sum"));
        assertTrue(ended[0]);
        assertEquals("NEXT", new String(raw.readAllBytes()));
        assertThrows(IOException.class, () -> new ChunkedStream(in("zz\r\n"), null, headers).read());
    }

    @Test
    void cachedBodyStopsAtItsLengthAndIsCopied() throws Exception {
        CacheEntry entry = new CacheEntry();
        entry.setRange(0, 3);
        InputStream raw = in("abcdef");
        assertEquals("abc", new String(new CachingInputStream(raw, entry).readAllBytes()));
        assertEquals("abc", entry.body.toString());
        assertEquals('d', raw.read());
    }

    @Test
    void keepAliveHeaderParameters() {
        KeepAliveHeader h = new KeepAliveHeader("Digest Realm=\"a, b=c\", nonce=xyz,max=7");
        assertEquals("a, b=c", h.getValue("realm"));
        assertEquals("xyz", h.getValue("NONCE"));
        assertEquals(7, h.findInt("max", 1));
        assertEquals(5, h.findInt("timeout", 5));
        assertEquals(5, new KeepAliveHeader(null).findInt("max", 5));
    }

    /**
     * The parameter names DigestAuthentication looks up and its separators are
     * blank literals: the challenge gives its one value under an empty name, and
     * the digests are of plain concatenations.
     */
    @Test
    void digestAnswerCarriesTheResponseDigest() throws Exception {
        HttpRequest sent = new HttpRequest();
        ResponseListener l = new ResponseListener(new URL("http://h/x"), "GET", sent);
        DigestAuthentication da = new DigestAuthentication(false, l.getURL(), "realm", "digest",
                new PasswordAuthentication("user", "pw".toCharArray()), new DigestAuthentication.DigestSession());
        assertTrue(da.setAuthorization(l, new KeepAliveHeader("=MD5"), ""));
        assertTrue(sent.findValue("").contains(md5(md5("userrealmpw") + "MD5" + md5("GET/x"))));
        da.verifyAuthentication("=" + md5(md5("userrealmpw") + "MD5" + md5("/x")), "GET", l.getURL());
    }

    static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
    }
}
