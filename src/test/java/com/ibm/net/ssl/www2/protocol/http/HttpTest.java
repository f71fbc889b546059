/*
 * Checks the HTTP body streams and KeepAliveHeader without any network. The chunked decoder must
 * read the trailer into the headers and stop at the body's end. The caching stream must stop at
 * its entry's range while copying what it reads.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.net.ssl.www2.protocol.https.HttpRequest;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** HttpConnection cannot initialise (its blank literals), so no connection is made here. */
class HttpTest {

    static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void chunkedBodyEndsAfterItsTrailer() throws Exception {
        HttpRequest headers = new HttpRequest();
        // The chunks are 4 and 5 bytes, and the second carries an extension that must be skipped.
        // A zero-size chunk, a trailer and a blank line follow. "NEXT" lies past the body and must
        // stay unread.
        InputStream raw = in("4\r\nWiki\r\n5;x=y\r\npedia\r\n0\r\nX-Sum: 9\r\n\r\nNEXT");
        boolean[] ended = { false };
        // end() is overridden only to record that the stream signalled the end of the body.
        ChunkedStream body = new ChunkedStream(raw, null, headers) {
            void end() {
                ended[0] = true;
            }
        };
        assertEquals("Wikipedia", new String(body.readAllBytes()));
        assertEquals("9", headers.findValue("x-sum"));
        assertTrue(ended[0]);
        assertEquals("NEXT", new String(raw.readAllBytes()));
        // "zz" is not a hexadecimal chunk size, so the first read fails.
        assertThrows(IOException.class, () -> new ChunkedStream(in("zz\r\n"), null, headers).read());
    }

    @Test
    void cachedBodyStopsAtItsLengthAndIsCopied() throws Exception {
        CacheEntry entry = new CacheEntry();
        // The range caps the body at 3 bytes. What is read is copied into entry.body, and 'd'
        // stays in the raw stream.
        entry.setRange(0, 3);
        InputStream raw = in("abcdef");
        assertEquals("abc", new String(new CachingInputStream(raw, entry).readAllBytes()));
        assertEquals("abc", entry.body.toString());
        assertEquals('d', raw.read());
    }

    @Test
    void keepAliveHeaderParameters() {
        // The quoted realm keeps its comma and '=' inside the quotes, and names match in any case.
        // For the absent "timeout", getValue gives null, and Integer.parseInt(null) throws
        // NumberFormatException, so findInt returns the default 5. A null header behaves the same
        // way.
        KeepAliveHeader h = new KeepAliveHeader("Digest Realm=\"a, b=c\", nonce=xyz,max=7");
        assertEquals("a, b=c", h.getValue("realm"));
        assertEquals("xyz", h.getValue("NONCE"));
        assertEquals(7, h.findInt("max", 1));
        assertEquals(5, h.findInt("timeout", 5));
        assertEquals(5, new KeepAliveHeader(null).findInt("max", 5));
    }
}
