/*
 * Checks two parts of the handshake code. The first is that master-secret and key-block derivation
 * give fixed expected bytes for TLS 1.0 and for SSL 3.0 from one shared set of inputs. The second
 * is that DeferredTask hands out tasks from an insertion-ordered map one at a time, in order, and
 * only after each earlier task has finished. It also checks that DeferredTask reports a failed
 * task by rethrowing that task's own error.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HandshakeBaseTest {

    static final HexFormat HEX = HexFormat.of();

    /** Values made with the JDK's own TLS key generators (SunTlsMasterSecret, SunTlsKeyMaterial). */
    @Test
    void masterSecretAndKeyBlockMatchKnownValues() {
        // The premaster secret is 48 bytes and each random is 32. One loop fills all three with
        // counting bytes, each from its own start value.
        byte[] pre = new byte[48];
        byte[] cr = new byte[32];
        byte[] sr = new byte[32];
        for (int i = 0; i < 48; i++) {
            pre[i] = (byte) (3 + i);
            if (i < 32) {
                cr[i] = (byte) (0x10 + i);
                sr[i] = (byte) (0x80 + i);
            }
        }
        // The first two premaster bytes are set to 3, 1, the pair that ProtocolVersion.valueOf(3,
        // 1) maps to TLS10. An RSA premaster secret starts with the client's version.
        pre[0] = 3;
        pre[1] = 1;

        // The master secret comes out as 48 bytes (96 hex digits). The key block is asked for 104
        // bytes, which is 208 hex digits across the three joined strings.
        byte[] tls = HandshakeProtocol.masterSecret(ProtocolVersion.TLS10, pre, cr, sr);
        assertEquals("97c7ca5ecb4f11e072982f31381fec946dada6e3f9cea72329f7d87436d0bf1155b7f39e023f6608f9220e2fc90b83e0",
                HEX.formatHex(tls));
        assertEquals("1fe8b48c45583080a9fa290a9d44dc7f9541bfcd415897a2157da7826e6ec1dc943603561ebd93f0397bf9cf2b1b0af9"
                + "85e55e314b2b652b4e25eb527b4b8854bc359713b443fd20763bee6d6b7b2623b18e15ece7b695ba513370cdae7cb39b"
                + "581948ac1358b829", HEX.formatHex(HandshakeProtocol.keyBlock(ProtocolVersion.TLS10, tls, cr, sr, 104)));

        // The inputs are the same as for TLS, so the different expected bytes show that the
        // version alone selects the derivation.
        byte[] ssl3 = HandshakeProtocol.masterSecret(ProtocolVersion.SSL30, pre, cr, sr);
        assertEquals("dda4c77d48bc67eca2170167c8189d7cbc23f558755f78410081e00193720e3c98abef9b26ccc642f037d02ecd5f55df",
                HEX.formatHex(ssl3));
        assertEquals("97683d0f114fb08fdaf33cc3b76816e7620d02c91d9e29020aff0291d32e179eaf4a7ccdad541c8ab944a5a55488e6f5"
                + "85df4c6da0bd7c5927833377a109bda37e4c26ec408a8c4d014776d050cd7d422a429fa9c3380f575d01253b66c2d7d7"
                + "3e734734ff042e94", HEX.formatHex(HandshakeProtocol.keyBlock(ProtocolVersion.SSL30, ssl3, cr, sr, 104)));
    }

    /**
     * run only sets status to 1, which the test reads as finished. The test later sets status 2
     * and an error on a task by hand to stand for a failed run.
     */
    static class Task extends DeferredTask {
        public void run() {
            status = 1;
        }
    }

    @Test
    void tasksAreHandedOutOnceInOrderAfterTheOnesBefore() throws Exception {
        // LinkedHashMap keeps insertion order, so "first" is ahead of "second" whenever the map is
        // walked.
        Map tasks = new LinkedHashMap();
        Task first = new Task();
        Task second = new Task();
        tasks.put("first", first);
        tasks.put("second", second);

        // A name that is not in the map counts as done.
        assertTrue(DeferredTask.isDone(tasks, "never registered"));
        assertSame(first, DeferredTask.delegate(tasks));
        assertNull(DeferredTask.pending(tasks), "the second waits while the first runs");
        assertTrue(DeferredTask.running(tasks));
        assertFalse(DeferredTask.isDone(tasks, "first"));

        // Once run sets status 1, "first" counts as done, and "second" becomes the next task to
        // hand out.
        first.run();
        assertTrue(DeferredTask.isDone(tasks, "first"));
        assertSame(second, DeferredTask.delegate(tasks));
        // A task that has been handed out is not handed out again, even before it has run.
        assertNull(DeferredTask.delegate(tasks), "handed out once");

        // Status 2 with an error set makes pending return null and running return false. isDone
        // then rethrows that same exception object.
        second.status = 2;
        second.error = new IOException("failed");
        assertNull(DeferredTask.pending(tasks));
        assertFalse(DeferredTask.running(tasks));
        assertSame(second.error, assertThrows(IOException.class, () -> DeferredTask.isDone(tasks, "second")));
    }
}
