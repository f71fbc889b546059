/*
 * Checks ProtocolVersion lookup and ordering, the running MD5 and SHA-1 handshake hashes kept by
 * Connection, and SessionId equality by content.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class HandshakeValuesTest {

    @Test
    void knownVersionsAreCanonicalAndOrdered() {
        // valueOf returns the shared constant for a known pair, whether given ints or bytes. The
        // last assertion needs (byte) 0xfe, a negative byte, to rank above 3,3, so the bytes
        // cannot be compared as signed.
        assertSame(ProtocolVersion.TLS10, ProtocolVersion.valueOf(3, 1));
        assertSame(ProtocolVersion.SSL20_HELLO, ProtocolVersion.valueOf((byte) 0, (byte) 2));
        ProtocolVersion tls12 = ProtocolVersion.valueOf((byte) 3, (byte) 3);
        assertTrue(ProtocolVersion.SSL30.value < ProtocolVersion.TLS10.value);
        assertTrue(ProtocolVersion.TLS10.value < tls12.value);
        assertTrue(ProtocolVersion.valueOf((byte) 0xfe, (byte) 0xff).value > tls12.value);
    }

    @Test
    void handshakeDigestsGiveCopiesAndRunOn() throws Exception {
        Connection hash = new Connection();
        // Only the first two bytes of the array are hashed. digest() on the getter's result gives
        // the hash so far while the running hash goes on. Adding byte 3 afterwards yields the hash
        // of 1, 2, 3.
        hash.update(new byte[] {1, 2, 3}, 0, 2);
        byte[] first = hash.getSha().digest();
        hash.update(new byte[] {3}, 0, 1);

        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        assertArrayEquals(sha.digest(new byte[] {1, 2}), first);
        assertArrayEquals(sha.digest(new byte[] {1, 2, 3}), hash.getSha().digest());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(new byte[] {1, 2, 3}), hash.getMd5().digest());
    }

    @Test
    void sessionIdsCompareByContent() {
        // An id built with false has no bytes, and one built with true and a SecureRandom has 32.
        // Equality and hashCode follow the bytes, so a copy made from getId() equals the original.
        assertEquals(0, new SessionId(false, null).length());
        SessionId random = new SessionId(true, new SecureRandom());
        assertEquals(32, random.length());
        assertEquals(random, new SessionId(random.getId()));
        assertEquals(random.hashCode(), new SessionId(random.getId()).hashCode());
        assertNotEquals(random, new SessionId(new byte[32]));
    }
}
