/*
 * Runs a non-blocking SSL/TLS engine over caller-supplied byte buffers. wrap takes application
 * bytes, adds the MAC, encrypts them through the writer's record and gathers the result into the
 * destination buffers, or drains handshake output queued in the record layer. unwrap reads one
 * record from the source buffers, decrypts it, checks its MAC and dispatches on content type:
 * alert, change cipher spec, handshake or application data. An integer state field (handshaking,
 * ready, data pending, resuming, the two half-closed states, closed) selects each path. A
 * handshaker is built per handshake and dropped when it reports finished, leaving its session
 * behind. Failures go through failHandshake, which records the first error and rethrows it.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.jsse2.ProtoSSLEngineResult.Status;

/**
 * SSLEngine implementation for socket-channel JSSE support. It keeps
 * the engine state and drives the handshaker and the record layer.
 */
final class HandshakeSSLEngine extends ProtoSSLEngine implements HandshakeHook {
 
    /**
     * The numeric order of these states is relied on: unwrapInto tests state <= STATE_HANDSHAKING
     * and sendAlert tests state >= STATE_CLOSED, so renumbering changes both checks.
     */
    private static final int STATE_HANDSHAKING = 1;
    
    private static final int STATE_READY = 2;
    
    private static final int STATE_RESUMING = 3;
    
    /**
     * Entered from READY as soon as application data moves in either direction: wrap with bytes to
     * send, or unwrapInto receiving an application-data record.
     */
    private static final int STATE_DATA_PENDING = 4;
    
    private static final int STATE_FLUSHING = 5;
    
    private static final int STATE_OUTBOUND_CLOSED = 6;

    private static final int STATE_INBOUND_CLOSED = 7;
    
    private static final int STATE_CLOSED = 8;
    
    /**
     * Caps the plaintext that one wrapInto call takes from all source buffers combined.
     * getApplicationBufferSize also reports it.
     */
    static final int APPLICATION_BUFFER_SIZE = 16384;
    
    /**
     * 2048 bytes larger than the application cap. initialize uses it to size the record layer, and
     * getPacketBufferSize reports it.
     */
    static final int PACKET_BUFFER_SIZE = 18432;
    
    private String peerHost;
    
    private int peerPort;
   
    /**
     * Values for clientAuth. Need and want exclude each other because each setter overwrites the
     * field, and clearing one flag sets AUTH_NONE.
     */
    static final byte AUTH_NONE = 0;
    static final byte AUTH_WANT = 1;
    static final byte AUTH_NEED = 2;    
    
    private int state;
    
    /**
     * Set only after an alert record has been written. The close methods then skip sending their
     * own closing alert.
     */
    private boolean alertSent;
    
    /**
     * Set when a change cipher spec record switches the input keys, and cleared by the next
     * handshake record. While it is set, unwrapInto rejects application data.
     */
    private boolean renegotiating;
    
    /**
     * One-shot guard: setInboundClosed acts only while this is false, and unwrap uses it to decide
     * whether inbound bytes are still read after a close.
     */
    private boolean inboundDone;
    
    /**
     * One-shot guard for setOutboundClosed. wrap in STATE_OUTBOUND_CLOSED still encrypts data only
     * while it is false.
     */
    private boolean outboundDone;
    
    /**
     * Holds the first failure. isReadyForIO rethrows it wrapped, and a second failHandshake call
     * shuts the engine down and rethrows it instead of sending another alert.
     */
    private SSLException pendingError;

    private byte clientAuth;

    private CipherSuiteList enabledCipherSuites;
    
    private boolean sessionCreation = true;
    
    private boolean serverMode;
 
    /**
     * Separate monitor for building and writing records (writeRecord, wrapInto), distinct from the
     * engine's own monitor used by the synchronized methods.
     */
    private Object lock;

    /**
     * Input MAC state and input cipher start as the NULL instances, so records pass through
     * unprotected until updateInputKeys installs the negotiated ones.
     */
    private CipherSpec inputState;
 
    /**
     * Outgoing counterparts, replaced by updateOutputKeys. Both writeRecord and wrapInto apply
     * them, so alerts and data share the same protection.
     */
    private CipherSpec outputState;

    private CipherBox inputKeys;
    
    private CipherBox outputKeys;
    
    private SSLConfig config;

    /**
     * Marks a finished handshake whose last output is still in the record layer. wrap finishes the
     * move to READY only after that output is drained.
     */
    private boolean finishPending;
    
    /**
     * Stays the null session until a handshaker finishes and hands over its session. failHandshake
     * invalidates whichever session is current.
     */
    private SessionImpl session;
    
    /**
     * Set to null once a handshake finishes. Code that reads it afterwards (getDelegatedTask, the
     * settings setters, wrap) checks for null first.
     */
    private HandshakeProtocol handshaker;

    /**
     * Outgoing encrypted bytes gather here: writeRecord flushes into it and wrap drains it into
     * the caller's buffers. unwrapInto also passes it to the inbound record's read.
     */
    private RecordLayer recordLayer;
    
    /**
     * unwrap reads inbound records through reader.record, and wrapInto builds outgoing application
     * data in writer.record.
     */
    private RecordReader reader;
    
    private OutboundBuffer writer;
 
    private ProtocolList enabledProtocols;
    
    /**
     * Write version for alert records and for handshakers created while resuming.
     * setProtocolVersion also pushes it to the writer's record.
     */
    private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;

    HandshakeSSLEngine(SSLConfig config) {        
        // A new engine starts in STATE_HANDSHAKING with null keys and a handshaker already created
        // for the default mode (client, because serverMode is false).
        initialize(config);
    }

    HandshakeSSLEngine(SSLConfig config, String peerHost, int peerPort) {
        // Peer host and port are stored before initialize, so they are already set when
        // createHandler hands this engine to the new handshaker.
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        initialize(config);
    }
    
    public synchronized void setUseClientMode(boolean flag) {
        // The mode can change only in the first handshake and only before the handshaker is
        // activated. Asking for the current mode again leaves the handshaker alone, while a real
        // change replaces it with one of the other kind.
        switch (this.state) {
            case STATE_HANDSHAKING:
                if (!this.handshaker.isActivated()) {
                    if (this.serverMode == flag) {
                        this.serverMode = !flag;
                        this.createHandler();
                    }
                    break;
                }
                throw new IllegalArgumentException(lookupText(""));
            // Any later state is rejected, and the state number is logged first when debug output
            // is on.
            default:
                if (SystemConfig.isEnabled(lookupText(""))) {
                    SystemConfig.println(SystemConfig.out, 
                                   new StringBuffer().append(lookupText(""))
                                                     .append(this.state).toString());
                }
                throw new IllegalArgumentException(lookupText(""));
        }
    }
    
    public boolean isHandshaking() {
        // True only for the first handshake. A renegotiation in STATE_RESUMING reports false here.
        boolean result = false;

        if (this.state == STATE_HANDSHAKING) {
            result = true;
        }
        
        return result;
    }

    private void initialize(SSLConfig config) {
        // createHandler runs last because it reads the config, enabled protocols, cipher suites,
        // session-creation flag and state set above.
        this.config = config;
        this.enabledCipherSuites = CipherSuiteList.getDefaultEnabled();
        this.enabledProtocols = new ProtocolList(this.config.protocols);
        this.session = SessionImpl.nullSession;
        this.state = STATE_HANDSHAKING;
        this.inputKeys = CipherBox.NULL;
        this.inputState = CipherSpec.NULL;
        this.outputKeys = CipherBox.NULL;
        this.outputState = CipherSpec.NULL;
        this.lock = new Object();
        // The record layer must exist before the reader, the writer and the handshaker, which all
        // receive this engine and use its buffers.
        this.recordLayer = new RecordLayer(this.getPacketBufferSize());
        this.reader = new RecordReader(this);
        this.writer = new OutboundBuffer(this);
        this.createHandler();
    }

    private synchronized int getState() {
        return this.state;
    }
    
    // Helper, basic validation to verify the state of the connection in terms of input/output.
    public void verifyOpen() throws IOException {
        // isReadyForIO returns false while any handshake or pending-data state is active, and may
        // itself throw a stored pendingError.
        if ((this.isReadyForIO() == false) || (this.getState() == STATE_CLOSED)) {
            throw new IOException(lookupText(""));
        }
    }

    /**
     * Inbound records are handled in unwrapInto instead, so this hook method does nothing here.
     */
    public void handleMessage(InputRecord inputRecord) throws IOException {
        // No-op.
    }

    // Retrieve the lock object.
    public Object getLock() {
        return this.lock;
    }
    
    // Sets the state for this SSLEngine.
    private synchronized void setState(int state) {
        this.state = state;
    }
     
    // Applies the output MAC and cipher to a non-empty record and flushes it
    // through the record layer.
    public void writeRecord(OutputRecord oRecord) throws IOException {
        // The MAC is appended before the cipher is applied, so the MAC is computed over plaintext
        // and then encrypted with it. Empty records produce no output, and flush moves the bytes
        // into the record layer for wrap to drain.
        synchronized (this.lock) {
            if (oRecord.isEmpty() == false) {
                oRecord.appendMac(this.outputState);
                oRecord.applyCipher(this.outputKeys);
                oRecord.writeTo(this.recordLayer);
                this.recordLayer.flush();
            }
        }
    }
     
    // Helper to check whether we are finished with the handshake yet or not.  If there is
    // already an existing SSLException pending, throw it.
    public boolean isReadyForIO() throws IOException {
        // STATE_DATA_PENDING counts as not ready, like the handshake states. Every other state,
        // including the closed ones, returns true unless a failure is pending.
        boolean result = true;

        int state = this.getState();

        // Are we still handshaking?
        if ((state == STATE_HANDSHAKING) ||
            (state == STATE_RESUMING) ||
            (state == STATE_DATA_PENDING)) {
            result = false;
        }

        // A pending failHandshake()?  Throw it...
        else {

            if (this.pendingError != null) {
                // A new exception is thrown on each call so its stack shows the current caller,
                // while the cause keeps the original failure.
                SSLException sslEx = new SSLException(lookupText("") + this.pendingError);
                sslEx.initCause(this.pendingError);
                throw sslEx;
            }
        }
        
        return result;
    }
 
    // Reads one record from the source buffers and handles it by its content type.
    private ProtoSSLEngineResult unwrapInto(InputRecord inRec,
                                           ByteBuffer[] src, 
                                           ByteBuffer[] dst) throws IOException {
        // Reads and handles one record. Source positions are saved first so every underflow or
        // overflow path can rewind them, and consumed is computed at the end as the total position
        // advance. Status stays null when the engine is closed or the content type is unknown.
        Status status = null;

        int produced = 0;
        int consumed = 0;
        
        InputStream wrapper = null;
        
        int[] positions = null;

        // Total free space across all destination buffers, used to reject a record before it is
        // decrypted.
        int rem = 0;

        for ( int i = 0; i < dst.length; ++i ) {
          rem += dst[i].remaining();
        }
        
        // A single source buffer is read directly, while several are read through one stream that
        // walks them in order.
        if (src.length == 1) {
          wrapper = new com.ibm.compat.ByteBufferInputStream(src[0]);
          positions = new int[] { src[0].position() };
        }
        else {
          wrapper = new com.ibm.compat.ByteBufferArrayInputStream(src);
          positions = new int[src.length];
          for ( int i = 0; i < src.length; ++i ) {
            positions[i] = src[i].position();
          }
        }
               
        // Read more data into the input buffer.
        if (this.getState() != STATE_CLOSED) {
            try {
                inRec.setReady(false);
                inRec.readFrom(wrapper, this.recordLayer);
            } catch (SSLHandshakeException sslM) {
                if (this.recordLayer.isEmpty() == true) {
                    this.failWithCause((byte) 10, sslM);
                } else {
                    this.setInboundClosed(false);
                    throw sslM;
                }
            } catch (SSLException sslE) {
                /* not enough input data, reset the input positions and report
                 * BUFFER_UNDERFLOW
                 */
                Throwable t = sslE.getCause();
                if (t != null && t instanceof BufferUnderflowException) {
                    for ( int i = 0; i < src.length; ++i ) {
                        src[i].position( positions[i] );
                    }
                    return new ProtoSSLEngineResult(Status.BUFFER_UNDERFLOW, 0, 0);
                } else {
                    // Any other SSLException becomes a fatal alert 10, and failWithCause throws.
                    this.failWithCause((byte) 10, sslE);
                }
            } catch (EOFException e) {
                // Because states start at 1, this is true only in STATE_HANDSHAKING. A
                // renegotiation that ends early gets the protocol exception instead.
                boolean handshaking = (this.getState() <= STATE_HANDSHAKING);
                SSLException sslEx;

                if (handshaking) {
                    sslEx = new SSLHandshakeException(lookupText(""));
                } else {
                    sslEx = new SSLProtocolException(lookupText(""));
                }

                throw sslEx;
            }
            
            // Is the record too big for the destination buffers?
            if(inRec.overflows(rem, this.inputState)) {
                for ( int i = 0; i < src.length; ++i ) {
                    src[i].position(positions[i]);
                }
                throw (IOException)( new IOException().initCause( new BufferOverflowException() ) );
            }

            // Decrypt the data using the current input cipher box.
            try {
                // A padding failure becomes a fatal alert 20 that keeps the padding exception as
                // its cause.
                inRec.decryptRecord(this.inputKeys);
            } catch (BadPaddingException bp) {
                this.failHandshake((byte) 20, lookupText(""), bp);
            }

            // Verification of the MAC
            if (inRec.consumeTrailer(this.inputState) == false) {
                
                // A MAC failure on a handshake record (content type 22) is reported with alert 40,
                // and on any other record with alert 20. Both calls throw.
                if (inRec.peekContentType() == 22) {
                    this.failWithMessage((byte) 40, 
                                         lookupText(""));
                } else {
                    this.failWithMessage((byte) 20, 
                                         lookupText(""));
                }
            }

            // Handle the data based on where we are in the connection.
            synchronized (this) {
                
                switch (inRec.peekContentType()) {
                    // Alert
                    case 21: {
                        if (SystemConfig.isEnabled(lookupText(""))) {
                            SystemConfig.println(SystemConfig.out,
                                           lookupText(""));
                        }
                        // handleAlert returns CLOSED for a closing warning or HS_NEED_UNWRAP for
                        // other warnings. Fatal alerts throw.
                        status = this.handleAlert(inRec);
                        break;
                    }

                    // Change cipher spec
                    case 20: {
                        // Verify that there is only 1 byte left
                        if ( ((state == STATE_HANDSHAKING) || (state == STATE_RESUMING)) &&
                             (inRec.available() == 1) && (inRec.read() == 1)) {
                            // Switch to the negotiated input keys.
                            this.updateInputKeys();
                            this.renegotiating = true;
                            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        } else {
                            this.failWithMessage((byte) 10, 
                                                 lookupText("") + this.state);
                        }
                        break;
                    }               
                    
                    // Handshake
                    case 22: {
                        // A handshake record while data is pending starts a new handshake.
                        if (state == STATE_DATA_PENDING || state == STATE_READY) {
                            state = STATE_RESUMING;
                            this.createHandler();
                        }

                        this.renegotiating = false;
                        
                        // Encapsulated handshake messages.
                        try {
                            this.handshaker.processRecord(inRec);
                        } catch (IOException ioE) {
                            throw ioE;                         
                        } 

                        status = this.handshaker.getStatus();

                        // A finished handshake with output still queued is reported as
                        // HS_NEED_WRAP, and finishPending lets wrap complete the move to READY
                        // once that output is drained.
                        if (status == ProtoSSLEngineResult.Status.HS_FINISHED &&
                            this.recordLayer.isEmpty() == false) {
                            finishPending = true;
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP; // Flush pending finished msgs.
                        }

                        // If the handshaker is finished, let the session/handshaker go.
                        if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {

                            this.session = this.handshaker.getSession();

                            this.handshaker = null;
                            this.state = STATE_READY;
                        }
                        break;
                    }

                    // Handle encapsulated application data
                    case 23: {
                        // READY moves to STATE_DATA_PENDING. Data is also accepted while pending,
                        // resuming or half-closed, but not during the first handshake.
                        int appData = 0;

                        if (this.state == STATE_READY) {
                            this.state = STATE_DATA_PENDING;
                        } else if ((this.state != STATE_DATA_PENDING) &&
                                   (this.state != STATE_RESUMING) &&
                                   (this.state != STATE_OUTBOUND_CLOSED) &&
                                   (this.state != STATE_INBOUND_CLOSED)) {
                            throw new SSLProtocolException(lookupText("") + this.state);
                        }

                        // If we are in middle of renegotiating, we can't hand this data out.
                        if (this.renegotiating) {
                            throw new SSLProtocolException(lookupText(""));
                        }

                        // Copy the decrypted data into the destination buffers; the caller
                        // must provide enough space.
                        inRec.setReady(true);
                        
                        appData = inRec.available();
                        
                        // With one destination, the whole record must fit in its remaining space
                        // or the sources are rewound and an overflow is raised. On success the
                        // buffer is left as a window over the new bytes, so the caller reads from
                        // position to limit.
                        if (dst.length == 1) {                                        
                          if (dst[0].remaining() < appData) {
                            for (int i = 0; i < src.length; i++) src[i].position(positions[i]);
                            throw (IOException)( new IOException().initCause( new BufferOverflowException() ) );
                          }
                          else {
                            int offset = dst[0].position();
                            
                            // A heap buffer is filled through its backing array, which does not
                            // move its position. A direct buffer goes through a temporary array
                            // and put, which does move it, and the limit and position calls after
                            // this step make the two cases end alike. Example: position 100 and 30
                            // bytes give limit 130 and position 100.
                            if (!dst[0].isDirect()) {
                              inRec.read(dst[0].array(), offset + dst[0].arrayOffset(), appData);
                              
                            }
                            else {                         
                              byte[] internal = new byte[inRec.available()];
                              inRec.read(internal,0,internal.length);
                              dst[0].put(internal, 0, internal.length);
                            }
                            dst[0].limit(offset+appData);
                            dst[0].position(offset);
                            status = ProtoSSLEngineResult.Status.OK;
                            produced = appData;
                          }
                        }
                        else {                      
                          // With several destinations, only their combined remaining space must
                          // hold the record.
                          int storageAvail = 0;
                          
                          boolean direct = false;
                          
                          for (int i = 0; i < dst.length; i++) {
                            storageAvail += dst[i].remaining();
                          }
                          
                          if (storageAvail < appData) {
                            for (int i = 0; i < src.length; i++) {
                              src[i].position(positions[i]);
                            }
                            throw (IOException)( new IOException().initCause( new BufferOverflowException() ) );
                          } else {
                            
                            // One direct buffer anywhere is enough to send every destination
                            // through the copy path, since direct buffers have no array to write
                            // into.
                            for (int i = 0; i < dst.length; i++) {
                              if (dst[i].isDirect()) {
                                direct = true;
                                break;
                              }  
                            }
                            
                            int[] dstInitialPos = new int[dst.length];
                            
                            for (int i = 0; i < dst.length; i++) {
                              dstInitialPos[i] = dst[i].position();
                            }
                            
                            // Heap path example: remaining 10 and 50 with 25 bytes of data gives
                            // the first buffer a 10-byte window and the second a 15-byte window. A
                            // third buffer would get limit equal to position, an empty window.
                            int avail = appData;
                            
                            /*
                             * Fill the destination buffers in order, each with at most
                             * its remaining space; buffers left over get an empty window.
                             */
                            if (direct == false) {
                              for (int i = 0; i < dst.length; i++) {
                                  dstInitialPos[i] = dst[i].position();
                                  
                                  int extra = dst[i].remaining();
                                  
                                  if (extra > avail) {
                                    extra = avail;
                                  }
                                 
                                  if (avail > 0) {
                                    inRec.read(dst[i].array(), dstInitialPos[i] + dst[i].arrayOffset(), extra);
                                    dst[i].limit(dstInitialPos[i]+extra);
                                    dst[i].position(dstInitialPos[i]);
                                      
                                    avail -= extra;
                                  } else {
                                    dst[i].limit(dst[i].position());
                                  }
                              }
                            }
                            else {
                              /*
                               * resort to the byte[] method -- there's a direct dst in the array
                               */
                              
                              byte[] internal = new byte[inRec.available()];
                              int i = 0;

                              inRec.read(internal,0,internal.length);
                              
                              int offset = 0;
                              
                              for (i = 0; i < dst.length; i++) {
                                int extra = dst[i].remaining();
                                dstInitialPos[i] = dst[i].position();

                                if (internal.length - offset < extra) {
                                  extra = internal.length - offset;
                                }
                                
                                dst[i].put(internal,offset,extra);
                                offset += extra;
                                dst[i].limit(dst[i].position());
                                dst[i].position(dstInitialPos[i]);
                              }
                            }
                            
                            status = ProtoSSLEngineResult.Status.OK;
                            produced = appData;
                          }                                            
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

            }
        }
        
        // Consumed is the number of source bytes the record read actually took, summed over all
        // source buffers.
        for ( int i = 0; i < src.length; ++i ) {
          consumed += src[i].position() - positions[i]; 
        }
        
        return new ProtoSSLEngineResult(status, consumed, produced);
    }
   
    public RecordReader getReader() {
        return this.reader;
    }
    
    // Creates a new handshake handler.
    private void createHandler() {
        
        // The handshaker kind follows serverMode, and the current cipher suites, protocols,
        // client-auth mode and session-creation flag are copied in. Later setting changes reach it
        // only while it is not activated.
        if(this.serverMode == true) {
            this.handshaker = new ServerHandshaker(this, this.config, this.enabledProtocols, this.clientAuth);
        } else {
            this.handshaker = new ClientHandshaker(this, this.config, this.enabledProtocols);
        } 

        this.handshaker.deferred = true;
        this.handshaker.enabledCipherSuites = this.enabledCipherSuites;
        this.handshaker.setEnableSessionCreation(this.sessionCreation);

        // In a renegotiation the new handshaker must write records with the already negotiated
        // version rather than its default.
        if (this.state == STATE_RESUMING) {
            this.handshaker.output.record.setWriteVersion(this.protocolVersion);
        }

        // A fresh handshaker starts with no finish pending, so a stale flag from an earlier
        // handshake cannot end this one early.
        this.finishPending = false;
    }
    
    // Initiate a handshake.
    private synchronized void startHandshakeIfNeeded() throws IOException {
        // In the first handshake the existing handshaker is used, a resumption in progress is left
        // alone, and pending data leads to a fresh handshaker. Every other state refuses with
        // SocketException.
        switch (state) {
            // Start the first handshake.
            case STATE_HANDSHAKING: {
                break;
            }
 
            // A resumption is already under way.
            case STATE_RESUMING: {
                return;
            }
           
            // Data pending: start over with a new handshaker.
            case STATE_DATA_PENDING:
                this.createHandler();
                break;         
            // Not allowed in any other state.
            default:
                throw new SocketException(lookupText(""));
        }

        // A client handshaker is kickstarted whenever it is idle. A server one is kickstarted and
        // flushed only outside the first handshake, so in the first handshake a server waits for
        // the peer.
        if(this.handshaker.isActivated() == false) {
            if(this.handshaker instanceof ClientHandshaker == true) {
                this.handshaker.kickstart();    
            } else if(this.state != STATE_HANDSHAKING) {
                this.handshaker.kickstart();
                // Now finish the handshake.
                this.handshaker.output.flush();
            }
        }
    }
 
    // Send warnings based on the given reason.
    public void sendWarning(byte alert) throws IOException {
        // Level 1 is the warning level, which handleAlert on the receiving side treats as
        // non-fatal.
        this.sendAlert((byte) 1, alert);
    }
  
    // Helper - failWithMessage send the proper alert message to the other side, then
    // throws the proper SSLException.
    public synchronized void failWithMessage(byte alert, String msg) throws SSLException {
        // Both wrappers reach failHandshake, which ends by throwing, so neither returns normally.
        this.failHandshake(alert, msg, null);
    }
    public synchronized void failWithCause(byte alert, Throwable cause) throws SSLException {
        this.failHandshake(alert, null, cause);
    }
    /**
     * On the first failure the session is invalidated, inbound is marked closed, a fatal alert
     * (level 2) is sent and the error is stored. If the alert cannot be written and nothing is
     * queued, the engine shuts down. A later failure skips the alert, shuts the engine down and
     * rethrows the first error.
     */
    public synchronized void failHandshake(byte alert, String msg, Throwable cause) throws SSLException {

        /*
         * Make sure any open session isn't resumed!
         */
        session.invalidate();

        // Tell the other side we had an error.
        if (this.pendingError == null) {
            // setInboundClosed runs before the alert is sent. Its close argument is false, so it
            // sends no closing alert of its own, and it leaves a state below STATE_CLOSED, so
            // sendAlert still writes the fatal alert.
            this.setInboundClosed(false);
            try {
                this.sendAlert((byte) 2, alert);
           } catch (IOException ioE) {
               if (this.recordLayer.isEmpty() == true) {
                   this.shutdown();
               }
           }
           
            // Build the SSLException.
            if (cause instanceof SSLException) {
                // An SSLException cause is kept as it is. Anything else, including a null cause
                // with only a message, is turned into an exception built from the alert code.
                this.pendingError = (SSLException)cause;
            } else {
                this.pendingError = DelegatingSslSocket.createException(alert, cause, msg);
            }
        } else {
            this.shutdown();
        }
        
        throw this.pendingError;
    }
   
    // This method shuts down the entire ProtoSSLEngine.
    void shutdown() {
        // Both directions are closed with close set to false, so no closing alert is sent, and the
        // state ends in STATE_CLOSED whatever the two helpers set on the way.
        if (SystemConfig.isEnabled(lookupText(""))) {
            SystemConfig.println(SystemConfig.out,
                           lookupText(""));
        }

        this.setInboundClosed(false);        
        this.setOutboundClosed(false);
        
        this.state = STATE_CLOSED;
    }
 
    // Helper, sendAlert() sends the proper alert message down the connection based on the given
    // reason.
    private void sendAlert(byte level, byte description) throws IOException {
        // Nothing is sent once the engine is closed. alertSent is set only when the record was
        // written, so a failed send leaves the close methods free to try again.
        if (this.state >= STATE_CLOSED) {
            return;
        }

        OutputRecord outputRecord;
        
        // An alert record (content type 21) holds exactly two bytes, level then description. It
        // goes through writeRecord, so it is protected with the current output keys.
        outputRecord = new OutputRecord((byte) 21);
        outputRecord.setWriteVersion(this.protocolVersion);
        boolean debugMode = SystemConfig.isEnabled(lookupText(""));
        
        // Human-readable descriptions of the alert messages.
        if (debugMode == true) {
            SystemConfig.println(SystemConfig.out, 
                           currentThreadName() +
                           lookupText("") +
                           this.protocolVersion +
                           lookupText(""));

            if(level == 2) {
                SystemConfig.print(SystemConfig.out, lookupText(""));
            } else if(level == 1) {
                SystemConfig.print(SystemConfig.out, lookupText(""));
            } else {
                SystemConfig.print(SystemConfig.out, 
                               lookupText("") +
                               (level & 0xFF) + lookupText(""));
            }

            SystemConfig.println(SystemConfig.out,
                           lookupText("") + DelegatingSslSocket.describeCode(description));

        }

        outputRecord.write(level);
        outputRecord.write(description);

        try {
            this.writeRecord(outputRecord);
        } catch (IOException ioE) {
            if (debugMode == true) {
                SystemConfig.println(SystemConfig.out, 
                               lookupText("") + 
                               ioE);
            }

            // Write failures are rethrown after optional logging. failHandshake decides whether
            // such a failure shuts the engine down.
            throw ioE;
        }
    
        this.alertSent = true;
    }
    
    // Sets up the input keys and state.
    private void updateInputKeys() throws SSLException {
        // Keys may change only during a handshake or resumption. The handshaker supplies both the
        // read cipher and the read MAC, and a missing algorithm is wrapped as an SSLException with
        // the original cause.
        if ((this.state != STATE_HANDSHAKING) &&
            (this.state != STATE_RESUMING)) {
            throw new SSLProtocolException(lookupText(""));
        }

        try {
            this.inputKeys = this.handshaker.newReadCipher();
            this.inputState = this.handshaker.newReadMac();
        } catch (NoSuchAlgorithmException nsaE) {
            SSLException sE = new SSLException(lookupText(""));
            sE.initCause(nsaE);
            throw sE;
        }
    }
    
    // Sets up the output keys and state.
    public void updateOutputKeys() throws SSLException {
        // Verify we're moving from the proper state.
        if ((this.state != STATE_HANDSHAKING) &&
            (this.state != STATE_RESUMING)) {
            throw new SSLProtocolException(lookupText(""));
        }

        try {
            this.outputKeys = this.handshaker.newWriteCipher();
            this.outputState = this.handshaker.newWriteMac();
        } catch (NoSuchAlgorithmException nsaE) {
            SSLException sE = new SSLException(lookupText(""));
            sE.initCause(nsaE);
            throw sE;
        }
    }
 
    // Set the protocol version used for outgoing records.
    public synchronized void setProtocolVersion(ProtocolVersion version) {
        // Alert records and the application-data record use the new version from now on. A
        // handshaker takes it only when createHandler runs during a resumption.
        this.protocolVersion = version;
        this.writer.record.setWriteVersion(version);
    }
    
    public SSLSession getSession() {
        // Returns the null session until a handshake finishes, and the last finished session after
        // that.
        synchronized (this) {
            return this.session;
        }
    }
    
    public synchronized void setNeedClientAuth(boolean need) {
        // Setting need also clears want, since both share clientAuth. An activated handshaker
        // keeps its old mode, and instanceof is false for a null handshaker, so no separate null
        // check is needed.
        this.clientAuth = (need ? AUTH_NEED : AUTH_NONE);
        
        if(this.handshaker instanceof ServerHandshaker == true &&
           this.handshaker.isActivated() == false) {
            ((ServerHandshaker)this.handshaker).setClientAuth(this.clientAuth);
        }        
    }
    
    public synchronized boolean getNeedClientAuth() {
        return (AUTH_NEED == this.clientAuth);    
    }

    public synchronized void setWantClientAuth(boolean want) {
        // Mirrors setNeedClientAuth: setting want clears need, and false clears both.
        this.clientAuth = (want ? AUTH_WANT : AUTH_NONE);
        
        if(this.handshaker instanceof ServerHandshaker == true &&
           this.handshaker.isActivated() == false) {
            ((ServerHandshaker)this.handshaker).setClientAuth(this.clientAuth);
        }        
    }
    
    public synchronized boolean getWantClientAuth() {
        return (AUTH_WANT == this.clientAuth);
    }
  
    public synchronized boolean getUseClientMode() {
        // Client mode is stored inverted, as serverMode, so a new engine reports client mode.
        return (this.serverMode == false);
    }
   
    public String[] getSupportedCipherSuites() {
        // The suite list is reset before all default names are read, so the answer reflects the
        // list's current state.
        CipherSuiteList.reset();
        return CipherSuiteList.getDefaultAll().getNames();
    }

    public synchronized void setEnabledCipherSuites(String[] names) {
        // The new list always applies to handshakers created later, and to the current one only if
        // it has not started.
        this.enabledCipherSuites = new CipherSuiteList(names);
        
        if(this.handshaker != null && this.handshaker.isActivated() == false) {
            this.handshaker.enabledCipherSuites = this.enabledCipherSuites;
        }
    }
    
    public synchronized String[] getEnabledCipherSuites() {
        return this.enabledCipherSuites.getNames();    
    }
    
    // Supported protocols.
    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().getNames();
    }
    
    public synchronized void setEnabledProtocols(String[] protocols) {
        // Follows the same rule as setEnabledCipherSuites: the current handshaker gets the list
        // only before activation.
        this.enabledProtocols = new ProtocolList(protocols);
        
        if(this.handshaker != null && this.handshaker.isActivated() == false) {
            this.handshaker.setEnabledProtocols(this.enabledProtocols);
        }
    }
    
    public synchronized String[] getEnabledProtocols() {
        return this.enabledProtocols.getNames();
    }
 
    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }
    
    public void beginHandshake() {
        // Only marks a renegotiation and builds a handshaker for it. Nothing is sent until wrap
        // finds the handshaker not yet activated and restarts it. In STATE_HANDSHAKING and
        // STATE_RESUMING this call does nothing.
        switch(this.state) {
            case STATE_READY:
            // FALLTHROUGH
            case STATE_DATA_PENDING: {
                this.state = STATE_RESUMING;
                this.createHandler();
                break;
            }
            
            case STATE_OUTBOUND_CLOSED:
            // FALLTHROUGH
            case STATE_INBOUND_CLOSED:
            // FALLTHROUGH
            case STATE_CLOSED: {
                throw new IllegalStateException(lookupText(""));
            }

            default: break;
        }
    }
    
    public ProtoSSLEngineResult wrap(ByteBuffer src,
                                     ByteBuffer dst) throws SSLException, ReadOnlyBufferException {

        // Sending data moves READY to STATE_DATA_PENDING, but data before the first handshake ends
        // is refused. This check runs before the destination checks below.
        if (src != null && src.hasRemaining()) {
           if (this.state == STATE_READY) {
               this.state = STATE_DATA_PENDING;
            } else if (this.state == STATE_HANDSHAKING) {
                throw new SSLProtocolException(lookupText(""));
            }
        }

        if (dst == null) {
           throw new NullPointerException();
        } else if (dst.isReadOnly() == true) {
            throw new ReadOnlyBufferException();
        }

        ProtoSSLEngineResult result = null;
        int produced = 0;
        Status status = null;
        
        switch (this.state) {
            
            case STATE_HANDSHAKING:
            case STATE_RESUMING:
                // Only STATE_RESUMING can arrive here with data, because STATE_HANDSHAKING with
                // data threw above. Application data is then sealed with the current keys while
                // the renegotiation continues.
                if (src != null && src.hasRemaining()) {
                    try {
                        result = this.wrapInto( new ByteBuffer[] { src }, new ByteBuffer[] { dst });
                    } catch (BufferOverflowException e) {
                        if ( SystemConfig.isEnabled( lookupText("") ) ) {
                          SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                          e.printStackTrace();
                        }
                        result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW,0,0);
                    }
                  break;
                } else if (this.handshaker != null && this.handshaker.isActivated()) {
                    // The handshaker is active: flush pending handshake output first,
                    // otherwise run its next step.
                    if (this.recordLayer.isEmpty() == false) {                                                
                        
                        try {
                            produced = this.recordLayer.drainTo(dst);
                        } catch (IOException e) {
                            if ( SystemConfig.isEnabled( lookupText("") ) ) {
                                SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                                e.printStackTrace();
                            }

                            if (e.getCause() instanceof BufferOverflowException) {
                                return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                            }

                            this.handleException(e);
                        }
                        
                        if (this.recordLayer.isEmpty() == false) {
                            status = Status.HS_NEED_WRAP;
                        } else if (finishPending) {
                            status = Status.HS_FINISHED;
                            this.session = this.handshaker.getSession();
                            this.handshaker = null;
                            this.state = STATE_READY;
                        } else {
                            try {

                                status = this.handshaker.getStatus();

                            } catch (IOException e) {
                                if ( SystemConfig.isEnabled( lookupText("") ) ) {
                                    SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                                    e.printStackTrace();
                                }
                                this.handleException(e);
                            }
                            
                            // A handshaker that reports finished here is turned into
                            // HS_NEED_UNWRAP with finishPending set, so the peer's remaining
                            // messages are read before the engine counts as ready.
                            if (status == Status.HS_FINISHED) {
                                finishPending = true;
                                status = Status.HS_NEED_UNWRAP;
                            }
                        } 
                        
                        result = new ProtoSSLEngineResult(status,0,produced);
                        
                        break;
                    }
                    
                    try {
                        // The handshaker runs one step, and its output is drained in the same
                        // call. A finish with output still queued waits behind HS_NEED_WRAP, and a
                        // clean finish adopts the session and goes READY.
                        status = this.handshaker.execute();
                        
                        produced = this.recordLayer.drainTo(dst);
                        
                        if (status == Status.HS_FINISHED &&
                            this.recordLayer.isEmpty() == false) {
                            status = Status.HS_NEED_WRAP; // Flush pending finished msgs.
                            finishPending = true;
                        } else if (status == Status.HS_FINISHED) {
                            this.session = this.handshaker.getSession();
                            this.handshaker = null;
                            this.state = STATE_READY;
                        }
                    } catch (IOException e) {
                        if ( SystemConfig.isEnabled( lookupText("") ) ) {
                            SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                            e.printStackTrace();
                        }

                        // A destination too small for the drained bytes is reported as
                        // BUFFER_OVERFLOW with zero counts rather than treated as a failure.
                        if (e.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                        }

                        this.handleException(e);
                    }
                    
                    result = new ProtoSSLEngineResult(status,0,produced);                    
                    break;
                    
                } else {
                    // No handshaker, or one not yet started, gets a fresh handshaker that is
                    // kickstarted. Whatever it queued is drained, and the caller is told to read
                    // next.
                    try {
                        this.restartHandshake();
                        produced = this.recordLayer.drainTo(dst);
                        result = new ProtoSSLEngineResult(Status.HS_NEED_UNWRAP,0,produced);
                    } catch (IOException e) {
		                if ( SystemConfig.isEnabled( lookupText("") ) ) {
		                    SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
		                    e.printStackTrace();
		                }
                        if (e.getCause() instanceof BufferOverflowException) {
                            result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                            break;
                        }

                        this.handleException(e);
                    }
                    break;
                }
             
            case STATE_DATA_PENDING:
                try {
                    // With nothing to send, the result is OK with zero counts. Otherwise at most
                    // one application-buffer's worth of data is sealed.
                    result = (src == null || !src.hasRemaining()) ? new ProtoSSLEngineResult(Status.OK,0,0) : this.wrapInto( new ByteBuffer[] { src }, new ByteBuffer[] { dst });
                } catch (BufferOverflowException e) {
                    result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW,0,0);
                }
                break;
                
            case STATE_OUTBOUND_CLOSED:
                // Still reachable with outboundDone false when the state was set by
                // setInboundClosed, and then data is still sealed. Otherwise control falls through
                // to drain and close.
                if (!outboundDone && src != null && src.remaining() != 0) {
                    try {
                        result = this.wrapInto( new ByteBuffer[] { src }, new ByteBuffer[] { dst } );
                    } catch (BufferOverflowException e) {
                        if ( SystemConfig.isEnabled( lookupText("") ) ) {
                          SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                          e.printStackTrace();
                        }
                        result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW,0,0);
                    }
                    break;
                }
                // FALLTHROUGH
                
            case STATE_INBOUND_CLOSED:
                // Queued output such as a closing alert is drained first. Bytes still left give
                // HS_NEED_WRAP, and an empty queue shuts the engine down and reports CLOSED. A
                // drain failure also shuts it down and is rethrown as SSLException.
                if ((this.recordLayer.isEmpty()) == false) {
                    try {
                        produced = this.recordLayer.drainTo(dst);
                    } catch (IOException e) {
                        if ( SystemConfig.isEnabled( lookupText("") ) ) {
                          SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                          e.printStackTrace();
                        }
                        this.shutdown();
                        throw (SSLException) new SSLException(e.toString()).initCause(e);
                    }
                    
                    status = null;
                    
                    if ((this.recordLayer.isEmpty()) == false) {
                        status = Status.HS_NEED_WRAP;
                    } else {
                        this.shutdown();
                        status = Status.CLOSED;
                    }
                    
                    result = new ProtoSSLEngineResult(status,0,produced);
                } else {
                    this.shutdown();
                    result = new ProtoSSLEngineResult(Status.CLOSED,0,0);
                }
                break;
                
            case STATE_CLOSED:
                result = new ProtoSSLEngineResult(Status.CLOSED,0,0);
                break;
            default:
                // Reached in READY with nothing to send, since READY with data moved to
                // STATE_DATA_PENDING above.
                result = new ProtoSSLEngineResult(Status.OK,0,0);
                break;
        }
        
        // Logs the consumed and produced counts and the status of every result when debug output
        // is on.
        if ( SystemConfig.isEnabled( lookupText("") ) ) {
            SystemConfig.println( SystemConfig.out,  lookupText("") + 
                                             result.inBytesConsumed() + lookupText("") +
                                             result.outBytesProduced() + lookupText("") +
                                             result.getStatus() );
         }
        
        return result;
    }
    
    public ProtoSSLEngineResult wrap(ByteBuffer[] src,
                                     ByteBuffer[] dst) throws SSLException, ReadOnlyBufferException {
        
        // Empty means no array, a zero-length array, or every element null or exhausted. The loop
        // sets empty on each miss and stops at the first buffer with bytes left.
        boolean empty = false;
        
        ByteBuffer[] internal = src;
        
        if (src == null || src.length == 0) {
          empty = true;
        }
        else {
          
          for (int i = 0; i < src.length; i++) {
              if (src[i] != null && src[i].hasRemaining()) {
                  empty = false;
                  break;
              }
              empty = true;
          }
          if (!empty) {
            int nonNull = 0;
            for (int i = 0; i < src.length; i++) {
              if (src[i] != null) {
                nonNull++;
              }
            }
            // Null elements are dropped while the order is kept. Example: {a, null, b} becomes {a,
            // b}, because idx is decremented on the null so b lands in slot 1.
            if (nonNull < src.length) {
              internal = new ByteBuffer[nonNull];
              
              for (int i = 0, idx = 0; i < src.length; i++, idx++) {
                if (src[i] != null) {
                  internal[idx] = src[i];
                }
                else {
                  idx--;
                }
              }
            }
            
            if (this.state == STATE_READY) {
                this.state = STATE_DATA_PENDING;
             } else if (this.state == STATE_HANDSHAKING) {
                 throw new SSLProtocolException(lookupText(""));
             }   
          }
        }
        
        // Every destination element must be present and writable. A null array, an empty array or
        // a null element throws NullPointerException.
        if (dst == null || dst.length == 0) {
           throw new NullPointerException();
        } else {
            for (int i = 0; i < dst.length; i++) {
                
                if (dst[i] == null) {
                    throw new NullPointerException();
                }

                if (dst[i].isReadOnly() == true) {
                    throw new ReadOnlyBufferException();
                }
            }
        }

        ProtoSSLEngineResult result = null;
        int produced = 0;
        Status status = null;
                
        switch (this.state) {
            
            // Follows the single-buffer wrap step for step, but spreads output across all
            // destinations with drainToAll and seals data from the compacted source array.
            case STATE_HANDSHAKING:
            case STATE_RESUMING:
                if ( !empty ) {
                    try {
                        result = this.wrapInto( internal, dst); 
                    } catch (BufferOverflowException e) {
                        if ( SystemConfig.isEnabled( lookupText("") ) ) {
                          SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                          e.printStackTrace();
                        }
                        result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW,0,0);
                    }
                  break;
                } else if (this.handshaker != null && this.handshaker.isActivated()) {
                    // The handshaker is active: flush pending handshake output first,
                    // otherwise run its next step.
                    if (this.recordLayer.isEmpty() == false) {                                                
                        
                        try {
                            produced = this.recordLayer.drainToAll(dst);
                        } catch (IOException e) {
                            if ( SystemConfig.isEnabled( lookupText("") ) ) {
                              SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                              e.printStackTrace();
                            }
                            if (e.getCause() instanceof BufferOverflowException) {
                                return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                            }

                            this.handleException(e);
                        }
                        
                        if (this.recordLayer.isEmpty() == false) {
                            status = Status.HS_NEED_WRAP;
                        } else if (finishPending) {
                            status = Status.HS_FINISHED;
                            this.session = this.handshaker.getSession();
                            this.handshaker = null;
                            this.state = STATE_READY;
                        } else {
                            try {

                                status = this.handshaker.getStatus();

                            } catch (IOException e) {
                                if ( SystemConfig.isEnabled( lookupText("") ) ) {
                                  SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                                  e.printStackTrace();
                                }
                                this.handleException(e);
                            }
                            
                            if (status == Status.HS_FINISHED) {
                                finishPending = true;
                                status = Status.HS_NEED_UNWRAP;
                            }
                        } 
                        
                        result = new ProtoSSLEngineResult(status,0,produced);
                        
                        break;
                    }
                    
                    try {
                        status = this.handshaker.execute();
                        
                        produced = this.recordLayer.drainToAll(dst);
                        
                        if (status == Status.HS_FINISHED &&
                            this.recordLayer.isEmpty() == false) {
                            status = Status.HS_NEED_WRAP; // Flush pending finished msgs.
                            finishPending = true;
                        } else if (status == Status.HS_FINISHED) {
                            this.session = this.handshaker.getSession();
                            this.handshaker = null;
                            this.state = STATE_READY;
                        }
                    } catch (IOException e) {
		                if ( SystemConfig.isEnabled( lookupText("") ) ) {
                          SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                          e.printStackTrace();
                        }

                        if (e.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                        }

                        this.handleException(e);
                    }
                    
                    result = new ProtoSSLEngineResult(status,0,produced);                    
                    break;
                    
                } else {
                    try {
                        this.restartHandshake();
                        produced = this.recordLayer.drainToAll(dst);
                        result = new ProtoSSLEngineResult(Status.HS_NEED_UNWRAP,0,produced);
                    } catch (IOException e) {
		                if ( SystemConfig.isEnabled( lookupText("") ) ) {
		                    SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
		                    e.printStackTrace();
		                }
                        if (e.getCause() instanceof BufferOverflowException) {
                            result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                            break;
                        }

                        this.handleException(e);
                    }
                    break;
                }
             
            case STATE_DATA_PENDING:
                if ( !empty ) {
                try {
                    result = this.wrapInto(internal,dst);
                } catch (BufferOverflowException e) {
                    if ( SystemConfig.isEnabled( lookupText("") ) ) {
                      SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                      e.printStackTrace();
                    }
                  
                    result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW,0,0);
                }
                } else {
                    result = new ProtoSSLEngineResult(Status.OK,0,0);
                }
                break;
                
            case STATE_OUTBOUND_CLOSED:
                if (!outboundDone && !empty) {
                    try {
                      result = this.wrapInto(internal,dst);
                    } catch (BufferOverflowException e) {
                        if ( SystemConfig.isEnabled( lookupText("") ) ) {
                          SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                          e.printStackTrace();
                        }
                        result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW,0,0);
                    }
                    break;
                }
                // FALLTHROUGH
                
            case STATE_INBOUND_CLOSED:
                // Unlike the single-buffer version, a drain that lacks space returns
                // BUFFER_OVERFLOW here before anything is shut down.
                if ((this.recordLayer.isEmpty()) == false) {
                    try {
                        produced = this.recordLayer.drainToAll(dst);
                    } catch (IOException e) {
                        if ( SystemConfig.isEnabled( lookupText("") ) ) {
                          SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                          e.printStackTrace();
                        }
                        if (e.getCause() instanceof BufferOverflowException) {
                          return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW,0,0);
                        }
                        this.shutdown();
                        throw (SSLException) new SSLException(e.toString()).initCause(e);
                    }
                    
                    status = null;
                    
                    if ((this.recordLayer.isEmpty()) == false) {
                        status = Status.HS_NEED_WRAP;
                    } else {
                        this.shutdown();
                        status = Status.CLOSED;
                    }
                    
                    result = new ProtoSSLEngineResult(status,0,produced);
                } else {
                    this.shutdown();
                    result = new ProtoSSLEngineResult(Status.CLOSED,0,0);
                }
                break;
                
            case STATE_CLOSED:
                result = new ProtoSSLEngineResult(Status.CLOSED,0,0);
                break;
            default:
                result = new ProtoSSLEngineResult(Status.OK,0,0);
                break;
        }
        
        if ( SystemConfig.isEnabled( lookupText("") ) ) {
            SystemConfig.println( SystemConfig.out,  lookupText("") + 
                            result.inBytesConsumed() + lookupText("") +
                            result.outBytesProduced() + lookupText("") +
                            result.getStatus() );
        }

        
        return result;
    }

    public ProtoSSLEngineResult unwrap(ByteBuffer src,
                                       ByteBuffer dst)  throws SSLException, ReadOnlyBufferException {

        ProtoSSLEngineResult result = null;

        // When half-closed and inbound is not done, supplied bytes are still read, for example the
        // peer's closing alert after closeOutbound. Otherwise queued output asks for a wrap, or
        // the engine shuts down and reports CLOSED.
        switch (this.state) {
            case STATE_OUTBOUND_CLOSED:
            case STATE_INBOUND_CLOSED: {
                if (!inboundDone && src != null && src.remaining() != 0) {
                    break;
                }
                if ((this.recordLayer.isEmpty()) == false) {
                    return new ProtoSSLEngineResult(Status.HS_NEED_WRAP,0,0);
                }
                this.shutdown();
                return new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
            }
            
            case STATE_CLOSED:
                return new ProtoSSLEngineResult(Status.CLOSED,0,0);
                
            default:
                break;
        }

        // Without input, only the first handshake can make progress. Queued output asks for a
        // wrap, and otherwise the handshaker's status is returned. Other states report
        // BUFFER_UNDERFLOW.
        if (src == null || src.remaining() == 0) {

            // Check first if we're waiting on the other side.  If so, return with status
            // indicating this side should flush.  Otherwise, this side should read more data
            // before trying again.
            if (this.state != STATE_HANDSHAKING) {
                return new ProtoSSLEngineResult(Status.BUFFER_UNDERFLOW,0,0);
            } else if ((this.recordLayer.isEmpty()) == false) {
                return new ProtoSSLEngineResult(Status.HS_NEED_WRAP,0,0);
            }
            
            // Get the handshaker going since it has data to process.
            try {
                return new ProtoSSLEngineResult(this.handshaker.getStatus(),0,0);
            } catch (IOException e) {
                if ( SystemConfig.isEnabled( lookupText("") ) ) {
                  SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                  e.printStackTrace();
                }
                // handleException never returns normally, so control does not reach the read below
                // with empty input.
                this.handleException(e);
            }
        }

        if(dst != null && dst.isReadOnly() == true) {
            throw new ReadOnlyBufferException();
        }
    
        try {
            if ( SystemConfig.isEnabled( lookupText("") ) ) {
              SystemConfig.println( SystemConfig.out, lookupText("") );
            }
            // A null destination becomes an empty array, so the free space is 0 and any
            // application data in the record raises an overflow.
            result = this.unwrapInto(this.reader.record, new ByteBuffer[] { src }, dst == null ? new ByteBuffer[0] : new ByteBuffer[] { dst });
        } catch (IOException e) {
	        if ( SystemConfig.isEnabled( lookupText("") ) ) {
	            SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
	            e.printStackTrace();
	        }
            // unwrapInto has already rewound the source before an overflow, so BUFFER_OVERFLOW
            // with zero counts leaves the input ready to retry with a larger destination.
            Throwable c = e.getCause();
            if (c != null) {
                if (c instanceof BufferOverflowException) {
                    return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                } else {
                    this.handleException(e);
                }
            } else {
                this.handleException(e);
            }
        }
        
        if ( SystemConfig.isEnabled( lookupText("") ) ) {
            SystemConfig.println( SystemConfig.out,  lookupText("") + 
                            result.inBytesConsumed() + lookupText("") +
                            result.outBytesProduced() + lookupText("") +
                            result.getStatus() );
        }

        
        return result;
    }
    
    public ProtoSSLEngineResult unwrap(ByteBuffer[] src_,
                                       ByteBuffer[] dst) throws SSLException, ReadOnlyBufferException {
        
        ProtoSSLEngineResult result = null;
        
        // Source emptiness and null compaction follow the array form of wrap, and src_ keeps the
        // caller's original array.
        ByteBuffer[] src = src_;
        boolean empty = false;
        
        if (src_ == null || src_.length == 0) {
            empty = true;
        }
        else {
          
          for (int i = 0; i < src.length; i++) {
              if (src[i] != null && src[i].remaining() != 0) {
                  empty = false;
                  break;
              }
              empty = true;
          }
          if (!empty) {
            int nonNull = 0;
            for (int i = 0; i < src.length; i++) {
              if (src[i] != null) {
                nonNull++;
              }
            }
            if (nonNull < src.length) {
              src = new ByteBuffer[nonNull];
              
              for (int i = 0, idx = 0; i < src_.length; i++, idx++) {
                if (src_[i] != null) {
                  src[idx] = src_[i];
                }
                else {
                  idx--;
                }
              }
            }
          }
        }
        
        switch (this.state) {
            case STATE_OUTBOUND_CLOSED:
            case STATE_INBOUND_CLOSED: {
                if (!inboundDone && !empty) {
                    break;
                }
                if ((this.recordLayer.isEmpty()) == false) {
                    return new ProtoSSLEngineResult(Status.HS_NEED_WRAP,0,0);
                }
                this.shutdown();
                return new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
            }
            
            case STATE_CLOSED:
                return new ProtoSSLEngineResult(Status.CLOSED,0,0);
                
            default:
                break;
        }

        if (empty) {
          
            // Check first if we're waiting on the other side.  If so, return with status
            // indicating this side should flush.  Otherwise, this side should read more data
            // before trying again.
            if (this.state != STATE_HANDSHAKING) {
                return new ProtoSSLEngineResult(Status.BUFFER_UNDERFLOW,0,0);
            } else if ((this.recordLayer.isEmpty()) == false) {
                return new ProtoSSLEngineResult(Status.HS_NEED_WRAP,0,0);
            }
            
            // Get the handshaker going since it has data to process.
            try {
                return new ProtoSSLEngineResult(this.handshaker.getStatus(),0,0);
            } catch (IOException e) {
                if ( SystemConfig.isEnabled( lookupText("") ) ) {
                  SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                  e.printStackTrace();
                }
                this.handleException(e);
            }
        }

        // Only read-only destinations are checked here. Null elements are not checked before
        // unwrapInto reads from the array.
        if(dst != null) {
            for(int i = 0; i < dst.length; i++) {
                if(dst[i].isReadOnly() == true) {
                    throw new ReadOnlyBufferException();
                }
            }
        }

        try {
            if ( SystemConfig.isEnabled( lookupText("") ) ) {
                SystemConfig.println( SystemConfig.out, lookupText("") );
            }
            result = this.unwrapInto(this.reader.record, src,dst);
        } catch (IOException e) {

	        if ( SystemConfig.isEnabled( lookupText("") ) ) {
                SystemConfig.print( SystemConfig.out, lookupText("") + e.toString() );
                e.printStackTrace();
            }

            if (e.getCause() instanceof BufferOverflowException) {
              return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
            }
            
            this.handleException(e);
        }
        
        if ( SystemConfig.isEnabled( lookupText("") ) ) {
            SystemConfig.println( SystemConfig.out,  lookupText("") + 
                            result.inBytesConsumed() + lookupText("") +
                            result.outBytesProduced() + lookupText("") +
                            result.getStatus() );
        }

        return result;
    }
    
    public Runnable getDelegatedTask() {
        // Returns null once the handshake finished and the handshaker was released.
        if(this.handshaker != null) {
            return this.handshaker.getDelegatedTask();
        }else {
            return null;
        }
    }
    
    private void restartHandshake() throws IOException {
        // Unlike startHandshakeIfNeeded, this always builds a new handshaker and does not check
        // the state. The kickstart rule is the same: always for a client, and for a server only
        // outside the first handshake.
        this.createHandler();

        if(this.handshaker instanceof ClientHandshaker == true) {
            this.handshaker.kickstart();    
        } else if(this.state != STATE_HANDSHAKING) {
            this.handshaker.kickstart();
            // Now finish the handshake.
            this.handshaker.output.flush();
        }
    }
    
    public String getPeerHost() {
        return this.peerHost;
    }

    public int getPeerPort() {
        return this.peerPort;
    }
    
    public boolean isInboundDone() {
        return inboundDone;
    }

    public boolean isOutboundDone() {
        // Reports true only once the engine is fully closed, and sets outboundDone as a side
        // effect.
        if (state == STATE_CLOSED) {
            return outboundDone = true;
        }
        return false;
    }
    
    public void closeOutbound() {
        // With close set to true, a warning with description 0 is sent unless an alert already
        // went out. handleAlert treats that same pair as closure.
        this.setOutboundClosed(true);
    }
    
    private void setOutboundClosed(boolean close) {
        if(outboundDone == false) {
            // During the first handshake closing either side moves to STATE_INBOUND_CLOSED, and
            // otherwise to STATE_OUTBOUND_CLOSED. setInboundClosed uses the same mapping.
            if (this.state == STATE_HANDSHAKING ) {
               //we're in handshake mode in client or server.
               this.state = STATE_INBOUND_CLOSED;
            } else {
               this.state = STATE_OUTBOUND_CLOSED;
            }
            this.outboundDone = true;
            
            // The non-short-circuit & gives the same result here as &&, and a failed alert write
            // is ignored so closing cannot throw.
            if (close & !this.alertSent) {
                try {
                    this.sendAlert((byte) 1, (byte) 0);
                } catch (IOException e) { /* no problem */  }
            }
        }
    }

    public void closeInbound() {
        this.setInboundClosed(true);
    }
    
    private void setInboundClosed(boolean close) {
        // Sets inboundDone but not outboundDone, so after this the state can be
        // STATE_OUTBOUND_CLOSED while wrap still accepts data.
        if(this.inboundDone == false) {
            if (this.state == STATE_HANDSHAKING ) {
                //we're in handshake mode in client or server.
                this.state = STATE_INBOUND_CLOSED;
            } else {
                this.state = STATE_OUTBOUND_CLOSED;
            }
            this.inboundDone = true;
            
            if (close & !this.alertSent) {
                try {
                    this.sendAlert((byte) 1, (byte) 0);
                } catch (IOException e) { /* no problem */  }
            }
        }
    }

    public synchronized void setEnableSessionCreation(boolean flag) {
        // Same rule as the other setters: the current handshaker gets the flag only before
        // activation, and later handshakers always get it.
        this.sessionCreation = flag;
        if(this.handshaker != null && this.handshaker.isActivated() == false) {
            this.handshaker.setEnableSessionCreation(this.sessionCreation);
        }
    }
    
    public synchronized boolean getEnableSessionCreation() {
        return this.sessionCreation;
    }
    
    public int getPacketBufferSize() {
        return PACKET_BUFFER_SIZE;
    }
    
    public int getApplicationBufferSize() {
        return APPLICATION_BUFFER_SIZE;
    }
    
    private Status handleAlert(InputRecord inRec) throws IOException {            
            
        // Reading past the end of the record gives -1, which the byte cast keeps as -1, so a
        // one-byte alert fails with alert 47.
        byte level = (byte)inRec.read();
        byte description = (byte)inRec.read();
        Status status = null;
        if (description == -1) {   // check for short message
            this.failWithMessage((byte) 47, lookupText(""));
        }

        if (SystemConfig.isEnabled(lookupText(""))) {
            SystemConfig.print(SystemConfig.out, currentThreadName());
            SystemConfig.print(SystemConfig.out,
                           lookupText("") + 
                           this.protocolVersion +
                           lookupText(""));
            if (level == 2) {
                SystemConfig.print(SystemConfig.out, lookupText(""));
            } else if (level == 1) {
                SystemConfig.print(SystemConfig.out, lookupText(""));
            } else {
                SystemConfig.print(SystemConfig.out,
                               lookupText("") +
                               (level & 0xFF) +
                               lookupText(""));
            }

            SystemConfig.println(SystemConfig.out,
                           DelegatingSslSocket.describeCode(description));
        }

        // A warning with description 0 closes the engine, unless it arrives during the first
        // handshake, where it is treated as a failure. Other warnings go to the handshaker if one
        // exists and ask for another unwrap.
        if (level == 1) {
            if (description == 0) {
                if ( this.state == STATE_HANDSHAKING ) {
                    this.failWithMessage((byte) 10,
                                         lookupText(""));
                } else {
                    this.shutdown();
                    status = Status.CLOSED;
                }
            } else {
                if (this.handshaker != null) {
                    this.handshaker.handleWarning(description);
                }
                status = Status.HS_NEED_UNWRAP;
            }

        } else {
            // For a fatal alert, an error built from the peer's description is stored first.
            // failHandshake then finds pendingError set, so it sends no alert back, shuts down and
            // throws that error.
            String message = lookupText("") +
                          DelegatingSslSocket.describeCode(description);

            if (pendingError == null) {
                pendingError = DelegatingSslSocket.createException(description, message);
            }

            this.failWithMessage((byte) 10, message);
        }
        
        return status;
        
    }
    
    /**
     * Does nothing here. Handshake completion is tracked through the handshaker's status and
     * finishPending instead.
     */
    public void setFinished(boolean v) throws IOException {
    }    

    public String getHostName() {
        return getPeerHost();
    }
    public int getPort() {
        return getPeerPort();
    }
    public int getLocalPort() {
        // The engine owns no socket, so there is no local port to report.
        return -1;
    }
    
    public void close() {
        // Shuts down without a closing alert, because shutdown passes false to both close helpers.
        this.shutdown();
    }    

    public String getPeerAddress() {
        try {
            // The peer host name is resolved through InetAddress. It returns null when no host was
            // given or the name cannot be resolved.
            return getHostName() == null ? null : InetAddress.getByName( getHostName() ).getHostAddress();
        }
        catch (UnknownHostException e) {
            return null;
        }
    }
    
    public void handleException(Exception e) throws SSLException {
        
        // Never returns normally. In open states a non-SSL IOException is reported with alert 10
        // and rewrapped with its original message. An SSLException also gets alert 10, and any
        // other exception gets alert 80. In closed states no alert is sent and the exception is
        // only wrapped.
        if (state != STATE_OUTBOUND_CLOSED && state != STATE_INBOUND_CLOSED && state != STATE_CLOSED) {
          
          boolean isSSL = (e instanceof SSLException);
          
          if (!isSSL && e instanceof IOException) {
            try {
              this.failWithCause((byte) 10, e);
            } catch (IOException e1) {
              throw (SSLException) new SSLException(e.toString()).initCause(e1);
            }
          }
          this.failWithCause((isSSL ? (byte) 10 : (byte) 80), e);
        } else {
          throw (SSLException) new SSLException(e.toString()).initCause(e);
        }
      }
    
    private ProtoSSLEngineResult wrapInto(ByteBuffer[] src, 
                                          ByteBuffer[] dst) throws SSLException {
        int produced = 0;
        int consumed = 0;
        
        // Source positions are saved so every failure can rewind the caller's buffers, leaving
        // their data to be sent again.
        int[] positions = new int[src.length];
        
        for (int i = 0; i < src.length; i++) {
            positions[i] = src[i].position();
        }
        
        // Total destination space, checked against the sealed size before the MAC and cipher are
        // applied.
        int rem = 0;
        for ( int i = 0; i < dst.length; ++i ) {
          rem += dst[i].remaining();
        }
        
        try {
          synchronized (this.lock) {
              for (int j = 0; j < src.length; j++) {
                // Takes at most 16384 bytes across all sources. Example: two buffers with 10000
                // bytes each give 10000 and 6384, so 16384 are consumed and 3616 stay in the
                // second buffer.
                int take = Math.min(src[j].remaining(), APPLICATION_BUFFER_SIZE - consumed);
                consumed += take;
                // Heap sources are written from their backing array and their position is advanced
                // by hand. Direct sources are copied out with get, which advances it.
                if (src[j].hasArray()) {
                  this.writer.record.write(src[j].array(),src[j].position() + src[j].arrayOffset(),take);
                  src[j].position(src[j].position() + take);
                }
                else {
                  byte[] internal = new byte[take];
                  
                  src[j].get(internal,0,internal.length);
                  this.writer.record.write(internal);
                }
              }
              // Make sure the packet fits into the destination buffers.
              if (!this.writer.record.fits(rem,this.outputState,this.outputKeys)) {
                this.writer.record.reset(); //rollback
                throw new BufferOverflowException();
              }

              // The MAC goes on before the cipher, as in writeRecord, and gather spreads the
              // sealed bytes across the destinations.
              this.writer.record.appendMac(this.outputState);
              this.writer.record.applyCipher(this.outputKeys);  
              produced = this.writer.record.gather(dst);
          }
      } catch (IOException e) {
          for (int i = 0; i < src.length; i++) {
              src[i].position(positions[i]);
          }
          this.handleException(e);
      } catch (RuntimeException e) {
          for (int i = 0; i < src.length; i++) {
              src[i].position(positions[i]);
          }
          if ( e instanceof BufferOverflowException ) {
            return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
          }
          this.handleException(e);
      }
      
      return new ProtoSSLEngineResult(Status.OK,consumed,produced);
    }

    // XOR-decodes a string literal with a five-character key.
    final static private String lookupText(String txt)
    {
      // Each character is XORed with one of five fixed key characters, chosen by its index modulo
      // 5. Applying the same key twice restores the input, so one routine both encodes and
      // decodes, and it returns a new String.
      char[] charString = txt.toCharArray();
      for ( int i = 0, limit = charString.length; i < limit || i == 0; i++ )
        switch ( i % 5 ) {
          case 0:  charString[i] = (char)(charString[i] ^ '!'); break;
          case 1:  charString[i] = (char)(charString[i] ^ 'z'); break;
          case 2:  charString[i] = (char)(charString[i] ^ '%'); break;
          case 3:  charString[i] = (char)(charString[i] ^ '"'); break;
          case 4:  charString[i] = (char)(charString[i] ^ '"'); break;
        }
        return new String( charString );
    }
}
