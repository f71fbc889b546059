package com.ibm.net.ssl.www2.protocol.http;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Idle persistent connections, by the protocol, host and port of their URL
 * and an extra key. A connection parked longer than its keep-alive timeout
 * (5 seconds when the server gave none) is closed.
 */
class KeepAliveCache {
    /** key -> LinkedList of { HttpConnection, Long time after which it is closed } */
    private final Map idle = new HashMap();

    /** Takes out the connection parked last for this URL and key, or gives null. */
    synchronized Object get(URL url, Object obj) {
        closeExpired();
        LinkedList list = (LinkedList) idle.get(key(url, obj));
        return list == null ? null : ((Object[]) list.removeLast())[0];
    }

    synchronized void put(URL url, Object obj, HttpConnection c) {
        closeExpired();
        LinkedList list = (LinkedList) idle.get(key(url, obj));
        if (list == null) {
            list = new LinkedList();
            idle.put(key(url, obj), list);
        }
        long timeout = (c.getTimeout() > 0 ? c.getTimeout() : 5) * 1000L;
        list.add(new Object[] { c, Long.valueOf(System.currentTimeMillis() + timeout) });
    }

    private void closeExpired() {
        long now = System.currentTimeMillis();
        for (Iterator lists = idle.values().iterator(); lists.hasNext();) {
            LinkedList list = (LinkedList) lists.next();
            for (Iterator i = list.iterator(); i.hasNext();) {
                Object[] e = (Object[]) i.next();
                if (((Long) e[1]).longValue() <= now) {
                    ((HttpConnection) e[0]).close();
                    i.remove();
                }
            }
            if (list.isEmpty()) {
                lists.remove();
            }
        }
    }

    private static Object key(URL url, Object obj) {
        return Arrays.asList(new Object[] { url.getProtocol(), url.getHost(), Integer.valueOf(url.getPort()), obj });
    }
}
