package com.ibm.net.ssl.www2.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of HTTP header lines, for a request or a response. A line
 * without a name (the request or status line) has a null key.
 */
public class HttpRequest {
    private final List keys = new ArrayList();
    private final List values = new ArrayList();

    /** Writes the lines, each ended by CRLF, and then the blank line. */
    public void print(PrintStream out) {
        for (int i = 0; i < keys.size(); i++) {
            out.print((keys.get(i) == null ? "" : keys.get(i) + ": ") + values.get(i) + "\r\n");
        }
        out.print("\r\n");
    }

    /**
     * Adds the lines read up to the blank line (or the end of the stream). A
     * line is a header when a colon comes before any space; else it is the
     * status line, kept with a null key.
     */
    public void parseHeader(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        for (int c; (c = in.read()) != -1;) {
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line.setLength(line.length() - 1);
            }
            if (line.length() == 0) {
                return;
            }
            String s = line.toString();
            int colon = s.indexOf(':');
            int space = s.indexOf(' ');
            if (colon > 0 && (space < 0 || colon < space)) {
                keys.add(s.substring(0, colon));
                values.add(s.substring(colon + 1).trim());
            } else {
                keys.add(null);
                values.add(s);
            }
            line.setLength(0);
        }
    }

    /** The value of the first header of this name, in any case, or null. */
    public String findValue(String key) {
        int i = indexOf(key);
        return i < 0 ? null : (String) values.get(i);
    }

    /** Replaces the value of the first header of this name, or adds the header. */
    public void set(String key, String value) {
        int i = indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    /** The value of line i; line 0 of a response is its status line. */
    public String getValue(int i) {
        return (String) values.get(i);
    }

    public void reset() {
        keys.clear();
        values.clear();
    }

    private int indexOf(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (key.equalsIgnoreCase((String) keys.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
