/*
 * Runs the server side of an SSL/TLS handshake. processMessage takes each parsed client message,
 * checks its order against lastMessageType and hands it to a process method, which writes the
 * server's replies to output and records keys and certificates in session. Suite negotiation fills
 * shared fields (serverPrivateKey, serverCertChain, dhKeyAgreement, the ephemeral RSA pair) that
 * later steps read, so trySuite must run before the ServerKeyExchange is built. When deferred is
 * set, costly steps are queued as DeferredTask objects in deferredTasks, or as result checkers in
 * deferredResults. nextState then tells getWrapHandshakeStatus and getHandshakeStatus which step
 * to resume once those tasks have run.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Server side handshake protocol implementation.
 */
final class ServerHandshaker extends HandshakeProtocol {
    final boolean serverMode = true;

    final boolean clientMode = false;

    /** Server private key */
    private PrivateKey serverPrivateKey;

    /** Server certificate chain */
    private X509Certificate[] serverCertChain;

    /**
     * Diffie-Hellman state for DHE and anonymous DH suites. initDhKeyExchange sets it during
     * trySuite; it is read when the ServerKeyExchange is built and again by computeDhPreMaster.
     * trySuite clears it at the start of every attempt.
     */
    private DhKeyAgreement dhKeyAgreement;

    /**
     * Set by trySuite on its second pass for RSA and RSA_EXPORT suites. When true, the
     * ServerKeyExchange carries the ephemeral RSA public key, and serverPrivateKey is replaced by
     * the ephemeral private key after that message is built.
     */
    private boolean useEphemeralKey = false;

    /** Ephemeral RSA keys */
    private PrivateKey ephemeralPrivateKey;

    /**
     * Filled by generateEphemeralKeyPair from the context's key pair cache and sent inside an RSA
     * ServerKeyExchange; trySuite nulls it before each attempt.
     */
    private PublicKey ephemeralPublicKey;

    /** As obtained from clientHello record */
    private ProtocolVersion clientVersion;

    /** Results of deferred verifications */
    private HashMap deferredResults = new HashMap();

    /** Clients' authentication mode: <br>0 - no authentication <br>1 - allow
     * certificates to be absent, when requesting a client authentication <br>2
     * - always need client authentication */
    private byte clientAuth;

    /** Set when a client certificate has been accepted; cleared once its
     * CertificateVerify message has been processed */
    private boolean certVerifyPending = false;

    /** Construct the server handshake engine with the given client
     * authentication mode. */
    ServerHandshaker(HandshakeHook peer, SSLConfig config, ProtocolList enabledProtocols,
            byte clientAuth) {
        // The base class gets true whenever the mode is anything but AUTH_NONE. The exact mode is
        // kept in clientAuth because AUTH_WANT and AUTH_NEED are treated differently for empty
        // chains, alerts and the Finished check.
        super(peer, config, enabledProtocols, clientAuth != HandshakeSSLEngine.AUTH_NONE, false);
        this.clientAuth = clientAuth;
    } /* end Constructor(..) */

    /** Set the client authentication mode. */
    void setClientAuth(byte mode) {
        // Only the clientAuth field changes; the flag given to the base constructor is left as it
        // was. Checks made after this call use the new mode, such as whether a CertificateRequest
        // is sent or an empty client chain is accepted.
        this.clientAuth = mode;
    }

    /** Generate ephemeral keys for export cipher suites. */
    private boolean generateEphemeralKeyPair(boolean isExport512) {
        // Asks the context's key pair cache for an RSA pair of the size picked by isExport512,
        // using the context's SecureRandom. A null pair returns false, which makes trySuite reject
        // the suite being tried.
        KeyPair keypair = context.getKeyPairCache().getKeyPair(isExport512,
                context.getSecureRandom());
        if (null == keypair) {
            return false;
        }
        // The cast requires the cached public key to be RSA. The private half is kept apart so
        // processClientHello can later put it in place of serverPrivateKey.
        this.ephemeralPublicKey = (RSAPublicKey) keypair.getPublic();
        this.ephemeralPrivateKey = keypair.getPrivate();
        return true;
    }

    /** Initialize an ephemeral Diffie-Hellman key exchange */
    private void initDhKeyExchange(boolean isExport512) {
        // A new agreement object replaces any earlier one, so each suite attempt starts with fresh
        // DH state.
        this.dhKeyAgreement = new DhKeyAgreement(isExport512);
        // The modulus size follows the export flag. For example, an exportable DHE_DSS suite
        // passes true, giving initKeyPair(random, 512); a non-exportable one gets 768.
        int keysize = (isExport512) ? 512 : 768;
        this.dhKeyAgreement.initKeyPair(context.getSecureRandom(), keysize);
    }

    /** Dispatch an incoming handshake message to its processing method after
     * scanning for protocol errors. */
    void processMessage(byte type, int length) throws IOException {
        // Handshake type numbers must not go backwards. A type lower than lastMessageType is
        // refused with SSLProtocolException, with two exceptions: any type may follow a
        // CLIENT_KEY_EXCHANGE, and a CERTIFICATE_VERIFY is let through whatever came before.
        if ((lastMessageType > type) && (lastMessageType != HandshakeMessage.CLIENT_KEY_EXCHANGE)
                && (type != HandshakeMessage.CERTIFICATE_VERIFY)) {
            throw new SSLProtocolException(decode("")
                    + lastMessageType + decode("") + type);
        }
        switch (type) {
        case HandshakeMessage.CLIENT_KEY_EXCHANGE:
            byte[] premaster;
            // For RSA suites the client encrypted the premaster to serverPrivateKey, which may by
            // now be the ephemeral private key swapped in while building the ServerKeyExchange.
            // Every other exchange is treated as Diffie-Hellman and needs the dhKeyAgreement that
            // trySuite prepared.
            if ((keyExchange == K_RSA)
                    || (keyExchange == K_RSA_EXPORT)) {
                // The constructor gets the stream and message length, both the negotiated and the
                // client's version, a SecureRandom and the current server key. extractPreMaster
                // only returns its preMasterSecret field.
                premaster = extractPreMaster(new RsaClientKeyExchange(version,
                        clientVersion, context.getSecureRandom(), input, length,
                        serverPrivateKey));
            } else {
                premaster = computeDhPreMaster(new DhClientKeyExchange(input));
            }
            if (deferred) {
                // In non-blocking mode, applying the premaster is queued as a DeferredKeyExchange,
                // which clears the array itself after use. processCertificateVerify later reads
                // that task's status to decide whether its check must wait for the master secret.
                DeferredKeyExchange dke = new DeferredKeyExchange(premaster);
                deferredTasks.put(decode(""), dke);
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey,
                            decode(""));
                }
                
            } else {
                // applySession must consume the premaster before the array is zero-filled, so the
                // secret does not linger in memory; DeferredKeyExchange.run keeps the same order.
                applySession(premaster);
                Arrays.fill(premaster, (byte) 0x00);
            }
            break;
        case HandshakeMessage.CERTIFICATE:
            // A client certificate is unexpected when client authentication is off
            if (clientAuth == HandshakeSSLEngine.AUTH_NONE) {
                // A Certificate message while the mode is AUTH_NONE is refused with alert 10.
                peer.failWithMessage((byte) 10, decode(""));
            }
            processCertificate(new HandshakeMessage.Certificate(input));
            break;
        case HandshakeMessage.CERTIFICATE_VERIFY:
            processCertificateVerify(new HandshakeMessage.CertificateVerify(input));
            break;
        case HandshakeMessage.CLIENT_HELLO:
            // Parse the hello, then rewind and skip over it in the stream
            input.mark(length);
            HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello(input);
            // Resetting to the mark and then skipping exactly length bytes leaves the stream at
            // the end of this message, whether or not the parser consumed all of it.
            input.reset();
            input.skip(length);
            // The hello is processed only after the stream position is settled, because
            // processClientHello writes replies and may read further state from input.
            processClientHello(clientHello); 
            break; 
        case HandshakeMessage.FINISHED:
            processFinished(new HandshakeMessage.Finished(version, input));
            break;
        default:
            throw new SSLProtocolException(decode("") + type);
        }
        // lastMessageType only moves upward, and a CERTIFICATE_VERIFY never updates it. It
        // therefore keeps the value of the message before it, which the ordering check above
        // relies on.
        if ((lastMessageType < type) && (type != HandshakeMessage.CERTIFICATE_VERIFY)) {
            lastMessageType = type;
        }
    } /* end processMessage(.) */

    /** Process the client's hello message: check protocol version, try to
     * resume a cached session or negotiate a new cipher suite, and send off
     * the server hello and the following messages. */
    private void processClientHello(HandshakeMessage.ClientHello clientHello)
            throws IOException {
        // The hello is printed only when a debug object exists and the matching trace option is
        // enabled.
        if (debug != null && SystemConfig.isEnabled(decode(""))) {
            clientHello.print(System.out);
        }
        input.flushPending();
        HandshakeMessage.ServerHello serverHello = new HandshakeMessage.ServerHello();
        /* Negotiate protocol version. If we cannot support at least the lowest
         * version, we should fail */
        clientVersion = clientHello.version;
        // Clients below the lowest enabled version are refused before anything is written. For
        // example, if protocolList.min has a higher value than the client's version,
        // SSLHandshakeException is thrown here.
        if (clientVersion.value < protocolList.min.value) {
            throw new SSLHandshakeException(decode("") + clientVersion
                    + decode(""));
        }
        // Use the minimum of ours and theirs
        ProtocolVersion negotiatedVersion;
        // The lower of the two versions wins. A client version between min and max is taken as is;
        // one above protocolList.max is replaced by max.
        if (clientVersion.value <= protocolList.max.value) {
            negotiatedVersion = clientVersion;
        } else {
            negotiatedVersion = protocolList.max;
        }
        setVersionNegotiated(negotiatedVersion);
        // serverHello.version is read from the version field after setVersionNegotiated has run,
        // not from negotiatedVersion directly, so these two lines must stay in this order.
        serverHello.version = version;
        clientRandom = clientHello.random;
        // A fresh server random comes from the context's SecureRandom. clientRandom and
        // serverRandom are both later passed into the ServerKeyExchange constructors.
        serverRandom = new ClientRandomInfo(context.getSecureRandom());
        serverHello.random = serverRandom;
        // The session is cleared so that the resume branch below is the only way an existing
        // session is reused; a null session after it means a full handshake.
        session = null;
        // An empty session id means the client is not asking to resume.
        if (clientHello.sessionId.length() != 0) {
            SessionCache sc = (SessionCache) context
                    .engineGetServerSessionContext();
            SessionImpl s = sc.getSessionById(clientHello.sessionId.getId());
            if (s != null) {
                // Resumption needs all of these: a valid cached session, the same protocol object
                // as the negotiated version, peer certificates when client authentication is on,
                // and a cipher suite that is still allowed and offered again by the client. Any
                // failed check falls back to a full handshake rather than an error.
                resumed = s.isValid();
                if (resumed) {
                    if (s.getProtocolInfo() != version) {
                        resumed = false;
                    }
                }
                if (resumed) {
                    if (clientAuth != HandshakeSSLEngine.AUTH_NONE) {
                        try {
                            // The return value is discarded; only the SSLPeerUnverifiedException
                            // matters. A cached session without verified client certificates is
                            // not resumed while authentication is on, so the new handshake can
                            // request them.
                            s.getPeerCertificates();
                        } catch (SSLPeerUnverifiedException e) {
                            resumed = false;
                        }
                    }
                }
                if (resumed) {
                    CipherSuite csInfo = s.getCipherSuiteInfo();
                    if (isCipherSuiteAllowed(csInfo)
                            && clientHello.suites.contains(csInfo)) {
                        setCipherSuite(csInfo);
                    } else {
                        resumed = false;
                    }
                }
                if (resumed) {
                    session = s;
                    if (debug != null && 
                        (SystemConfig.isEnabled(decode("")) ||
                         SystemConfig.isEnabled(decode("")))) {
                        System.out.println(decode("")
                                + session);
                    }
                }
            }
        }
        if (session == null) {
            // When sessionAllowed is false, new sessions are refused and only a resumed one gets
            // past this point.
            if (!sessionAllowed) {
                throw new SSLException(decode(""));
            }

            /* This is a new session: find a server certificate and cipher
             * suite, in a deferred task when running non-blocking. */
            if (deferred) {
                // In non-blocking mode, suite negotiation and session creation move into a
                // DeferredHelloProcessing task that keeps serverHello. State 2 makes
                // getWrapHandshakeStatus return HS_NEED_TASK until that task is done, then fill in
                // and write the same ServerHello.
                DeferredHelloProcessing dhp = new DeferredHelloProcessing(
                        clientHello, serverHello, negotiatedVersion);
                deferredTasks.put(decode(""), dhp);
                nextState = 2;
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey,
                            decode(""));
                }
                return;
            }
            // negotiateCipherSuite must run first, because the new SessionImpl is built from the
            // cipherSuite it settles. When no offered suite works, it ends by calling
            // peer.failWithMessage.
            negotiateCipherSuite(clientHello, negotiatedVersion);
            session = new SessionImpl(version, cipherSuite, context
                    .getSecureRandom(), peer.getPeerAddress(), peer.getPort());
        }
        // Both the id and the suite come from the session, so a resumed handshake echoes the
        // cached values and a new one the values just negotiated.
        serverHello.sessionId = session.getSessionKey();
        serverHello.suite = session.getCipherSuiteInfo();
        if (debug != null && SystemConfig.isEnabled(decode(""))) {
            serverHello.print(System.out);
            System.out.println(decode("")
                    + session.getCipherSuiteInfo());
        }
        serverHello.write(output);

        // A resumed session skips the certificate and key exchange: keys come straight from the
        // cached master secret, and the server sends its Finished first.
        if (resumed) {
            if (deferred) {
                // In deferred mode the derivation is queued. State 3 lets getWrapHandshakeStatus
                // flush the ServerHello and move to state 18, where our Finished waits for this
                // task.
                HandshakeProtocol.KeyDerivationTask sc = new HandshakeProtocol.KeyDerivationTask(session.getMasterSecret());
                deferredTasks.put(decode(""), sc);
                this.nextState = 3;
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey,
                            decode(""));
                }
                return;
            }
            calculateKeys(session.getMasterSecret());
            // Passing true marks our Finished as sent before the client's. For a resumed session,
            // sendFinished then leaves lastMessageType unchanged.
            sendFinished(true);
            return;
        }

        /* Create and send a certificate, keeping in mind that anonymous ciphers
         * don't use it. */
        if (keyExchange != K_DH_ANON) {
            // A certificate-based suite must already have a chain chosen by trySuite, and an
            // anonymous suite must have none. Either mismatch means negotiation and this step
            // disagree, and a RuntimeException is thrown.
            if (serverCertChain == null) {
                throw new RuntimeException(decode(""));
            }
            HandshakeMessage.Certificate cert = new HandshakeMessage.Certificate(serverCertChain);
            session.setLocalCerts(serverCertChain);
            if (debug != null && SystemConfig.isEnabled(decode(""))) {
                cert.print(System.out);
            }
            cert.write(output);
        } else {
            if (serverCertChain != null) {
                throw new RuntimeException(decode(""));
            }
        }
        // Create Server key exchange messages
        HandshakeMessage.ServerKeyExchange skem;
        if (keyExchange == K_RSA) {
            // Plain RSA sends no ServerKeyExchange unless the second pass of trySuite set up an
            // ephemeral pair.
            if (!useEphemeralKey) {
                skem = null;
            } else {
                // Create an ephemeral RSA ServerKeyExchange message
                try {
                    // The constructor receives both the ephemeral public key and the certificate's
                    // private key. Only after it succeeds is serverPrivateKey replaced by the
                    // ephemeral private key, which the client's premaster will be encrypted to.
                    // Swapping first would hand the wrong key to the constructor.
                    skem = new HandshakeMessage.RsaServerKeyExchange(ephemeralPublicKey,
                            serverPrivateKey, clientRandom,
                            serverRandom, context.getSecureRandom());
                    serverPrivateKey = ephemeralPrivateKey;
                } catch (GeneralSecurityException e) {
                    // The failure is passed to fail and skem is set to null, so nothing is written
                    // for this message if fail returns.
                    fail(decode(""), e);
                    skem = null;
                }
            }
        } else if (keyExchange == K_RSA_EXPORT) {
            // The certificate key is used directly when it is at most 512 bits. For example, a
            // 512-bit modulus needs no ServerKeyExchange, while a 1024-bit one needs the ephemeral
            // pair trySuite generated. The RSAPublicKey cast is only reached when useEphemeralKey
            // is false.
            PublicKey pubk0 = serverCertChain[0].getPublicKey();
            if (!useEphemeralKey
                    && ((RSAPublicKey) pubk0).getModulus().bitLength() <= 512) {
                // Key of at most 512 bits, so no ServerKeyExchange message
                skem = null;
            } else {
                // Create an ephemeral RSA ServerKeyExchange message
                try {
                    skem = new HandshakeMessage.RsaServerKeyExchange(ephemeralPublicKey,
                            serverPrivateKey, clientRandom,
                            serverRandom, context.getSecureRandom());
                    serverPrivateKey = ephemeralPrivateKey;
                } catch (GeneralSecurityException e) {
                    fail(decode(""), e);
                    skem = null;
                }
            }
        } else if (keyExchange == K_DHE_DSS
                || keyExchange == K_DHE_RSA) {
            try {
                // DHE suites pass the DH agreement, the certificate's private key and the raw
                // bytes of both randoms, so the parameters are bound to this handshake.
                skem = new HandshakeMessage.DhServerKeyExchange(dhKeyAgreement, serverPrivateKey,
                        clientRandom.randomBytes, serverRandom.randomBytes,
                        context.getSecureRandom());
            } catch (GeneralSecurityException e) {
                fail(decode(""), e);
                skem = null;
            }
        } else if (keyExchange == K_DH_ANON) {
            // Anonymous DH sends only the DH parameters; no private key or certificate is
            // involved.
            skem = new HandshakeMessage.DhServerKeyExchange(dhKeyAgreement);
        } else {
            // Any other key exchange means trySuite accepted a suite this method cannot serve.
            throw new RuntimeException(decode("")
                    + keyExchange);
        }
        if (skem != null) {
            if (debug != null && SystemConfig.isEnabled(decode(""))) {
                skem.print(System.out);
            }
            skem.write(output);
        }
        // A CertificateRequest is sent only when client authentication is on and the suite is not
        // anonymous. Its CA list is the trust manager's accepted issuers; the deferred path gets
        // the same list from a DeferredIssuersFetch task.
        if ((clientAuth != HandshakeSSLEngine.AUTH_NONE) && (keyExchange != K_DH_ANON)) {
            X509Certificate[] cas = context.getTrustManager()
                    .getAcceptedIssuers();
            HandshakeMessage.CertificateRequest reqs = new HandshakeMessage.CertificateRequest(cas, keyExchange);
            if (debug != null && SystemConfig.isEnabled(decode(""))) {
                reqs.print(System.out);
            }
            reqs.write(output);
        }
        HandshakeMessage.ServerHelloDone shd = new HandshakeMessage.ServerHelloDone();
        if (debug != null && SystemConfig.isEnabled(decode(""))) {
            shd.print(System.out);
        }
        // ServerHelloDone ends the server's flight, and flush pushes every message queued since
        // the ServerHello out together.
        shd.write(output);
        output.flush();
    } /* end processClientHello(.): */

    /** Iterate over the list of ciphersuites offered by the client hello
     * message. Select the first suite that we can support. */
    private void negotiateCipherSuite(HandshakeMessage.ClientHello clientHello,
            ProtocolVersion negotiatedVersion) throws IOException {
        Iterator it;
        CipherSuite iterSuite;
        /* Two passes over the offered suites: the first with the export flag
         * set, the second without */
        boolean exportFlag = true;
        // There are two passes over the client's list. Pass 0 (exportFlag true) uses trySuite's
        // certificate-based paths for RSA, RSA_EXPORT, DHE and anonymous DH. Pass 1 (false)
        // retries only RSA, RSA_EXPORT and DH_ANON, with an ephemeral RSA pair or DH. Within a
        // pass, client order decides, so the first suite that works wins.
        for (int i = 0; i <= 1; i++) {
            it = clientHello.suites.iterator();
            while (it.hasNext()) {
                iterSuite = (CipherSuite) it.next();
                if (isCipherSuiteAllowed(iterSuite)) {
                    // Throw out anon suites if client auth is required
                    if (clientAuth != HandshakeSSLEngine.AUTH_NEED
                            || iterSuite.keyExchange != K_DH_ANON) {
                        // trySuite clears and refills the key fields on every call, so a failed
                        // attempt leaves no material from that suite behind.
                        if (trySuite(iterSuite, exportFlag)) {
                            return;
                        }
                    }
                }
            }
            exportFlag = false;
        }
        // Reached only when both passes found no usable suite; alert 40 is sent.
        peer.failWithMessage((byte) 40, decode(""));
    }

    /** Check whether we can establish the proposed cipher suite, i.e. determine
     * if we have eligible certificates and generate needed ephemeral key
     * material. */
    boolean trySuite(CipherSuite chosenSuite, boolean asExport512) {
        // A resumed handshake keeps the suite and keys it already has.
        if (resumed) {
            return true;
        }
        CipherSuite.KeyExchange ke = chosenSuite.keyExchange;
        // Every key field is cleared first so nothing from a previously tried suite carries over.
        // Each branch below then sets only what its key exchange needs.
        serverPrivateKey = null;
        serverCertChain = null;
        dhKeyAgreement = null;
        ephemeralPrivateKey = null;
        ephemeralPublicKey = null;
        if (asExport512) {
            // On the first pass, the non-RSA exchanges handled are DHE_DSS, which needs a chosen
            // certificate plus DH parameters, and DH_ANON, which needs only DH parameters.
            // Anything else raises RuntimeException.
            if ((ke != K_RSA)
                    && (ke != K_RSA_EXPORT)
                    && (ke != K_DHE_RSA)) {
                if (ke == K_DHE_DSS) {
                    if (!selectServerCertificate(decode(""))) {
                        return false;
                    }
                    initDhKeyExchange(chosenSuite.exportable);
                } else if (ke == K_DH_ANON) {
                    initDhKeyExchange(chosenSuite.exportable);
                } else {
                    throw new RuntimeException(decode("")
                            + chosenSuite);
                }
            } else {
                // RSA, RSA_EXPORT and DHE_RSA all need a certificate and key from the key manager
                // first.
                if (!selectServerCertificate(decode(""))) {
                    return false;
                }
                if (ke == K_RSA_EXPORT) {
                    // RSA_EXPORT needs an RSA certificate key. One longer than 512 bits is not
                    // used for the exchange itself: for example, a 2048-bit key triggers
                    // generateEphemeralKeyPair, while a 512-bit key needs nothing more.
                    PublicKey pk = serverCertChain[0].getPublicKey();
                    if (!(pk instanceof RSAPublicKey)) {
                        return false;
                    }
                    if (((RSAPublicKey) pk).getModulus().bitLength() > 512) {
                        if (!generateEphemeralKeyPair(chosenSuite.exportable)) {
                            return false;
                        }
                    }
                } else if (ke == K_DHE_RSA) {
                    // DHE_RSA adds DH parameters to the chosen certificate; plain RSA needs
                    // nothing more.
                    initDhKeyExchange(chosenSuite.exportable);
                }
            }
        } else {
            // On the second pass, only RSA, RSA_EXPORT and DH_ANON suites are considered; any
            // other returns false.
            if ((ke != K_RSA)
                    && (ke != K_RSA_EXPORT)
                    && (ke != K_DH_ANON)) {
                return false;
            }
            if (ke == K_DH_ANON) {
                initDhKeyExchange(chosenSuite.exportable);
            } else {
                if (!selectServerCertificate(decode(""))) {
                    return false;
                }
                // Here RSA and RSA_EXPORT always get an ephemeral pair, and useEphemeralKey is
                // set. That is what later makes processClientHello send an RSA ServerKeyExchange
                // for them.
                if (!generateEphemeralKeyPair(chosenSuite.exportable)) {
                    return false;
                }
                this.useEphemeralKey = true;
            }
        }
        // setCipherSuite runs only after everything the suite needs is in place; every false
        // return above leaves the current suite untouched.
        setCipherSuite(chosenSuite);
        return true;
    }

    /** Choose a server key and certificate chain for the given key
     * algorithm. */
    private boolean selectServerCertificate(String keyAlgName) {
        X509KeyManager km = context.getKeyManager();
        // The key manager picks an alias for keyAlgName with no issuer list and no socket. A null
        // alias means no key of that type is configured, and the suite is skipped.
        String alias = km.chooseServerAlias(keyAlgName, null, null);
        if (alias == null) {
            return false;
        }
        PrivateKey pk = km.getPrivateKey(alias);
        if (pk == null) {
            return false;
        }
        X509Certificate[] certChain = km.getCertificateChain(alias);
        // A missing key or an empty or null chain makes the alias unusable for this suite.
        if (certChain == null || certChain.length == 0) {
            return false;
        }
        PublicKey publickey = certChain[0].getPublicKey();
        // Both the private key and the leaf certificate's public key must report exactly
        // keyAlgName. For example, an alias whose leaf key has another algorithm is rejected even
        // though it was chosen for keyAlgName.
        if (!(pk.getAlgorithm().equals(keyAlgName))
                || !(publickey.getAlgorithm().equals(keyAlgName))) {
            return false;
        }
        // Remember what we chose
        serverPrivateKey = pk;
        serverCertChain = certChain;
        return true;
    }

    /** On client's ClientKeyExchange message, compute the premaster secret
     * from the client's Diffie-Hellman public value. */
    private byte[] computeDhPreMaster(DhClientKeyExchange clientKeyExchange) throws IOException {
        if (debug != null && SystemConfig.isEnabled(decode(""))) {
            clientKeyExchange.print(System.out);
        }
        // Relies on the dhKeyAgreement that trySuite set up. The secret computed from the client's
        // public value becomes the premaster.
        return dhKeyAgreement.computeSecret(clientKeyExchange.getPublicValue());
    } /* end computeDhPreMaster(.): */

    /** Verify the client's CertificateVerify message, possibly deferring the
     * check until the key exchange task has completed. */
    private void processCertificateVerify(HandshakeMessage.CertificateVerify certVerify) throws IOException {
        if (debug != null && SystemConfig.isEnabled(decode(""))) {
            certVerify.print(System.out);
        }
        try {
            // The verifying key is the leaf of the chain that processCertificate stored on the
            // session.
            PublicKey pubk = session.getPeerCertificates()[0].getPublicKey();
            if (!deferred) {
                // Without deferral, the check runs at once against the running handshake hash and
                // the session's master secret.
                boolean verified = certVerify.verify(version, hash, pubk,
                        session.getMasterSecret());
                if (!verified) {
                    peer.failWithMessage((byte) 42, decode(""));
                }
            } else if (((DeferredKeyExchange) deferredTasks.get(decode(""))).getStatus() == 0) {
                // In deferred mode the master secret may not exist yet. While the queued
                // DeferredKeyExchange still has status 0, a CertVerifyCheck holding the message,
                // the key and the MD5 and SHA digests taken from hash now is stored.
                // getHandshakeStatus or getWrapHandshakeStatus runs it later; once the task is
                // done, the check runs immediately as in the branch below.
                CertVerifyCheck cvc = new CertVerifyCheck(certVerify, hash, pubk);
                deferredResults.put(decode(""), cvc);
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey ,
                            decode(""));
                }
            } else {
                boolean verified = certVerify.verify(version, hash, pubk,
                        session.getMasterSecret());
                if (!verified) {
                    peer.failWithMessage((byte) 42, decode(""));
                }
            }
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException during verification becomes alert 42, with the
            // exception attached as the cause.
            peer.failHandshake((byte) 42, decode(""), e);
        }
        // Cleared whatever the outcome, so processFinished does not reject the Finished that
        // follows.
        certVerifyPending = false;
    } /* end processCertificateVerify(.): */

    /** Process the client's Finished message. */
    private void processFinished(HandshakeMessage.Finished finished) throws IOException {
        if (debug != null && SystemConfig.isEnabled(decode(""))) {
            finished.print(System.out);
        }
        if (clientAuth == HandshakeSSLEngine.AUTH_NEED) {
            // The result is discarded, so under AUTH_NEED the call matters only for what it may
            // throw, such as the SSLPeerUnverifiedException the resume check in processClientHello
            // catches.
            session.getPeerCertificates();
        }

        // A client certificate without a CertificateVerify message
        if (certVerifyPending) {
            // certVerifyPending stays true from processCertificate until processCertificateVerify
            // runs, so a Finished in between is refused with alert 40.
            peer.failWithMessage((byte) 40,
                    decode(""));
        }

        // A master secret on the session means key derivation has already run, so the client's
        // Finished can be checked against the handshake hash right away.
        if (session.getMasterSecret() != null) {
            boolean verified = finished.verify(version, hash, HandshakeMessage.Finished.SIDE_CLIENT,
                    session.getMasterSecret());
            if (!verified) {
                peer.failWithMessage((byte) 40,
                        decode(""));
            }
            // In deferred mode the rest moves to the state machine. A resumed handshake is
            // complete (state 20) because our Finished went first; a new one goes to state 19,
            // where getWrapHandshakeStatus sends our Finished and caches the session.
            if (deferred) {
                if (resumed) {
                    this.nextState = 20;
                    session.setLastAccessedTime(System.currentTimeMillis());
                } else {
                    this.nextState = 19;
                }
                return;
            }
        } else { // Implies pending deferred key exchange
            if (deferred) {
                // The Finished is kept in a FinishedVerifier and checked in state 19, once the key
                // exchange task has produced the master secret.
                FinishedVerifier fv = new FinishedVerifier(finished);
                deferredResults.put(decode(""), fv);
                this.nextState = 19;
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey,
                            decode(""));
                }
                return; 
            }
            // Without deferral there is no later step that could check this Finished, so a missing
            // master secret ends the handshake with alert 40.
            peer.failWithMessage((byte) 40,
                    decode(""));
        }
        // In a new session the server's Finished follows the client's; a resumed session already
        // sent it from processClientHello.
        if (!resumed) {
            input.flushPending();
            sendFinished(false);
        }
        session.setLastAccessedTime(System.currentTimeMillis());
        // Only new sessions that are still valid are cached. Resumed ones came from the cache and
        // only get their access time refreshed above.
        if (!resumed && session.isValid()) {
            SessionCache sc = (SessionCache) context
                    .engineGetServerSessionContext();
            sc.putSession(session);
            if (debug != null && SystemConfig.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + session);
            }
        } else if (!resumed && debug != null
                && SystemConfig.isEnabled(decode(""))) {
            System.out.println(decode("")
                    + session);
        }
    } /* end processFinished(.) */

    /** Send our Finished message. */
    private void sendFinished(boolean beforeClientFinished) throws IOException {
        // Queued output is flushed before the Finished is built from the current hash and master
        // secret and sent.
        output.flush();
        HandshakeMessage.Finished mac = new HandshakeMessage.Finished(version, hash, HandshakeMessage.Finished.SIDE_SERVER, session
                .getMasterSecret());
        sendMessage(mac);
        // Records 20 as the last message type unless our Finished goes out early in a resumed
        // handshake. For example, in a full handshake processFinished passes false, so
        // lastMessageType becomes 20.
        if (!beforeClientFinished || !resumed) {
            lastMessageType = 20;
        }
    }

    /**
     * The server starts a handshake by sending a HelloRequest, which asks the client for a new
     * ClientHello.
     */
    HandshakeMessage startHandshake() {
        return new HandshakeMessage.HelloRequest();
    }

    /** Decode and throw alerts */
    void processAlert(byte level) throws SSLProtocolException, IOException {
        // DelegatingSslSocket turns the alert number into text for both the trace line and the
        // exception message.
        String errorMessage = DelegatingSslSocket.describeCode(level);
        if (debug != null && SystemConfig.isEnabled(decode(""))) {
            System.out.println(decode("")
                    + errorMessage);
        }
        // Alert 41 is tolerated only under AUTH_WANT, where a missing client certificate is
        // acceptable. Under AUTH_NEED it becomes alert 40, and every other alert or mode ends in
        // SSLProtocolException.
        if (level == 41) {
            if (clientAuth == HandshakeSSLEngine.AUTH_WANT) {
                return;
            }
            if (clientAuth == HandshakeSSLEngine.AUTH_NEED) {
                peer.failWithMessage((byte) 40, decode(""));
            }
        }
        throw new SSLProtocolException(decode("") + errorMessage);
    } /* end processAlert(.) */

    private byte[] extractPreMaster(RsaClientKeyExchange clientKeyExchange) throws IOException {
        if (debug != null && SystemConfig.isEnabled(decode(""))) {
            clientKeyExchange.print(System.out);
        }
        // Returns the preMasterSecret that the RsaClientKeyExchange produced from the message and
        // the server key it was given; the message is logged first when tracing is on.
        return clientKeyExchange.preMasterSecret;
    } /* end extractPreMaster(.) */

    /** Decode and verify the client certificate chain. */
    private void processCertificate(HandshakeMessage.Certificate cert) throws IOException {
        if (debug != null && SystemConfig.isEnabled(decode(""))) {
            cert.print(System.out);
        }
        X509Certificate[] certChain = cert.getCertificates();
        // An empty chain is acceptable only when client authentication is optional
        if (certChain.length == 0) {
            // Under AUTH_WANT an empty chain is accepted without storing anything, and
            // certVerifyPending stays false, so no CertificateVerify is demanded.
            if (clientAuth == HandshakeSSLEngine.AUTH_WANT) {
                return;
            }
            // In any other mode an empty chain is answered with alert 40.
            peer.failWithMessage((byte) 40, decode(""));
        }

        if (deferred) {
            // Deferred mode queues the trust check as a DeferredClientCertCheck, but the chain is
            // stored and certVerifyPending set right away, before that check runs.
            DeferredClientCertCheck cc = new DeferredClientCertCheck(certChain);
            deferredTasks.put(decode(""), cc);
            if (SystemConfig.isEnabled(decode(""))) {
                SystemConfig.printTaggedLine(
                        SystemConfig.propertyKey,
                        decode(""));
            }

        } else {
            X509TrustManager trustManager = context.getTrustManager();
            try {
                PublicKey pk = certChain[0].getPublicKey();
                String authType;
                // The auth type passed to checkClientTrusted depends on the leaf key's class: one
                // string for RSA keys, one for DSA keys and a third for any other key type.
                if (pk instanceof RSAPublicKey) {
                    authType = decode("");
                } else if (pk instanceof DSAPublicKey) {
                    authType = decode("");
                } else {
                    authType = decode("");
                }
                trustManager.checkClientTrusted(certChain, authType);
            } catch (CertificateException e) {
                String errs = e.getMessage();
                // Determine most relevant certificate alert
                if (errs != null) {
                    // The exception text picks the alert. Either of two substrings maps to 45, a
                    // third substring maps to 44, and an unmatched text or a null message ends
                    // with 46.
                    if ((errs.indexOf(decode("")) != -1)
                            || (errs.indexOf(decode("")) != -1)) {
                        peer.failWithCause((byte) 45, e);
                    }
                    if (errs.indexOf(decode("")) != -1) {
                        peer.failWithCause((byte) 44, e);
                    }
                }
                peer.failWithCause((byte) 46, e);
            }
        }
        // From here on processFinished requires a CertificateVerify before it accepts the client's
        // Finished.
        certVerifyPending = true;
        session.setPeerCerts(certChain);
    } /* end processCertificate(.): */

    /** The wrap-perspective of the state machine used in non-blocking mode. */
    ProtoSSLEngineResult.Status getWrapHandshakeStatus() throws IOException {
        ProtoSSLEngineResult.Status status = null;
        // The labeled blocks let each state join the server flight at its own step. Breaking
        // toCertificate runs the certificate and key exchange code, breaking toHelloDone skips to
        // the CertificateRequest and ServerHelloDone, and the plain break from state 18 reaches
        // the Finished code just after the switch.
        toHelloDone: {
            toCertificate: {
                switch (nextState) {
                case 2:
                    // State 2: once DeferredHelloProcessing is done, its ServerHello gets the new
                    // session's id and suite and is written. Processing then continues with the
                    // certificate, recorded as state 11.
                    if (isTaskDone(decode(""))) {
                        HandshakeMessage.ServerHello serverHello = ((DeferredHelloProcessing) deferredTasks
                                .get(decode(""))).getServerHello();
                        serverHello.sessionId = session.getSessionKey();
                        serverHello.suite = session.getCipherSuiteInfo();
                        if (SystemConfig.isEnabled(decode(""))) {
                            SystemConfig.printTagged(
                                    SystemConfig.propertyKey ,
                                    decode(""));
                            serverHello.print(System.out);
                        }
                        serverHello.write(output);
                        nextState = 11;
                        break toCertificate;
                    }
                    // Until the hello task is done, the caller must run pending tasks.
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                case 3:
                    // State 3 is a resumed session in deferred mode. The ServerHello is flushed
                    // and the state moves to 18; the result is HS_NEED_WRAP if key derivation is
                    // already done, so the Finished can be written next, and HS_NEED_TASK
                    // otherwise.
                    output.flush();
                    nextState = 18;
                    if (isTaskDone(decode(""))) {
                        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                case 11:
                    // State 11 resumes with the certificate, and state 12 with the certificate
                    // request.
                    break toCertificate;
                case 12:
                    break toHelloDone;
                case 14:
                    // State 14: the server's flight is out, so the caller either runs a pending
                    // task or reads the client's reply.
                    if (getPendingTask() != null) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                        return status;
                    }
                    return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                case 18:
                    // State 18 falls through to send our early Finished below the switch.
                    break;
                case 19:
                    // State 19: for a resumed session our Finished is already out, so only the
                    // client's input remains. Otherwise, once no task is pending, the stored
                    // CertificateVerify and Finished checks run, our Finished is sent and the
                    // session may be cached.
                    if (resumed) {
                        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    }
                    if (getPendingTask() != null) {
                        return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    }
                    Object resC = deferredResults.get(decode(""));
                    if (resC != null) {
                        boolean result = ((CertVerifyCheck) resC)
                                .verifyCertificateVerify();
                        // Each stored check is removed after one use, so neither this method nor
                        // getHandshakeStatus verifies it twice.
                        deferredResults.remove(decode(""));
                        if (!result) {
                            peer.failWithMessage((byte) 42,
                                    decode(""));
                        }
                    }
                    Object resF = deferredResults.get(decode(""));
                    if (resF != null) {
                        boolean result = ((FinishedVerifier) resF).verifyFinished();
                        deferredResults.remove(decode(""));
                        if (!result) {
                            peer.failWithMessage((byte) 40, decode(""));
                        }
                    }
                    // This mirrors the non-deferred end of processFinished: our Finished after the
                    // client's, a fresh access time, and caching of a new valid session.
                    input.flushPending();
                    sendFinished(false);
                    session.setLastAccessedTime(System.currentTimeMillis());
                    if (!resumed && session.isValid()) {
                        SessionCache sc = (SessionCache) context
                                .engineGetServerSessionContext();
                        sc.putSession(session);
                        if (SystemConfig.isEnabled(decode(""))) {
                            SystemConfig.printTaggedLine(
                                    SystemConfig.propertyKey,
                                    decode("") + session);
                        }
                    } else if (!resumed && SystemConfig.isEnabled(decode(""))) {
                        SystemConfig.printTaggedLine(
                                SystemConfig.propertyKey,
                                decode("") + session);
                    }
                    status = ProtoSSLEngineResult.Status.HS_FINISHED;
                    // State 20 marks completion, and getHandshakeStatus reports HS_FINISHED from
                    // then on.
                    nextState = 20;
                    return status;
                default:
                    // Any unknown state returns null.
                    return status;
                }
                // Our Finished message waits for the pending deferred task
                final DeferredTask finishRun = (DeferredTask) deferredTasks.get(decode(""));
                if (finishRun.getStatus() == 0) {
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                }
                // Our Finished goes out before the client's. State 19 then makes the resumed
                // handshake wait for the client's Finished, which processFinished turns into state
                // 20.
                sendFinished(true);
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                nextState = 19;
                return status;
            }
            // Now send the certificate
            if (keyExchange != K_DH_ANON) {
                if (serverCertChain == null) {
                    throw new RuntimeException(decode(""));
                }
                HandshakeMessage.Certificate cert = new HandshakeMessage.Certificate(serverCertChain);
                session.setLocalCerts(serverCertChain);
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTagged(
                            SystemConfig.propertyKey,
                            decode(""));
                    cert.print(System.out);
                }
                cert.write(output);
            } else {
                if (serverCertChain != null) {
                    throw new RuntimeException(decode(""));
                }
            }
            // Create Server key exchange messages
            HandshakeMessage.ServerKeyExchange skem;
            if (keyExchange == K_RSA) {
                if (!useEphemeralKey) {
                    skem = null;
                } else {
                    // Create an ephemeral RSA ServerKeyExchange message
                    try {
                        // As in processClientHello, the ephemeral pair is handed to the
                        // constructor first, and only then does the ephemeral private key become
                        // serverPrivateKey.
                        skem = new HandshakeMessage.RsaServerKeyExchange(ephemeralPublicKey,
                                serverPrivateKey, clientRandom,
                                serverRandom, context.getSecureRandom());
                        serverPrivateKey = ephemeralPrivateKey;
                    } catch (GeneralSecurityException e) {
                        fail(decode(""), e);
                        skem = null;
                    }
                }
            } else if (keyExchange == K_RSA_EXPORT) {
                PublicKey pubk0 = serverCertChain[0].getPublicKey();
                // As before, a certificate key of at most 512 bits sends no ServerKeyExchange,
                // unless an ephemeral pair was set up.
                if (!useEphemeralKey
                        && ((RSAPublicKey) pubk0).getModulus().bitLength() <= 512) {
                    // Key of at most 512 bits, so no ServerKeyExchange message
                    skem = null;
                } else {
                    // Create an ephemeral RSA ServerKeyExchange message
                    try {
                        skem = new HandshakeMessage.RsaServerKeyExchange(ephemeralPublicKey,
                                serverPrivateKey, clientRandom,
                                serverRandom, context.getSecureRandom());
                        serverPrivateKey = ephemeralPrivateKey;
                    } catch (GeneralSecurityException e) {
                        fail(decode(""), e);
                        skem = null;
                    }
                }
            } else if (keyExchange == K_DHE_DSS
                    || keyExchange == K_DHE_RSA) {
                try {
                    skem = new HandshakeMessage.DhServerKeyExchange(dhKeyAgreement, serverPrivateKey,
                            clientRandom.randomBytes, serverRandom.randomBytes,
                            context.getSecureRandom());
                } catch (GeneralSecurityException e) {
                    fail(decode(""), e);
                    skem = null;
                }
            } else if (keyExchange == K_DH_ANON) {
                skem = new HandshakeMessage.DhServerKeyExchange(dhKeyAgreement);
            } else {
                throw new RuntimeException(decode("") + keyExchange);
            }
            if (skem != null) {
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTagged(
                            SystemConfig.propertyKey,
                            decode(""));
                    skem.print(System.out);
                }
                skem.write(output);
            }
            // State 12 records that the certificate and key exchange are written. If the
            // HS_NEED_TASK return below is taken, the next call resumes at the certificate request
            // without writing them again.
            this.nextState = 12;
        }
        // Maybe send certificate request
        if ((clientAuth != HandshakeSSLEngine.AUTH_NONE) && (keyExchange != K_DH_ANON)) {
            DeferredTask issuersTask = (DeferredTask) deferredTasks
                    .get(decode(""));
            // The CertificateRequest needs the issuer list from the DeferredIssuersFetch that
            // DeferredHelloProcessing queues under this same condition; until its status is 1, the
            // caller must run it.
            if (issuersTask.getStatus() != 1) {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }
            HandshakeMessage.CertificateRequest certreq = new HandshakeMessage.CertificateRequest(
                    ((DeferredIssuersFetch) issuersTask).getIssuers(), keyExchange);
            if (SystemConfig.isEnabled(decode(""))) {
                SystemConfig.printTagged(
                        SystemConfig.propertyKey,
                        decode(""));
                certreq.print(System.out);
            }
            certreq.write(output);
        }
        HandshakeMessage.ServerHelloDone shd = new HandshakeMessage.ServerHelloDone();
        if (SystemConfig.isEnabled(decode(""))) {
            SystemConfig.printTagged(
                    SystemConfig.propertyKey,
                    decode(""));
            shd.print(System.out);
        }
        shd.write(output);
        output.flush();
        // State 14: every message of this flight is written, and the client must reply next.
        nextState = 14;
        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        return status;
    } /* end getWrapHandshakeStatus(.) */

    /** Report the handshake status for the current state to the caller. */
    ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException {
        // Preset value is the one for unknown state
        ProtoSSLEngineResult.Status status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        // While any task is unfinished, the result is HS_NEED_UNWRAP whatever the state.
        if (hasUnfinishedTasks()) {
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        } else {
            switch (nextState) {
            case -1:
                // State -1 asks the caller to wrap.
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            case 2:
            case 11:
            case 12:
                // States 2, 11 and 12 are in the middle of the server's flight: the caller must
                // wrap, unless a task has to run first.
                if (getPendingTask() != null) {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                } else {
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
                break;
            case 3:
                // State 3 always asks for a wrap, so getWrapHandshakeStatus can flush and move on
                // to state 18.
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            case 14:
                if (getPendingTask() != null) {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                } else {
                    // In state 14 the last client message type decides. After 1, 11 or 16 more
                    // client input is expected; after 15 a stored CertificateVerify check runs
                    // first and then input is expected; any other value asks for a wrap.
                    switch (lastMessageType) {
                    case 1:
                    case 11:
                    case 16:
                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        break;
                    case 15:
                        // Check a stored CertificateVerify result
                        Object resC = deferredResults.get(decode(""));
                        if (resC != null) {
                            boolean result = ((CertVerifyCheck) resC)
                                    .verifyCertificateVerify();
                            deferredResults.remove(decode(""));
                            if (!result) {
                                peer.failWithMessage((byte) 42,
                                        decode(""));
                            }
                        }
                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        break;
                    default:
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                }
                break;
            case 18:
                // State 18 asks for a wrap, to send the early Finished, once no task is pending.
                if (getPendingTask() != null) {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                } else {
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
                break;
            case 19:
                if (getPendingTask() != null) {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                } else {
                    // In state 19 a resumed session waits for the client's Finished. A new session
                    // runs any stored Finished check here and then asks for a wrap, to send our
                    // Finished.
                    if (resumed) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    } else {
                        Object resF = deferredResults.get(decode(""));
                        if (resF != null) {
                            boolean result = ((FinishedVerifier) resF)
                                    .verifyFinished();
                            deferredResults.remove(decode(""));
                            if (!result) {
                                peer.failWithMessage((byte) 40, decode(""));
                            }
                        }
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                }
                break;
            case 20:
                status = ProtoSSLEngineResult.Status.HS_FINISHED;
                break;
            default:
                break;
            }
        }
        // describeState turns nextState into readable text for the trace line.
        if (SystemConfig.isEnabled(decode(""))) {
            SystemConfig.printTaggedLine(
                    SystemConfig.propertyKey,
                    decode("") + status
                    + decode("") + describeState(nextState));
        }
        return status;
    } /* end getHandshakeStatus(.) */

    /** Static back door helper methods. */
    static void processHelloWithVersion(ServerHandshaker theRef, HandshakeMessage.ClientHello clientHello,
            ProtocolVersion negotiatedVersion) throws IOException {
        // Runs the private negotiateCipherSuite on the given handshaker;
        // DeferredHelloProcessing.run calls it from its task.
        theRef.negotiateCipherSuite(clientHello, negotiatedVersion);
    }

    static byte getClientAuth(ServerHandshaker theRef) {
        // Returns the given handshaker's current mode; DeferredHelloProcessing uses it to decide
        // whether an issuer fetch is needed.
        return theRef.clientAuth;
    }

    /** Decodes an obfuscated string constant. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            // Each character is XORed with one of five keys chosen by its index modulo 5; for
            // example, index 7 gives 7 % 5 = 2 and uses the case-2 key. XOR with the same key
            // cycle undoes itself, so applying decode twice returns the input.
            switch (index % 5) {
            case 0:
                key = 107;
                break;
            case 1:
                key = 26;
                break;
            case 2:
                key = 18;
                break;
            case 3:
                key = 89;
                break;
            default:
                key = 6;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }

    /** Deferred check of the CertificateVerify message against the handshake
     * hashes captured when it arrived. */
    class CertVerifyCheck {
        private HandshakeMessage.CertificateVerify certMsg;

        private PublicKey peerKey;

        /**
         * Digests obtained from the handshake hash when the CertificateVerify arrived.
         * verifyCertificateVerify passes these two objects, not hash itself.
         */
        private MessageDigest md5;

        private MessageDigest sha;

        static final String EMPTY = "";

        CertVerifyCheck(HandshakeMessage.CertificateVerify certVerify, Connection hashGen, PublicKey pubk) {
            certMsg = certVerify;
            peerKey = pubk;
            md5 = hashGen.getMd5();
            sha = hashGen.getSha();
        }

        boolean verifyCertificateVerify() {
            try {
                // Uses the outer version and the session's master secret, so it must run after the
                // key exchange task has applied the premaster. Any GeneralSecurityException counts
                // as a failed check instead of propagating.
                return certMsg.verify(version, md5, sha, peerKey,
                        session.getMasterSecret());
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    } /* end CertVerifyCheck */

    /** Deferred check of the client's Finished message, run once the master
     * secret is available. */
    class FinishedVerifier {
        private HandshakeMessage.Finished message;

        static final String EMPTY = "";

        FinishedVerifier(HandshakeMessage.Finished finishedMessage) {
            message = finishedMessage;
        }

        boolean verifyFinished() {
            // Uses the outer hash as it is when called, together with the session's master secret,
            // so it has to run after key derivation has completed.
            return this.message.verify(version, hash, HandshakeMessage.Finished.SIDE_CLIENT, session
                    .getMasterSecret());
        }
    } /* end FinishedVerifier */

    /** Deferred processing of the premaster secret. */
    class DeferredKeyExchange extends DeferredTask implements Runnable {

        /**
         * The premaster handed over by processMessage; run zero-fills it once it has been applied.
         */
        byte[] premaster;

        static final String EMPTY = "";
        
        public DeferredKeyExchange(byte[] premaster) {
            this.premaster = premaster;
        }

        public synchronized void run() {
            // Both synchronized and guarded by status 0, so the premaster is applied at most once
            // even if run is called again. Status 1 then releases the steps waiting on this task.
            if (status == 0) {
                ServerHandshaker.this.applySession(premaster);
                Arrays.fill(premaster, (byte) 0x00);
                status = 1;
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey,
                            decode(""));
                }
            }
        } /* end run() */

        /** Decodes an obfuscated string constant. */
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            int index = 0;
            do {
                int key;
                // Same index-keyed XOR as the outer decode, with this class's own five keys.
                switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 27;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            return new String(chars);
        }
    } /* end DeferredKeyExchange */

    /** Deferred trust check of the client certificate chain. */
    class DeferredClientCertCheck extends DeferredTask implements Runnable {

        private X509Certificate[] certChain;

        static final String EMPTY = "";

        public DeferredClientCertCheck(X509Certificate[] certChain) {
            this.certChain = certChain;
        }

        public synchronized void run() {
            // Runs only from status 0. It ends with status 1 for a trusted chain, or status 2 with
            // error wrapping the CertificateException.
            if (status != 0) {
                return;
            }
            X509TrustManager trustManager = ServerHandshaker.this.context.getTrustManager();
            try {
                // The auth type follows the leaf key's class, as in processCertificate.
                PublicKey pk = certChain[0].getPublicKey();
                String authType;
                if (pk instanceof RSAPublicKey) {
                    authType = decode("");
                } else if (pk instanceof DSAPublicKey) {
                    authType = decode("");
                } else {
                    authType = decode("");
                }
                trustManager.checkClientTrusted(certChain, authType);
                status = 1;
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey,
                            decode(""));
                }
            } catch (CertificateException e) {
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey,
                            decode(""));
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey,
                            e.toString());
                }

                // The alert choice mirrors processCertificate. An IOException while sending the
                // alert is dropped, so status and error are still set below.
                try {
                    // Determine most relevant certificate alert
                    String errs = e.getMessage();
                    if (errs != null) {
                        if ((errs.indexOf(decode("")) != -1)
                                || (errs.indexOf(decode("")) != -1)) {
                            ServerHandshaker.this.peer.failWithCause((byte) 45, e);
                        }

                        if (errs.indexOf(decode("")) != -1) {
                            ServerHandshaker.this.peer.failWithCause((byte) 44, e);
                        }
                    }
                    ServerHandshaker.this.peer.failWithCause((byte) 46, e);
                } catch (IOException ioe) {
                }
                status = 2;
                // The caller sees the rejection through error, an IOException whose message and
                // cause come from the CertificateException.
                error = (IOException) new IOException(e.getMessage())
                        .initCause(e);
            }
        } /* end run(.) */

        /** Decodes an obfuscated string constant. */
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            int index = 0;
            do {
                int key;
                // Same index-keyed XOR, with this class's keys.
                switch (index % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 27;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            return new String(chars);
        }
    } /* end DeferredClientCertCheck */

    /** Deferred fetch of the acceptable issuers from the trust manager. */
    class DeferredIssuersFetch extends DeferredTask implements Runnable {

        /**
         * Null until run completes. getIssuers returns whatever is stored, so callers check for
         * status 1 first, as getWrapHandshakeStatus does.
         */
        private X509Certificate[] issuers;

        static final String EMPTY = "";

        public synchronized void run() {
            if (status != 0) {
                return;
            }
            X509TrustManager trustManager = ServerHandshaker.this.context.getTrustManager();
            issuers = trustManager.getAcceptedIssuers();
            status = 1;
            if (SystemConfig.isEnabled(decode(""))) {
                SystemConfig.printTaggedLine(
                        SystemConfig.propertyKey,
                        decode(""));
                // Logs issuer, serial number and subject for each accepted CA; a null array skips
                // the loop.
                if (issuers != null) {
                    for (int i = 0; i < issuers.length; i++) {
                        SystemConfig
                                .printTaggedLine(
                                        SystemConfig.propertyKey,
                                        decode("") + issuers[i].getIssuerDN().toString() + decode("")
                                                + issuers[i].getSerialNumber() + decode("")
                                                + issuers[i].getSubjectDN()
                                                        .toString());
                    }
                }
            }
        } /* end run(.) */

        /** Return issuers to caller, if ready */
        public X509Certificate[] getIssuers() {
            return issuers;
        }

        /** Decodes an obfuscated string constant. */
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            int index = 0;
            do {
                int key;
                // Same index-keyed XOR, with this class's keys.
                switch (index % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 28;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            return new String(chars);
        }

    } /* end DeferredIssuersFetch */

    /** Deferred cipher suite negotiation and session creation for a
     * <code>ClientHello</code>. */
    class DeferredHelloProcessing extends DeferredTask implements Runnable {

        private HandshakeMessage.ClientHello helloMsg;

        /**
         * The ServerHello created by processClientHello; getServerHello returns it so
         * getWrapHandshakeStatus can complete and write it.
         */
        private HandshakeMessage.ServerHello serverHello;

        private ProtocolVersion negotiatedVersion;

        static final String EMPTY = "";

        DeferredHelloProcessing(HandshakeMessage.ClientHello hello, HandshakeMessage.ServerHello sh,
                ProtocolVersion negotiatedVersion) {
            helloMsg = hello;
            serverHello = sh;
            this.negotiatedVersion = negotiatedVersion;
        }

        public synchronized void run() {
            if (status != 0) {
                return;
            }
            try {
                // Negotiation must succeed before the session is built from the outer version and
                // the cipherSuite just chosen. The session is stored on the outer handshaker,
                // where state 2 reads its id and suite.
                ServerHandshaker.processHelloWithVersion(ServerHandshaker.this, helloMsg, negotiatedVersion);
                ServerHandshaker.this.session = new SessionImpl(ServerHandshaker.this.version,
                        ServerHandshaker.this.cipherSuite, ServerHandshaker.this.context
                        .getSecureRandom(), ServerHandshaker.this.peer.getPeerAddress(),
                        ServerHandshaker.this.peer.getPort());
                // Status 1 is set before the optional issuer task is queued, so the hello task
                // counts as done even while the issuer list is still pending.
                status = 1;
                // Schedule issuer fetcher if needed
                if ((ServerHandshaker.getClientAuth(ServerHandshaker.this) != HandshakeSSLEngine.AUTH_NONE)
                        && (ServerHandshaker.this.keyExchange != K_DH_ANON)) {
                    DeferredIssuersFetch dif = new DeferredIssuersFetch();
                    ServerHandshaker.this.deferredTasks.put(decode(""), dif);
                    if (SystemConfig.isEnabled(decode(""))) {
                        SystemConfig.printTaggedLine(
                                SystemConfig.propertyKey,
                                decode(""));
                    }
                }
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTaggedLine(
                            SystemConfig.propertyKey,
                            decode("")
                                    + ServerHandshaker.this.peer.getHostName());
                }
            } catch (IOException e) {
                // An IOException, for example one raised while negotiating, is kept in error, and
                // status 2 marks the task as failed.
                error = e;
                status = 2;
                if (SystemConfig.isEnabled(decode(""))) {
                    SystemConfig.printTagged(
                            SystemConfig.propertyKey,
                            decode(""));
                    e.printStackTrace();
                }
            }
        } /* end run(.) */

        public HandshakeMessage.ServerHello getServerHello() {
            // Returns the same object processClientHello built, so the version and server random
            // it set are kept.
            return serverHello;
        }

        /** Decodes an obfuscated string constant. */
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            int index = 0;
            do {
                int key;
                // Same index-keyed XOR, with this class's keys.
                switch (index % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 41;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            return new String(chars);
        }

    } /* end DeferredHelloProcessing */

} /* end class ServerHandshaker */
