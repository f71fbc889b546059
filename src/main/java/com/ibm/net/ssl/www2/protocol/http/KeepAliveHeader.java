package com.ibm.net.ssl.www2.protocol.http;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parameters of a header value such as {@code token k1=v1, k2="v2"}.
 * Names are matched in any case; a value may be quoted; a bare token has a
 * null value. A null header gives no parameters.
 */
class KeepAliveHeader {
    // name, then optionally '=' and a quoted (group 4) or bare (group 3) value
    private static final Pattern PARAM = Pattern.compile("([^\\s,=]*)(=(\"([^\"]*)\"?|[^\\s,]*))?");

    private final Map values = new HashMap();

    KeepAliveHeader(String raw) {
        for (Matcher m = PARAM.matcher(raw == null ? "" : raw); m.find();) {
            if (m.group().length() > 0) {
                values.put(m.group(1).toLowerCase(), m.group(4) != null ? m.group(4) : m.group(3));
            }
        }
    }

    String getValue(String key) {
        return (String) values.get(key.toLowerCase());
    }

    /** The parameter as an int, or dflt when it is absent or not a number. */
    int findInt(String key, int dflt) {
        try {
            return Integer.parseInt(getValue(key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
