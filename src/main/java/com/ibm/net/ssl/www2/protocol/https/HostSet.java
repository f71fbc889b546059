package com.ibm.net.ssl.www2.protocol.https;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Host-name patterns, each with a value. A pattern is made of letters, digits,
 * '.', '-', '_', ':' and '*', which stands for any run of characters.
 */
public class HostSet {
    private final List patterns = new ArrayList();
    private final List values = new ArrayList();

    public void put(String pattern, Object value) throws HostSetException {
        if (!pattern.matches("[\\w.:*-]+")) {
            throw new HostSetException(pattern);
        }
        patterns.add(Pattern.compile("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E"));
        values.add(value);
    }

    /** The value of the first pattern the host matches, or null. */
    public Object get(String host) {
        for (int i = 0; i < patterns.size(); i++) {
            if (((Pattern) patterns.get(i)).matcher(host).matches()) {
                return values.get(i);
            }
        }
        return null;
    }
}
