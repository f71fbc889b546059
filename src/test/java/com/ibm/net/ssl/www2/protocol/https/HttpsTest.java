/*
 * Checks that HttpRequest parses and prints a response head without change, and that HostSet
 * matches host patterns against whole names, with the first pattern winning.
 */
package com.ibm.net.ssl.www2.protocol.https;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class HttpsTest {

    @Test
    void headerParsingKeepsStatusLineAndRepeatedNamesInOrder() throws Exception {
        String head = "HTTP/1.1 200 OK\r\nSet-Cookie: a=1\r\nContent-Length: 2\r\nset-cookie: b=2\r\n\r\n";
        InputStream in = new ByteArrayInputStream((head + "hi").getBytes());
        HttpRequest r = new HttpRequest();
        // Parsing stops at the blank line, so "hi" stays unread. The status line is kept at index
        // 0. findValue matches in any case and returns the first Set-Cookie. print then gives back
        // both cookie lines in their original case and order.
        r.parseHeader(in);
        assertEquals("HTTP/1.1 200 OK", r.getValue(0));
        assertEquals("a=1", r.findValue("SET-COOKIE"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.print(new PrintStream(out));
        assertEquals(head, out.toString());
        assertEquals("hi", new String(in.readAllBytes()));
    }

    @Test
    void hostPatternsMatchWholeNamesFirstPatternFirst() throws Exception {
        HostSet hs = new HostSet();
        // The wildcard pattern comes first, so it wins for a.example.com. It must match the whole
        // name, so "xexample.com" (no dot) and a longer name fail. A space is not an allowed
        // pattern character.
        hs.put("*.example.com", "wild");
        hs.put("a.example.com", "exact");
        assertEquals("wild", hs.get("a.example.com"));
        assertNull(hs.get("xexample.com"));
        assertNull(hs.get("a.example.com.org"));
        assertThrows(HostSetException.class, () -> hs.put("a b", Boolean.TRUE));
    }
}
