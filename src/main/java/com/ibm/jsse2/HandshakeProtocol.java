package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * The handshake state machine the client and server handshakers share. It
 * splits the handshake records into messages for the subclass, keeps what
 * the handshake negotiates, derives the keys, sends the messages and runs
 * the delegated tasks of an engine.
 */
abstract class HandshakeProtocol implements CipherSuiteConstants {

    final HandshakeHook peer;
    final SSLContextImpl context;
    final boolean isClient;

    // the running digests of the handshake messages, both ways
    final Connection hash = new Connection();

    // the handshake messages are assembled in this record and read from it
    private final InputRecord record = new InputRecord();
    final HandshakeInput input = new HandshakeInput(record);
    final HandshakeOutput output;

    final SystemConfig debug = HandshakeMessage.debug;

    // delegated tasks by label, in the order they were made
    final Map deferredTasks = new LinkedHashMap();

    // true when run by an engine: long work becomes delegated tasks
    boolean deferred;

    ProtocolList protocolList;
    CipherSuiteList enabledCipherSuites;
    boolean sessionAllowed = true;

    SessionImpl session;
    ProtocolVersion version;
    CipherSuite cipherSuite;
    CipherSuite.KeyExchange keyExchange;
    ClientRandomInfo clientRandom;
    ClientRandomInfo serverRandom;
    boolean resumed;

    // the highest message type received or sent
    byte lastMessageType = -1;

    // the step the subclass takes next on wrap
    int nextState = -1;

    private boolean activated;

    private byte[] clientWriteMac, serverWriteMac;
    private byte[] clientWriteKey, serverWriteKey;
    private byte[] clientWriteIv, serverWriteIv;

    /**
     * @param peerCertificate whether the peer is expected to send a
     *        certificate: kept by the subclasses that ask for one
     * @param isClient whether this is the client side
     */
    HandshakeProtocol(HandshakeHook peer, SSLConfig config, ProtocolList protocolList,
            boolean peerCertificate, boolean isClient) {
        this.peer = peer;
        this.context = config.context;
        this.isClient = isClient;
        setEnabledProtocols(protocolList);
        record.setConnection(hash);
        peer.getReader().record.setConnection(hash);
        OutputRecord out = new OutputRecord((byte) 22);
        out.setConnection(hash);
        output = new HandshakeOutput(out, peer);
    }

    /** Handles one message whose type and length have been read. */
    abstract void processMessage(byte messageType, int messageLen) throws IOException;

    /** The message that starts a handshake from this side. */
    abstract HandshakeMessage startHandshake() throws SSLException;

    /** Handles an alert from the peer. */
    abstract void processAlert(byte description) throws IOException;

    /** Takes the next outbound step of an engine's handshake. */
    abstract ProtoSSLEngineResult.Status getWrapHandshakeStatus() throws IOException;

    /** What the engine does next. */
    abstract ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException;

    boolean isActivated() {
        return activated;
    }

    void setEnabledProtocols(ProtocolList protocolList) {
        this.protocolList = protocolList;
        this.version = protocolList.max;
    }

    void setEnableSessionCreation(boolean allowed) {
        sessionAllowed = allowed;
    }

    SessionImpl getSession() {
        return session;
    }

    /**
     * Sends the first message of a handshake. A HelloRequest is not part of
     * the handshake digests, which are still empty before it.
     */
    void kickstart() throws IOException {
        HandshakeMessage message = startHandshake();
        sendMessage(message);
        if (message instanceof HandshakeMessage.HelloRequest) {
            hash.reset();
        }
        if (lastMessageType < message.messageType()) {
            lastMessageType = (byte) message.messageType();
        }
        activated = true;
    }

    /**
     * Reads the handshake messages of a record; a message that goes on in
     * the next record waits for it. Each message reaches the handshake
     * digests once the next one is read, or when the subclass flushes them;
     * a HelloRequest is passed over without reaching them.
     */
    void processRecord(InputRecord r) throws IOException {
        activated = true;
        record.appendFrom(r);
        while (record.available() >= 4) {
            record.flushPending();
            record.mark(4);
            byte messageType = (byte) input.getInt8();
            int messageLen = input.getInt24();
            if (record.available() < messageLen) {
                record.reset();
                return;
            }
            if (messageType == HandshakeMessage.HELLO_REQUEST) {
                record.reset();
                record.advance(4 + messageLen);
            }
            processMessage(messageType, messageLen);
        }
    }

    /** What the engine does next; the handshake is finished once the peer's Finished is in. */
    ProtoSSLEngineResult.Status getStatus() throws IOException {
        ProtoSSLEngineResult.Status status = getHandshakeStatus();
        if (status == ProtoSSLEngineResult.Status.HS_FINISHED && lastMessageType != HandshakeMessage.FINISHED) {
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }
        return status;
    }

    /** The next outbound step. */
    ProtoSSLEngineResult.Status execute() throws IOException {
        return getWrapHandshakeStatus();
    }

    void handleWarning(byte description) throws IOException {
        processAlert(description);
    }

    /**
     * Sends a message. A Finished goes after a ChangeCipherSpec, and the
     * write side switches to the new keys between them.
     */
    void sendMessage(HandshakeMessage message) throws IOException {
        if (message instanceof HandshakeMessage.Finished) {
            output.flush();
            OutputRecord changeCipherSpec = new OutputRecord((byte) 20);
            changeCipherSpec.setWriteVersion(version);
            changeCipherSpec.write(1);
            peer.writeRecord(changeCipherSpec);
            peer.updateOutputKeys();
        }
        message.write(output);
        output.flush();
    }

    /** Fails the handshake on a key exchange that does not compute or verify. */
    void fail(String message, GeneralSecurityException e) throws IOException {
        peer.failHandshake((byte) 40, message, e);
    }

    void setVersionNegotiated(ProtocolVersion version) {
        this.version = version;
        output.record.setWriteVersion(version);
        peer.setProtocolVersion(version);
    }

    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
        keyExchange = suite.keyExchange;
    }

    /** Whether the suite is enabled, can be used, and goes with the version. */
    boolean isCipherSuiteAllowed(CipherSuite suite) {
        return enabledCipherSuites.contains(suite) && suite.isAvailable() && suite.isAllowedFor(version);
    }

    /** Derives the master secret from the premaster, keeps it in the session and derives the keys. */
    void applySession(byte[] preMaster) {
        byte[] master = masterSecret(version, preMaster, clientRandom.randomBytes, serverRandom.randomBytes);
        session.setMasterSecret(master);
        calculateKeys(master);
    }

    /** Derives the MAC secrets, keys and IVs of both directions from the master secret. */
    void calculateKeys(byte[] master) {
        int macSize = cipherSuite.protocol.macSize;
        CipherSuite.BulkCipher bulk = cipherSuite.bulkCipher;
        boolean export = cipherSuite.exportable;
        byte[] cr = clientRandom.randomBytes;
        byte[] sr = serverRandom.randomBytes;
        byte[] block = keyBlock(version, master, cr, sr, 2 * (macSize + bulk.keySize + (export ? 0 : bulk.ivSize)));

        int pos = 0;
        clientWriteMac = Arrays.copyOfRange(block, pos, pos += macSize);
        serverWriteMac = Arrays.copyOfRange(block, pos, pos += macSize);
        clientWriteKey = Arrays.copyOfRange(block, pos, pos += bulk.keySize);
        serverWriteKey = Arrays.copyOfRange(block, pos, pos += bulk.keySize);
        if (!export) {
            clientWriteIv = Arrays.copyOfRange(block, pos, pos += bulk.ivSize);
            serverWriteIv = Arrays.copyOfRange(block, pos, pos += bulk.ivSize);
        } else if (version.value >= ProtocolVersion.TLS10.value) {
            clientWriteKey = prf(clientWriteKey, Prf.CLIENT_WRITE_KEY_LABEL, cr, sr, bulk.expandedKeySize);
            serverWriteKey = prf(serverWriteKey, Prf.SERVER_WRITE_KEY_LABEL, cr, sr, bulk.expandedKeySize);
            byte[] ivs = prf(Prf.EMPTY, Prf.IV_BLOCK_LABEL, cr, sr, 2 * bulk.ivSize);
            clientWriteIv = Arrays.copyOfRange(ivs, 0, bulk.ivSize);
            serverWriteIv = Arrays.copyOfRange(ivs, bulk.ivSize, 2 * bulk.ivSize);
        } else {
            MessageDigest md5 = digest("MD5");
            clientWriteKey = md5Of(md5, bulk.expandedKeySize, clientWriteKey, cr, sr);
            serverWriteKey = md5Of(md5, bulk.expandedKeySize, serverWriteKey, sr, cr);
            clientWriteIv = md5Of(md5, bulk.ivSize, Prf.EMPTY, cr, sr);
            serverWriteIv = md5Of(md5, bulk.ivSize, Prf.EMPTY, sr, cr);
        }
    }

    CipherBox newReadCipher() throws NoSuchAlgorithmException {
        return isClient ? cipher(serverWriteKey, serverWriteIv, false) : cipher(clientWriteKey, clientWriteIv, false);
    }

    CipherBox newWriteCipher() throws NoSuchAlgorithmException {
        return isClient ? cipher(clientWriteKey, clientWriteIv, true) : cipher(serverWriteKey, serverWriteIv, true);
    }

    CipherSpec newReadMac() throws NoSuchAlgorithmException {
        return cipherSuite.protocol.createSpec(version, isClient ? serverWriteMac : clientWriteMac);
    }

    CipherSpec newWriteMac() throws NoSuchAlgorithmException {
        return cipherSuite.protocol.createSpec(version, isClient ? clientWriteMac : serverWriteMac);
    }

    private CipherBox cipher(byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
        return cipherSuite.bulkCipher.newCipherBox(version, key, iv, encrypt);
    }

    /** The task to run next, handed out once. */
    Runnable getDelegatedTask() {
        return DeferredTask.delegate(deferredTasks);
    }

    /** The task to be handed out next, or null. */
    DeferredTask getPendingTask() {
        return DeferredTask.pending(deferredTasks);
    }

    /** Whether a task handed out is still running. */
    boolean hasUnfinishedTasks() {
        return DeferredTask.running(deferredTasks);
    }

    /** Whether the task of that label is done (true if there is none); a failed one throws. */
    boolean isTaskDone(String label) throws IOException {
        return DeferredTask.isDone(deferredTasks, label);
    }

    String describeState(int state) {
        return String.valueOf(state);
    }

    /** The master secret: SSL 3.0 MD5/SHA-1 mixing, or from TLS 1.0 on the PRF. */
    static byte[] masterSecret(ProtocolVersion version, byte[] preMaster, byte[] clientRandom, byte[] serverRandom) {
        if (version.value >= ProtocolVersion.TLS10.value) {
            return prf(preMaster, Prf.MASTER_SECRET_LABEL, clientRandom, serverRandom, 48);
        }
        return ssl3Expand(preMaster, clientRandom, serverRandom, 48);
    }

    /** The key block of the given length. */
    static byte[] keyBlock(ProtocolVersion version, byte[] master, byte[] clientRandom, byte[] serverRandom,
            int length) {
        if (version.value >= ProtocolVersion.TLS10.value) {
            return prf(master, Prf.KEY_EXPANSION_LABEL, serverRandom, clientRandom, length);
        }
        return ssl3Expand(master, serverRandom, clientRandom, length);
    }

    // MD5(secret + SHA-1("A" + secret + r1 + r2)) + MD5(secret + SHA-1("BB" + ...)) + ...
    private static byte[] ssl3Expand(byte[] secret, byte[] r1, byte[] r2, int length) {
        MessageDigest md5 = digest("MD5");
        MessageDigest sha = digest("SHA-1");
        byte[] out = new byte[length];
        for (int i = 0, pos = 0; pos < length; i++, pos += 16) {
            byte[] salt = new byte[i + 1];
            Arrays.fill(salt, (byte) ('A' + i));
            sha.update(salt);
            sha.update(secret);
            sha.update(r1);
            sha.update(r2);
            md5.update(secret);
            byte[] chunk = md5.digest(sha.digest());
            System.arraycopy(chunk, 0, out, pos, Math.min(16, length - pos));
        }
        return out;
    }

    // PRF(secret, label, seed1 + seed2) of the given length
    private static byte[] prf(byte[] secret, byte[] label, byte[] seed1, byte[] seed2, int length) {
        byte[] out = new byte[length];
        Prf.compute(digest("MD5"), digest("SHA-1"), secret, label, seed1, seed2, out);
        return out;
    }

    private static byte[] md5Of(MessageDigest md5, int length, byte[] a, byte[] b, byte[] c) {
        md5.update(a);
        md5.update(b);
        return Arrays.copyOf(md5.digest(c), length);
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** The delegated form of calculateKeys, for a resumed session. */
    class KeyDerivationTask extends DeferredTask {

        private final byte[] masterSecret;

        KeyDerivationTask(byte[] masterSecret) {
            this.masterSecret = masterSecret;
        }

        public synchronized void run() {
            if (status == 0) {
                calculateKeys(masterSecret);
                status = 1;
            }
        }
    }
}
