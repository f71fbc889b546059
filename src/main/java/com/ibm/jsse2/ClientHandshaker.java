package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/*******************************************************************************
 * Client finite-state handshake machine.
 * 
 * The client starts the handshake by sending the Client Hello message.
 * The client then waits until a Hello Request or Server Hello message is received.
 * If a Hello Request is received, then a Client Hello is sent, and this procedure repeats.
 * If a Server Hello is received, then the client continues processing messages until the
 * handshake is either complete or failed.
 */
final class ClientHandshaker extends HandshakeProtocol {

	private PublicKey serverPublicKey;
	private BigInteger serverDhPublic;
	private DhKeyAgreement dhKeyPair;
	private HandshakeMessage.CertificateRequest certificateRequest;
	
	private boolean keyExchangeReceived;

    ClientHandshaker(HandshakeHook hscon, SSLConfig config, ProtocolList enabledProtocols) {
        super(hscon, config, enabledProtocols, true, true);
    }

	/**
	 * Processes incoming handshake message.
	 */
	void processMessage(byte messageType, int messageLen) throws IOException {

		if (lastMessageType > messageType && messageType != HandshakeMessage.HELLO_REQUEST && lastMessageType != HandshakeMessage.CLIENT_HELLO) {
			throw new SSLProtocolException(decodeString("") + messageType);
		}

		switch (messageType) {

		case HandshakeMessage.HELLO_REQUEST:
			processHelloRequest(new HandshakeMessage.HelloRequest(input));
			break;

		case HandshakeMessage.SERVER_HELLO:
			serverHello(new HandshakeMessage.ServerHello(input));
			break;

		case HandshakeMessage.CERTIFICATE:

			// A Certificate message is not expected with this key exchange.
			if (keyExchange == K_DH_ANON) {
				peer.failWithMessage((byte) 10, decodeString(""));
			}

			if (deferred) {
				// Parse the server certificate in the main thread.
				HandshakeMessage.Certificate cert = new HandshakeMessage.Certificate(input);
				X509Certificate[] certChain = cert.getCertificates();

				if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
					cert.print(System.out);
				}

				if (certChain.length == 0) {
					peer.failWithMessage((byte) 42, decodeString(""));
				}

				// Create a delegated task.
				CertVerifyTask certTask = new CertVerifyTask(certChain);
				deferredTasks.put(decodeString(""), certTask);

				// Updating session's peer certificate chain in hand-shake thread
				session.setPeerCerts(certChain);

				serverPublicKey = certChain[0].getPublicKey();

				if (SystemConfig.isEnabled(decodeString(""))) {
					SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeString(""));
				}

			}
			else {

				// Parse the server certificates and run them by the trust manager.
				processCertificates(new HandshakeMessage.Certificate(input));

				// Getting certificate chain from Session (updated in processCertificates)
				serverPublicKey = session.getPeerCertificates()[0].getPublicKey();

			}
			break;

		case HandshakeMessage.SERVER_KEY_EXCHANGE:

			// Remember that a Server Key Exchange message has arrived.
			keyExchangeReceived = true;

			// A Server Key Exchange message needs the server certificate, except with anonymous key exchange.
			if (keyExchange != K_DH_ANON && serverPublicKey == null) {
				peer.failWithMessage((byte) 10, decodeString(""));
			}

			if (keyExchange == K_RSA) {
				// Plain RSA key exchange uses the key of the server certificate only.
				peer.failWithMessage((byte) 10, decodeString(""));
			}
			else if (keyExchange == K_RSA_EXPORT) {

				try {
					HandshakeMessage.RsaServerKeyExchange m = new HandshakeMessage.RsaServerKeyExchange(input,
							serverPublicKey, messageLen);
					processRsaServerKeyExchange(m);
				}
				catch (GeneralSecurityException e) {
					fail(decodeString(""), e);
				}

			}
			else if (keyExchange == K_DH_ANON) {
				HandshakeMessage.DhServerKeyExchange ske = new HandshakeMessage.DhServerKeyExchange(input,
						cipherSuite.exportable);
				processServerKeyExchange(ske);
			}
			else if (keyExchange == K_DHE_DSS || keyExchange == K_DHE_RSA) {
				try {
					HandshakeMessage.DhServerKeyExchange ske = new HandshakeMessage.DhServerKeyExchange(input,
							serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, messageLen, cipherSuite.exportable);
					processServerKeyExchange(ske);
				}
				catch (GeneralSecurityException e) {
					fail(decodeString(""), e);
				}
			}
			else {
				throw new SSLProtocolException(decodeString("") + keyExchange);
			}
			break;

		case HandshakeMessage.CERTIFICATE_REQUEST:
			if (keyExchange == K_DH_ANON) {
				throw new SSLHandshakeException(decodeString(""));
			}

			certificateRequest = new HandshakeMessage.CertificateRequest(input);
			if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
				certificateRequest.print(System.out);
			}

			break;

		case HandshakeMessage.SERVER_HELLO_DONE:
			// The server must have sent its certificate, except with anonymous key exchange.
			if (keyExchange != K_DH_ANON && serverPublicKey == null) {
				peer.failWithMessage((byte) 10, decodeString(""));
			}

			// Ephemeral Diffie-Hellman needs the Server Key Exchange message.
			if ((keyExchange == K_DHE_DSS || keyExchange == K_DHE_RSA
					|| keyExchange == K_DH_ANON) && !keyExchangeReceived) {
				peer.failWithMessage((byte) 10, decodeString(""));
			}

			sendClientFlight(new HandshakeMessage.ServerHelloDone(input));
			break;

		case HandshakeMessage.FINISHED:
			processFinished(new HandshakeMessage.Finished(version, input));
			break;

		default:
			throw new SSLProtocolException(decodeString("") + messageType);
		}

		if (lastMessageType < messageType) {
			lastMessageType = messageType;
		}

	}

	/**
	 * Process the Hello Request message.
	 */
	private void processHelloRequest(HandshakeMessage.HelloRequest hello) throws IOException {

		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			hello.print(System.out);
		}

		// Hello Requests are ignored once a Client Hello has been sent.
		if (lastMessageType < HandshakeMessage.CLIENT_HELLO) {
			kickstart();
		}
	}

	/**
	 * Process the Server Hello message.
	 * 
	 * If successfully negotiated, initialization continues using the context created here.
	 */
	private void serverHello(HandshakeMessage.ServerHello hello) throws IOException {

		// reset the key exchange flag and the server key
		keyExchangeReceived = false;
		serverPublicKey = null;

		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			hello.print(System.out);
		}

		// Without server certificates, the trust manager decides whether the key exchange is acceptable.
		if (hello.suite.keyExchange == K_DH_ANON) {

			TrustManagerWrapper trustManagerWrapper = (TrustManagerWrapper) context.getTrustManager();
			X509TrustManager trustManager = trustManagerWrapper.delegate;

			if (trustManager instanceof CertificateOnlyTrustManager) {
				throw new SSLHandshakeException(decodeString("")
						+ hello.suite);
			}

			String keyExchangeName = hello.suite.keyExchange.name;

			if (!deferred) {

				try {
					trustManagerWrapper.checkServerTrusted(null, keyExchangeName);
				}
				catch (IllegalArgumentException e) {
					throw new SSLHandshakeException(decodeString("")
							+ trustManager.getClass().getName() + decodeString("") + hello.suite);
				}
				catch (CertificateException e) {
					throw new SSLHandshakeException(decodeString("")
							+ trustManager.getClass().getName() + decodeString("") + hello.suite);
				}

			}
			else {

				// Create a delegated task.
				CertVerifyTask certVerTask = new CertVerifyTask(null);
				certVerTask.setAuthType(keyExchangeName);
				deferredTasks.put(decodeString(""), certVerTask);

				if (SystemConfig.isEnabled(decodeString(""))) {
					SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeString(""));
				}

			}

		}

		ProtocolVersion messageVersion = hello.version;
		if (!protocolList.isEnabled(messageVersion)) {
			throw new SSLHandshakeException(decodeString("")
					+ messageVersion);
		}
		setVersionNegotiated(messageVersion);
		
		serverRandom = hello.random;

		if (!isCipherSuiteAllowed(hello.suite)) {
			peer.failWithMessage((byte) 47, decodeString("")
					+ hello.suite);
		}
		setCipherSuite(hello.suite);

		if (hello.compression != 0) {
			peer.failWithMessage((byte) 47, decodeString("")
					+ hello.compression);
		}

		boolean isResumedSession = false;
		if (session != null) {
			// Session exists, see whether we can use it.
			if (!session.getSessionKey().equals(hello.sessionId)) {
				// Server does not want to client to resume the session with the specified id.
				session = null;
				if (!sessionAllowed) {
					// reconnection disabled
					throw new SSLException(decodeString(""));
				}
			}
			else {

				// The resumed session must have the cipher suite and version selected in this hello message.
				CipherSuite resumedCipherSuite = session.getCipherSuiteInfo();
				if (cipherSuite != resumedCipherSuite) {
					throw new SSLProtocolException(decodeString(""));
				}

				ProtocolVersion resumedVersion = session.getProtocolInfo();
				if (version != resumedVersion) {
					throw new SSLProtocolException(decodeString(""));
				}

				isResumedSession = true;
			}
		}

		if (isResumedSession) {

			// Already have our session ready for reuse.
			resumed = true;

			lastMessageType = 19;

			if (deferred) {

				// Create a delegated task.
				HandshakeProtocol.KeyDerivationTask derTask = new HandshakeProtocol.KeyDerivationTask(session
						.getMasterSecret());
				deferredTasks.put(decodeString(""), derTask);
				nextState = 19;

				if (SystemConfig.isEnabled(decodeString(""))) {
					SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeString(""));
				}

			}
			else {
				calculateKeys(session.getMasterSecret());
			}
			if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
				System.out.println(decodeString("") + session);
			}
		}
		else {

			// Create new session template.
			session = new SessionImpl(version, cipherSuite, hello.sessionId,
					peer.getHostName(), peer.getPort());

			if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
				System.out.println(decodeString("") + cipherSuite);
			}
		}

	}

	/**
	 * Verifies the signed RSA Server Key Exchange message and takes its public key as the server key.
	 */
	private void processRsaServerKeyExchange(HandshakeMessage.RsaServerKeyExchange m) throws IOException,
			GeneralSecurityException {
		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			m.print(System.out);
		}

		if (!m.verifySignature(serverPublicKey, clientRandom, serverRandom)) {
			peer.failWithMessage((byte) 40,
					decodeString(""));
		}

		serverPublicKey = m.getPublicKey();
	}

	/**
	 * Initializes DhKeyAgreement object with the DH key pair parameters specified in the server
	 * key exchange message.
	 */
	private void initDhKeyPair(BigInteger p, BigInteger g, boolean small) {

		dhKeyPair = new DhKeyAgreement(p, g);

		int sz = 1024;
		if (small) {
			sz = 512;
		}
		dhKeyPair.initKeyPair(context.getSecureRandom(), sz);

	}

	/**
	 * Process the Server Key Exchange message.
	 */
	private void processServerKeyExchange(HandshakeMessage.DhServerKeyExchange ske) throws IOException {
		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			ske.print(System.out);
		}

		if (deferred) {

			DhKeyGenTask keyGenTask = new DhKeyGenTask(ske.getPrime(), ske.getGenerator(), ske
					.isExport());
			deferredTasks.put(decodeString(""), keyGenTask);

			if (SystemConfig.isEnabled(decodeString(""))) {
				SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeString(""));
			}

		}
		else {
			initDhKeyPair(ske.getPrime(), ske.getGenerator(), ske.isExport());
		}

		serverDhPublic = ske.getPublicValue();
	}

	/**
	 * Send the Client Flight in response to the Server Hello Done message.
	 */
	private void sendClientFlight(HandshakeMessage.ServerHelloDone hello) throws IOException {

		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			hello.print(System.out);
		}

		input.flushPending();

		PrivateKey clientPrivateKey = null;

		String[] keyTypes;
		String clientAlias = null;
		HandshakeMessage.Certificate certMessage = null;
		X509Certificate[] clientCerts = null;

		// If we have been asked for certificate, see whether we have one.
		if (certificateRequest != null) {

			X509KeyManager keyManager = context.getKeyManager();

			// Collect the key types the server is willing to receive, without duplicates.
			ArrayList keyTypeList = new ArrayList(4);
			for (int i = 0; i < certificateRequest.certificateTypes.length; i++) {
				String typeString = null;
				switch (certificateRequest.certificateTypes[i]) {
				case HandshakeMessage.CertificateRequest.RSA_SIGN:
					typeString = decodeString("");
					break;
				case HandshakeMessage.CertificateRequest.DSS_SIGN:
					typeString = decodeString("");
					break;
				case HandshakeMessage.CertificateRequest.RSA_FIXED_DH:
					typeString = decodeString("");
					break;
				case HandshakeMessage.CertificateRequest.DSS_FIXED_DH:
					typeString = decodeString("");
					break;
				}

				if (typeString != null && !keyTypeList.contains(typeString)) {
					keyTypeList.add(typeString);
				}
			}

			int size = keyTypeList.size();
			if (size != 0) {
				keyTypes = (String[]) keyTypeList.toArray(new String[size]);

				if (deferred) {

					ClientCertTask ccertTask = null;

					try {
						ccertTask = new ClientCertTask(keyTypes, certificateRequest.getAuthorities());
					}
					catch (IOException e) {

						if (SystemConfig.isEnabled(decodeString(""))) {
							SystemConfig.printTagged(SystemConfig.propertyKey, e.toString());
							e.printStackTrace();
						}

					}

					if (ccertTask != null) {
						deferredTasks.put(decodeString(""), ccertTask);

						if (SystemConfig.isEnabled(decodeString(""))) {
							SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeString(""));
						}
					}

				}
				else {
					// Get an alias for the certificate.
					clientAlias = keyManager.chooseClientAlias(keyTypes, certificateRequest.getAuthorities(), null);
				}
			}

			if (!deferred) {

				if (clientAlias != null) {

					clientCerts = keyManager.getCertificateChain(clientAlias);

					// Send the client cert.
					certMessage = new HandshakeMessage.Certificate(clientCerts);

					// Get the private key for signing the Certificate Verify message later.
					clientPrivateKey = keyManager.getPrivateKey(clientAlias);

					// Updating session's local certificate flag in hand-shake thread.
					session.setClientAuthenticated(true);

				}
				else if (version.value >= ProtocolVersion.TLS10.value) {
					// Send an empty client cert.
					certMessage = new HandshakeMessage.Certificate(new X509Certificate[0]);
				}
				else {
					// Do not send Certificate message for SSLv3, since it is not allowed.
					peer.sendWarning((byte) 41);
				}

				if (certMessage != null) {
					session.setLocalCerts(clientCerts);
					if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
						certMessage.print(System.out);
					}
					certMessage.write(output);
				}

			}

		}

		if (deferred) {

			PreMasterSecretTask pmsTask = new PreMasterSecretTask();
			deferredTasks.put(decodeString(""), pmsTask);
			nextState = 14;

			if (SystemConfig.isEnabled(decodeString(""))) {
				SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeString(""));
			}

			return;
		}

		// Generate the key exchange.
		HandshakeMessage ckemsg;
		if (keyExchange == K_RSA || keyExchange == K_RSA_EXPORT) {
			ckemsg = new RsaClientKeyExchange(version, protocolList.helloVersion, context.getSecureRandom(), serverPublicKey);
		}
		else if (keyExchange == K_DH_DSS || keyExchange == K_DH_RSA) {
			ckemsg = new DhClientKeyExchange();
		}
		else if (keyExchange == K_DHE_RSA || keyExchange == K_DHE_DSS
				|| keyExchange == K_DH_ANON) {
			ckemsg = new DhClientKeyExchange(dhKeyPair.getPublicValue());
		}
		else {
			throw new RuntimeException(decodeString("") + keyExchange);
		}

		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			ckemsg.print(System.out);
		}

		// Write our key exchange.
		ckemsg.write(output);

		// Send the Client Key Exchange message.
		output.flush();

		// Derive the pre-master secret.
		byte[] preMaster;
		if (keyExchange == K_RSA || keyExchange == K_RSA_EXPORT) {
			preMaster = ((RsaClientKeyExchange) ckemsg).preMasterSecret;
		}
		else {
			preMaster = dhKeyPair.computeSecret(serverDhPublic);
		}

		// Derive the master secret.
        applySession(preMaster);

		Arrays.fill(preMaster, (byte) 0x00);

		if (clientPrivateKey != null) {

			HandshakeMessage.CertificateVerify ccverify;            
			try {
				ccverify = new HandshakeMessage.CertificateVerify(version, hash,
						clientPrivateKey, session.getMasterSecret(), context.getSecureRandom());
			}
			catch (GeneralSecurityException e) {
				peer.failHandshake((byte) 40,
						decodeString(""), e);
				ccverify = null; // dummy
			}

			if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
				ccverify.print(System.out);
			}

			ccverify.write(output);
			output.flush();
		}

		// Send the finished message.
		sendFinished();

	}

	/**
	 * Process the Finished message.
	 * 
	 * If the session is being resumed, the response Finished message is sent.
	 */
	private void processFinished(HandshakeMessage.Finished finished) throws IOException {

		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			finished.print(System.out);
		}

		// Verify the server's Finished message.
		if (!finished.verify(version, hash, HandshakeMessage.Finished.SIDE_SERVER, session
				.getMasterSecret())) {
			peer.failWithMessage((byte) 47,
					decodeString(""));
		}

		if (resumed) {
			input.flushPending();
			sendFinished();
			nextState = 20;
		}

		session.setLastAccessedTime(System.currentTimeMillis());

		if (!resumed) {

			if (session.isValid()) {
				// Caching session on handshake complete.
				if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
					System.out.println(decodeString(""));
				}
                SessionCache cache =
                        (SessionCache) context.engineGetClientSessionContext();
				cache.putSession(session);
			}
			else if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
				System.out.println(decodeString("") + session);
			}
		}

	}

	/**
	 * Sends the Finished message.
	 */
	private void sendFinished() throws IOException {

		HandshakeMessage.Finished msg = new HandshakeMessage.Finished(version, hash,
				HandshakeMessage.Finished.SIDE_CLIENT, session.getMasterSecret());

		sendMessage(msg);

		lastMessageType = 19;

	}

	/**
	 * Client constructs a new client hello message.
	 */
	HandshakeMessage startHandshake() throws SSLException {

		// Construct the client hello message.
		HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello(context.getSecureRandom(), version);

		clientRandom = clientHello.random;

		// Get a cached session for this host from the session context.
        SessionCache cache = (SessionCache) context.engineGetClientSessionContext();
        session = cache.getSessionByHost(peer.getHostName(), peer.getPort());

		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			if (session != null) {
				System.out.println(decodeString("") + session
						+ (session.isValid() ? "" : decodeString("")));
			}
			else {
				System.out.println(decodeString(""));
			}
		}

		if (session != null) {

			CipherSuite ciph = session.getCipherSuiteInfo();
			ProtocolVersion prot = session.getProtocolInfo();

			// Check cipher suite and protocol version.
			if (!isCipherSuiteAllowed(ciph)) {
				if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
					System.out.println(decodeString(""));
				}
				session = null; // break resumption attempt since the cipher suite is not allowed
			}

			if (session != null && !protocolList.isEnabled(prot)) {
				if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
					System.out.println(decodeString(""));
				}
				session = null; // break resumption attempt since the protocol version is not enabled
			}

			if (session != null) {

				if (debug != null
						&& (SystemConfig.isEnabled(decodeString("")) || SystemConfig.isEnabled(decodeString("")))) {
					System.out.println(decodeString("") + session);
				}

				clientHello.sessionId = session.getSessionKey();

				// Setting the version
				clientHello.version = prot;

				setVersionNegotiated(prot); // fixed protocol version
			}

			if (!sessionAllowed) {
				if (session == null) {
					throw new SSLException(decodeString(""));
				}
				else {
					// Session may be resumed, do not disclose any other potentially available cipher suites
					clientHello.suites = new CipherSuiteList(ciph);
					return clientHello;
				}
			}

		}

		if (session == null) {

			if (!sessionAllowed) {
				// reconnection disabled
				throw new SSLException(decodeString(""));
			}

			// create dummy session ID
			clientHello.sessionId = SessionImpl.nullSession.getSessionKey();

		}

		// setting all cipher suites
		clientHello.suites = enabledCipherSuites;

		return clientHello;

	}

    /**
	 * Throws SSLProtocolException on identifying a failure.
	 */
	void processAlert(byte desc) throws SSLProtocolException {

		String errText = DelegatingSslSocket.describeCode(desc);

		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			System.out.println(decodeString("") + errText);
		}

		throw new SSLProtocolException(decodeString("") + errText);

	}

	/**
	 * Verifies the server certificates using the selected trust manager, and sets the peer
	 * certificate chain into the session.
	 * 
	 * @see HandshakeMessage.Certificate
	 * @see X509TrustManager#checkServerTrusted
	 */
	private void processCertificates(HandshakeMessage.Certificate certMessage) throws IOException {

		if (debug != null && SystemConfig.isEnabled(decodeString(""))) {
			certMessage.print(System.out);
		}

		// Run the certificate chain through the trust manager.
		X509Certificate[] certChain = certMessage.getCertificates();
		String keyExchangeName = null;
		if (certChain.length == 0) {
			peer.failWithMessage((byte) 42,
					decodeString(""));
		}

		X509TrustManager trustManager = context.getTrustManager();
		try {
			if (keyExchange == K_RSA_EXPORT && !keyExchangeReceived) {
				keyExchangeName = K_RSA.name;
			}
			else {
				keyExchangeName = keyExchange.name;
			}

			trustManager.checkServerTrusted(certChain, keyExchangeName);
		}
		catch (CertificateException e) {
			String message = e.getMessage();
			if (message != null) {
				if (message.indexOf(decodeString("")) != -1
						|| message.indexOf(decodeString("")) != -1) {

					peer.failWithCause((byte) 45, e);
				}

				if (message.indexOf(decodeString("")) != -1) {
					peer.failWithCause((byte) 44, e);
				}
			}
			peer.failWithCause((byte) 46, e);		
		}

		session.setPeerCerts(certChain);

	}

	/**
	 * Sends the next part of the client flight once its delegated tasks are done, and tells
	 * the engine what to do next.
	 */
	ProtoSSLEngineResult.Status getWrapHandshakeStatus() throws IOException {

		switch (nextState) {

		case 14:

			// Make sure we have completed processing of all fragments from the server.
			if (isTaskDone(decodeString("")) && isTaskDone(decodeString(""))
					&& isTaskDone(decodeString("")) && isTaskDone(decodeString(""))) {

				HandshakeMessage.Certificate certMessage = null;
				if (certificateRequest != null) {
					ClientCertTask authTask = (ClientCertTask) deferredTasks.get(decodeString(""));
					X509Certificate[] authChain = (authTask == null) ? null : authTask.getCertificateChain();

					if (authChain != null) {
						certMessage = new HandshakeMessage.Certificate(authChain);

						// Setting client certificates in hand-shake thread (session local)
						session.setLocalCerts(authChain);
					}
					else if (version.value >= ProtocolVersion.TLS10.value) {
						// Send an empty client cert.
						certMessage = new HandshakeMessage.Certificate(new X509Certificate[0]);
					}
					else {
						// Do not send Certificate message for SSLv3, since it is not allowed.
						peer.sendWarning((byte) 41);
					}
				}

                HandshakeMessage ckeMessage = null;
				if (keyExchange == K_RSA || keyExchange == K_RSA_EXPORT) {
					PreMasterSecretTask pmsTask = (PreMasterSecretTask) deferredTasks
							.get(decodeString(""));
					ckeMessage = pmsTask.getKeyExchangeMessage();
				}
				else if (keyExchange == K_DH_DSS || keyExchange == K_DH_RSA) {
					ckeMessage = new DhClientKeyExchange();
				}
				else if (keyExchange == K_DHE_RSA || keyExchange == K_DHE_DSS
						|| keyExchange == K_DH_ANON) {
					DhKeyGenTask dhkgTask = (DhKeyGenTask) deferredTasks
							.get(decodeString(""));
					ckeMessage = new DhClientKeyExchange(dhKeyPair.getPublicValue());
				}
				else {
					throw new RuntimeException(decodeString("")
							+ keyExchange);
				}

				if (certMessage != null) {

					if (SystemConfig.isEnabled(decodeString(""))) {
						SystemConfig.printTagged(SystemConfig.propertyKey, decodeString(""));
						certMessage.print(System.out);
					}

					certMessage.write(output);

				}

				if (SystemConfig.isEnabled(decodeString(""))) {
					SystemConfig.printTagged(SystemConfig.propertyKey, decodeString(""));
					ckeMessage.print(System.out);
				}

				ckeMessage.write(output);
				// flush out to the network.
				output.flush();

				nextState = 16;
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			}
			else {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
		case 16:

			ClientCertTask ccertTask = (ClientCertTask) deferredTasks.get(decodeString(""));
			PrivateKey pkey = null;
            if(ccertTask != null && (pkey = ccertTask.getPrivateKey()) != null) {

				HandshakeMessage.CertificateVerify ccverify;
				try {
					ccverify = new HandshakeMessage.CertificateVerify(version, hash,
							pkey, session.getMasterSecret(), context.getSecureRandom());
				}
				catch (GeneralSecurityException e) {

					if (SystemConfig.isEnabled(decodeString(""))) {
						SystemConfig.printTagged(SystemConfig.propertyKey, e.toString());
						e.printStackTrace();
					}

					peer.failHandshake((byte) 40,
							decodeString(""), e);
					ccverify = null; // dummy
				}

				if (SystemConfig.isEnabled(decodeString(""))) {
					SystemConfig.printTagged(SystemConfig.propertyKey, decodeString(""));
					ccverify.print(System.out);
				}

				ccverify.write(output);
				// flush out to the network.
				output.flush();

				nextState = 15;
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			}

			nextState = 15;

		case 15:
			PreMasterSecretTask pmsTask = (PreMasterSecretTask) deferredTasks.get(decodeString(""));

            switch (pmsTask.getStatus()) {

			case 0:
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;

			case 2:
				throw new SSLException(decodeString(""));

			case 1:
				sendFinished();
				nextState = 20;
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			}

		case 19:
			DeferredTask derTask = (DeferredTask) deferredTasks.get(decodeString(""));
			if (derTask != null) {
                if (derTask.getStatus() == 0) {
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				}
            }
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

		case 20:
			return ProtoSSLEngineResult.Status.OK;

		default:
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

		}

	}

	/**
	 * Returns the handshake status for the messages processed thus far.
	 */
	ProtoSSLEngineResult.Status getHandshakeStatus() {

		ProtoSSLEngineResult.Status status;

		if (hasUnfinishedTasks()) {
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}
		else if (getPendingTask() != null) {
			status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		}
		else {
			switch (nextState) {

			case -1:
        		status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 14:
			case 16:
			case 15:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 20:
				status = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;
			case 19:
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			default:
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}

		if (SystemConfig.isEnabled(decodeString(""))) {
			SystemConfig.printTaggedLine(SystemConfig.propertyKey,
					decodeString("") + status +
							decodeString("") + describeState(nextState));
		}

		return status;

	}

	/**
	 * An inner class of ClientHandshaker responsible for processing the client certificate asynchronously by choosing the
	 * alias of a client certificate that may be used to certify the client when processing a
	 * Certificate Request message.
	 */
	class ClientCertTask extends DeferredTask implements Runnable {

		static final String LABEL = "";

		private PrivateKey privateKey;
		private X509Certificate[] certificateChain;

		private String[] keyTypes;
		private X500Principal[] issuers;

		ClientCertTask(String[] keyTypes, X500Principal[] issuers) {
			this.keyTypes = keyTypes;
			this.issuers = issuers;
		}

		public synchronized void run() {

			if (status == 0) {

				X509KeyManager keyManager = context.getKeyManager();
				String clientAlias = keyManager.chooseClientAlias(keyTypes, issuers, null);

				if (clientAlias != null) {
					certificateChain = keyManager.getCertificateChain(clientAlias);
					// Get the private key for signing the Certificate Verify message later.
					privateKey = keyManager.getPrivateKey(clientAlias);

					// Updating session's local flag in client certificate task (another thread)
					session.setClientAuthenticated(true);

					if (SystemConfig.isEnabled(decodeAliasString(""))) {
						SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeAliasString("")
								+ clientAlias);
						for (int i = 0; i < certificateChain.length; i++) {
							SystemConfig.printTaggedLine(SystemConfig.propertyKey, certificateChain[i].toString());
						}

					}
				}

				status = 1;
			}

		}

		/**
		 * @return the private key
		 */
		public PrivateKey getPrivateKey() {
			return privateKey;
		}

		/**
		 * @return the chosen certificate chain
		 */
		public X509Certificate[] getCertificateChain() {
			return certificateChain;
		}

		private static String decodeAliasString(final String text) {
			final char[] decChars = text.toCharArray();
			int pos = 0;
			// Each character is XORed with a key that repeats every five positions.
			do {
				int shift;
				switch (pos % 5) {
					case 0: shift = 52; break;
					case 1: shift = 113; break;
					case 2: shift = 40; break;
					case 3: shift = 82; break;
					default: shift = 124;
				}
				decChars[pos] ^= shift;
				pos++;
			} while (pos < decChars.length);
			return new String(decChars);
		}

	}

	/**
	 * An inner class of ClientHandshaker responsible for the processing of the Server Certificate
	 * message asynchronously.
	 */
	class CertVerifyTask extends DeferredTask implements Runnable {

		static final String LABEL = "";
		static final String LABEL_SUFFIX = "";

		private String authType;
		private X509Certificate[] certificateChain;

		CertVerifyTask(X509Certificate[] certChain) {
			certificateChain = certChain;
		}

		void setAuthType(String authType) {
			this.authType = authType;
		}

		public synchronized void run() {

			if (status == 0) {

				X509TrustManager trustManager = context.getTrustManager();

				if (authType == null) {
					if (keyExchange == K_RSA_EXPORT
							&& !keyExchangeReceived) {
						authType = K_RSA.name;
					}
					else {
						authType = keyExchange.name;
					}
				}

				try {
					trustManager.checkServerTrusted(certificateChain, authType);
				}
				catch (CertificateException | IllegalArgumentException e) {

					if (SystemConfig.isEnabled(decodeVerifyString(""))) {
						SystemConfig.printTagged(SystemConfig.propertyKey, decodeVerifyString("")
								+ e.toString());
						e.printStackTrace();
					}

					try {
						String message = e.getMessage();
						if (message != null) {
							if (message.indexOf(decodeVerifyString("")) != -1
									|| message.indexOf(decodeVerifyString("")) != -1) {

								peer.failWithCause((byte) 45, e);
							}

							if (message.indexOf(decodeVerifyString("")) != -1) {
								peer.failWithCause((byte) 44, e);
							}
						}
						peer.failWithCause((byte) 46, e);
					}
					catch (IOException ioe) {
						if (SystemConfig.isEnabled(decodeVerifyString(""))) {
							SystemConfig.printTagged(SystemConfig.propertyKey, decodeVerifyString("")
									+ ioe.toString());
							ioe.printStackTrace();
						}
					}

					IOException ioe1 = new IOException(e.getMessage());
					ioe1.initCause(e);
					error = ioe1;
					status = 2;
					return;
				}

				status = 1;
				if (SystemConfig.isEnabled(decodeVerifyString(""))) {
					SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeVerifyString(""));
				}
			}

		}

		private static String decodeVerifyString(final String text) {
			final char[] decChars = text.toCharArray();
			int pos = 0;
			// Each character is XORed with a key that repeats every five positions.
			do {
				int shift;
				switch (pos % 5) {
					case 0: shift = 49; break;
					case 1: shift = 76; break;
					case 2: shift = 35; break;
					case 3: shift = 78; break;
					default: shift = 121;
				}
				decChars[pos] ^= shift;
				pos++;
			} while (pos < decChars.length);
			return new String(decChars);
		}

	}

	/**
	 * An inner class of ClientHandshaker that generates the client's Diffie-Hellman key pair asynchronously.
	 */
	class DhKeyGenTask extends DeferredTask implements Runnable {
		static final String LABEL = "";
		boolean smallKey;
		BigInteger dhP;
		BigInteger dhG;

		DhKeyGenTask(BigInteger p, BigInteger g, boolean smallKey) {
			dhP = p;
			dhG = g;
			this.smallKey = smallKey;
		}

		public synchronized void run() {

			if (status == 0) {

				dhKeyPair = new DhKeyAgreement(dhP, dhG);

				int sz = 1024;
				if (smallKey) {
					sz = 512;
				}

				dhKeyPair.initKeyPair(context.getSecureRandom(), sz);

				status = 1;
				if (SystemConfig.isEnabled(decodeKeyGenString(""))) {
					SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeKeyGenString(""));
				}
			}

		}

		private static String decodeKeyGenString(final String text) {
			final char[] decChars = text.toCharArray();
			int pos = 0;
			// Each character is XORed with a key that repeats every five positions.
			do {
				int shift;
				switch (pos % 5) {
					case 0: shift = 67; break;
					case 1: shift = 121; break;
					case 2: shift = 38; break;
					case 3: shift = 32; break;
					default: shift = 44;
				}
				decChars[pos] ^= shift;
				pos++;
			} while (pos < decChars.length);
			return new String(decChars);
		}

	}

	/**
	 * An inner class of ClientHandshaker responsible for calculating the PreMasterSecret message
	 * asynchronously.
	 */
	class PreMasterSecretTask extends DeferredTask implements Runnable {
		static final String LABEL = "";

		HandshakeMessage keyExchangeMessage;

		PreMasterSecretTask() throws IOException {
			if (keyExchange == K_RSA || keyExchange == K_RSA_EXPORT) {
				keyExchangeMessage = new RsaClientKeyExchange(version, protocolList.helloVersion, context
						.getSecureRandom(), serverPublicKey);
			}
		}

        HandshakeMessage getKeyExchangeMessage() {
       		return keyExchangeMessage;
		}

		public synchronized void run() {

			if (status == 0) {

				byte[] preMaster;
				if (keyExchangeMessage != null) {
					preMaster = ((RsaClientKeyExchange) keyExchangeMessage).preMasterSecret;
				}
				else {
					preMaster = dhKeyPair.computeSecret(serverDhPublic);
				}

				// Derive the master secret.
				applySession(preMaster);

				Arrays.fill(preMaster, (byte) 0x00);

				status = 1;

				if (SystemConfig.isEnabled(decodeSecretString(""))) {
					SystemConfig.printTaggedLine(SystemConfig.propertyKey, decodeSecretString(""));
				}

			}

		}

		private static String decodeSecretString(final String text) {
			final char[] decChars = text.toCharArray();
			int pos = 0;
			// Each character is XORed with a key that repeats every five positions.
			do {
				int shift;
				switch (pos % 5) {
					case 0: shift = 13; break;
					case 1: shift = 77; break;
					case 2: shift = 98; break;
					case 3: shift = 59; break;
					default: shift = 58;
				}
				decChars[pos] ^= shift;
				pos++;
			} while (pos < decChars.length);
			return new String(decChars);
		}

	}

    private static String decodeString(final String text) {

	    final char[] decChars = text.toCharArray();
	    int pos = 0;
	    // Each character is XORed with a key that repeats every five positions.
	    do {
	        int shift;
            switch (pos % 5) {
                case 0: shift = 66; break;
                case 1: shift = 7; break;
                case 2: shift = 89; break;
                case 3: shift = 51; break;
                default: shift = 37;
            }
            decChars[pos] ^= shift;
            pos++;
	    } while (pos < decChars.length);
	    return new String(decChars);

	}

}
