/*
 * Loads a PKCS#12 key store and builds one context whose key manager and trust manager both come
 * from it, then creates a client engine and a server engine from that context. The two engines
 * never touch a socket: each step runs an engine's delegated tasks, wraps its output into the
 * buffer its peer reads, and unwraps whatever the peer left for it. Main alternates the steps,
 * client first, until both sides have reported a finished handshake or 50 rounds have passed. Then
 * send carries one line each way as a single record.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.ProtoSSLEngine;
import com.ibm.jsse2.ProtoSSLEngineResult;
import com.ibm.jsse2.SSLContextImpl;

/**
 * Runs a handshake between a client and a server engine in memory, then
 * sends one line each way. Arguments: a PKCS#12 key store and its password;
 * its key entry is the server's, its certificate is what the client trusts.
 */
public class EngineHandshake {

    /**
     * With a zero-length source, wrap carries no application data and can only produce handshake
     * records; both exchange buffers also start as this buffer, so the first unwrap loop finds
     * nothing to read.
     */
    static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // Only the first manager of each factory is used, cast to its X.509 type.
        SSLContextImpl context = new SSLContextImpl((X509KeyManager) kmf.getKeyManagers()[0],
                (X509TrustManager) tmf.getTrustManagers()[0], new SecureRandom());

        ProtoSSLEngine client = context.createSSLEngine("localhost", 443);
        client.setUseClientMode(true);
        // The server engine gets no host and port; the client's are passed to it.
        ProtoSSLEngine server = context.createSSLEngine(null, 0);
        server.setUseClientMode(false);

        // One-element arrays let step replace the buffer its peer reads, because join returns a
        // new buffer rather than filling the old one; the client's output is the server's input
        // and the other way round.
        ByteBuffer[] toServer = { EMPTY };
        ByteBuffer[] toClient = { EMPTY };
        // Each side's flag is latched with |=, because a side may report finished on only one step
        // and would otherwise lose it on the next.
        boolean[] done = { false, false };
        for (int round = 0; round < 50 && !(done[0] && done[1]); round++) {
            // The client steps first, so the server's step in the same round already has the
            // client's first records to unwrap.
            done[0] |= step(client, toServer, toClient);
            done[1] |= step(server, toClient, toServer);
        }
        if (!(done[0] && done[1])) {
            throw new IllegalStateException("the handshake did not finish");
        }

        send(client, server, "hello from the client");
        send(server, client, "hello from the server");
    }

    /** Runs the tasks, wraps into out and unwraps from in; true once the handshake has finished. */
    static boolean step(ProtoSSLEngine engine, ByteBuffer[] out, ByteBuffer[] in) throws Exception {
        // Tasks run before wrap, so whatever work they carry is done before the engine is asked
        // for output.
        for (Runnable task; (task = engine.getDelegatedTask()) != null;) {
            task.run();
        }
        ByteBuffer packet = ByteBuffer.allocate(engine.getPacketBufferSize());
        ProtoSSLEngineResult wrapped = engine.wrap(EMPTY, packet);
        // Nothing is appended when wrap produced no bytes, leaving out unchanged.
        if (wrapped.outBytesProduced() > 0) {
            // Any bytes the peer has not yet unwrapped stay ahead of the new record, since join
            // copies only the remaining bytes of both.
            out[0] = join(out[0], packet);
        }
        boolean finished = wrapped.getStatus() == ProtoSSLEngineResult.Status.HS_FINISHED;
        while (in[0].hasRemaining()) {
            // The application buffer is thrown away; only the status and the bytes consumed matter
            // here.
            ProtoSSLEngineResult r = engine.unwrap(in[0], ByteBuffer.allocate(engine.getApplicationBufferSize()));
            finished |= r.getStatus() == ProtoSSLEngineResult.Status.HS_FINISHED;
            // An unwrap that consumes nothing ends the loop, so a partial record waits in the
            // buffer for more data instead of spinning.
            if (r.inBytesConsumed() == 0) {
                break;
            }
        }
        // A side also counts as finished once its engine no longer reports handshaking.
        return finished || !engine.isHandshaking();
    }

    static void send(ProtoSSLEngine from, ProtoSSLEngine to, String line) throws Exception {
        ByteBuffer packet = ByteBuffer.allocate(from.getPacketBufferSize());
        from.wrap(ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8)), packet);
        ByteBuffer app = ByteBuffer.allocate(to.getApplicationBufferSize());
        // The packet goes to unwrap without a flip, as wrap leaves its output ready to be read.
        to.unwrap(packet, app);
        System.out.println((to.getUseClientMode() ? "client" : "server") + " received: "
                + StandardCharsets.UTF_8.decode(app));
    }

    // a wrap leaves what it produced between the position and the limit
    static ByteBuffer join(ByteBuffer a, ByteBuffer b) {
        // The copy is sized to the bytes still unread in both: 10 left over plus 300 new gives
        // 310, and the flip makes it readable from the start.
        ByteBuffer joined = ByteBuffer.allocate(a.remaining() + b.remaining());
        joined.put(a).put(b).flip();
        return joined;
    }
}
