package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

/**
 * This class implements what the JSSE spec describes as a
 * SSLSession.
 */
final class SessionImpl implements SSLSession {

   /*
    * A placeholder session that is never valid; calling
    * <code>invalidate()</code> on it has no effect.
    */
   static final SessionImpl nullSession = new SessionImpl();

   /**
    * This is the default state value used for a new session. 
    */
    private static final byte defaultState = 0;

   /* The session version. */
   private final ProtocolVersion protocol;

   /*
    * The id of this session, also used as its key in the session cache.
    */
   private final SessionId sessionId;

   /*
    * Certificates received from the peer.
    */
   private X509Certificate[] peerCerts;

   /*
    * Session state
    */
   private byte state;

   /*
    * Information pertaining to processing of the negotiated
    * SSL session parameters.
    */
   private final CipherSuite cipherSuiteInfo;
   private byte[] masterSecret;

   /* The creation time of this session */      
    private final long creationTime = System.currentTimeMillis();

    /* 
     * The last time this session was accessed, 0 if never set.
     */
    private long lastAccessedTime = 0;

    /* Host and port remote peer */
    private final String peerHost;
    private final int peerPort;

    /* Associated session cache, may be null */
    private SessionCache sessionContext;
    
    /*
     *  A serial number, shown in toString.
    */
    private int sessionNumber;

    /*
    * Has this session been marked as accepted?
    */
    private boolean accepted;

    /*
    * Did the client authenticate with a certificate?
    */
    private boolean clientAuthenticated;

    /*
    * Has this session been invalidated?
    */
    private boolean invalidated;

    /* The chain of local certificates */
    private X509Certificate [] localCerts;
    
    /* counter used for generating a unique session number */
    private static int sessionCounter;
    
    /* Passed to new SessionIds created from a random source. */
    private static boolean cacheable = true;
    
    /*
    * Access to debug stream
    */
    private static final SystemConfig logger = SystemConfig.forTag(xorString(""));
    
         
    private Hashtable values  = new Hashtable();

   /**
    * Builds the null SessionImpl.
    */
   private SessionImpl() {
      this (ProtocolVersion.DEFAULT, CipherSuiteConstants.DEFAULT_SUITE, new SessionId(false,null), null, -1);
   }

     SessionImpl(ProtocolVersion protocol, CipherSuite cipherSuite, SecureRandom secureRandom, String hostname, int port) {
        this (protocol, cipherSuite, new SessionId(cacheable, secureRandom), hostname, port);
     }

     SessionImpl(ProtocolVersion protocol, CipherSuite cipherSuite, SessionId sessionId, String hostname, int port) {
         
             /* 
              * Setup the values to be derived from the handshaking
              */
             this.protocol = protocol;
             this.sessionId = sessionId;
             peerCerts = null;
             state =  defaultState;
             cipherSuiteInfo = cipherSuite;
             masterSecret = null;
             peerHost = hostname;
             peerPort = port;
             
             // assign and increment the session number
             synchronized (SessionImpl.class) {
                 sessionNumber = ++sessionCounter;
             }

         if (logger != null ? SystemConfig.isEnabled(xorString("")) : false) 
               System.out.println( xorString("") +this);
    }
    
   /**
    *    Setup the master secret for this session.
    */
   void setMasterSecret (byte[] master) {
      if (this.masterSecret == null) {// just to prevent changing any already existing session info.
         this.masterSecret = master;
      }
   }
   
   byte[] getMasterSecret () {
      return masterSecret; 
   }

   /*
    * Record the certificates from the peer associated with this
    * session instance.
    */
   void setPeerCerts (X509Certificate[] peerCerts) {
      if (this.peerCerts == null) {
         this.peerCerts = peerCerts;
      }
   }

   /*
    * Record the local certificates for this session instance.
    */
   void setLocalCerts (X509Certificate[] localCerts) {
      this.localCerts = localCerts;
   }
   
   /**
   * Returns true if the session is resumable. 
   */
   public boolean isValid() {
       if (sessionId != null && sessionId.length() != 0 && 
         !invalidated) {
         return true;
      }

      return false;
   }

   /**
    * Returns the identifier assigned to this session.
    *
    * @return the value of the session identifier. 
    */
    public byte[] getId () {
        return (this.sessionId.getId());
    }

   /**
    * Records whether the client sent a certificate for this session.
    */
   void setClientAuthenticated(boolean value) {
      clientAuthenticated = value;
   }

   /**
    * Returns true if the session has been marked as accepted.
    */
   boolean isAccepted() { 
      return accepted; 
   }

   /**
   * Marks the session as having been accepted. 
   */
   void setAccepted(boolean value) { 
      accepted = value; 
   }
      
   /**
    * Returns the context within which this session has been established.
    * 
    * @return SSLSessionContext
    */
    public SSLSessionContext getSessionContext() {
       SecurityManager sc;
       if( (sc = System.getSecurityManager()) != null ) {
          sc.checkPermission(new SSLPermission(xorString("")));
       }
       return sessionContext;
    }

   /**
    * Returns the unique key for the session.
    */
   SessionId getSessionKey() {
      return sessionId;
   }

   /**
    * Returns the cipher suite context for the SSLSession.
    */
   CipherSuite getCipherSuiteInfo() {
      return cipherSuiteInfo;
   }
   
   /**
    * Returns the name of the cipher suite in use on the connection.
    *
    * @return a String representing the name of the cipher suite negotiated
    *         for this session.
    */
    public String getCipherSuite() {
        return getCipherSuiteInfo().name;
    }

   /**
    * Returns the protocol version of the SSLSession.
    */
   ProtocolVersion getProtocolInfo() {
      return protocol;
   }

   /**
    * Returns the protocol in use on the connection.
    *
    * @return a String representing the protocol negotiated
    *         for this session.
    */
    public String getProtocol() {
        return getProtocolInfo().name;
    }

    /**
    * Returns the state of this session.
    */
    byte getState() {
        return state;
    }   

   /**
    * Returns the hash code of the session id.
    */
   public int sessionIdHash() {
      return sessionId.hashCode();
   }

   /**
    * Returns the hash code of the session id, which equals compares.
    */
   public int hashCode() {
      return sessionIdHash();
   }
   

   /**
    * Compare two session for equivalence.
    */
   public boolean equals (Object obj) {
      if (obj == this) {
         return true;
      }
      
      if (obj instanceof SessionImpl) {
         SessionImpl s = (SessionImpl)obj;
         return (sessionId != null && sessionId.equals(s.getSessionKey())); 
      }
      
      return false;
   }
   /**
    * Returns a copy of the certificates of the peer.
    *
    * @return an ordered array of the peer certificates.
    * @exception SSLPeerUnverifiedException if no peer certificates
    *         were recorded for this session.
    */
   public Certificate[] getPeerCertificates ()
   throws SSLPeerUnverifiedException {
      try {
         if ( peerCerts != null ) {
            return peerCerts.clone();
         } else {
            throw new SSLPeerUnverifiedException(xorString(""));
         }
      
      } 
      catch ( Throwable t ) {
         throw throwUnchecked(t);
      }
   }
   
   /**
    * Return the list of certificates used to establish the local identity.
    * @return null if no local certificates were used.
    */
   public Certificate[] getLocalCertificates() {
      try {
         if ( localCerts == null ) {
            return null;
         } else {
            return localCerts.clone(); 
         }      
	  }
      catch ( Throwable t ) {
         throw throwUnchecked(t);
      }
   }


   /**
    * Returns the certificate chain of the peer, converted to the
    * javax.security.cert representation.
    *
    * @return an ordered array of peer X.509 certificates.
    * @exception SSLPeerUnverifiedException if no peer certificates
    *         were recorded for this session, or one cannot be converted.
    */
   public javax.security.cert.X509Certificate[] getPeerCertificateChain()
   throws SSLPeerUnverifiedException {
      javax.security.cert.X509Certificate[] xc = null;

      if (peerCerts != null) {
         xc = new javax.security.cert.X509Certificate[peerCerts.length];

         for (int cnt = 0; cnt < peerCerts.length; cnt++) {
            try {
               xc[cnt] = javax.security.cert.X509Certificate.getInstance(peerCerts[cnt].getEncoded());
            } catch (CertificateEncodingException e) {
               throw new SSLPeerUnverifiedException(e.getMessage());
            } catch (CertificateException e) {
               throw new SSLPeerUnverifiedException(e.getMessage());
            }
         }                  
      } else {
         throw new SSLPeerUnverifiedException(xorString(""));
      }
      return xc;
   }

   /**
    * Returns a copy of the X.509 certificate chain of the peer.
    *
    * @return an ordered array of peer X.509 certificates.
    * @exception SSLPeerUnverifiedException if no peer certificates
    *         were recorded for this session.
    */
   public X509Certificate[] getPeerX509Certificates()
   throws SSLPeerUnverifiedException {
      try {
         if ( peerCerts != null ) {
            return peerCerts.clone();
         } else {
            throw new SSLPeerUnverifiedException(xorString(""));
         }
      } 
      catch ( Throwable t ) {
         throw throwUnchecked(t);
      }
   }

   
   /**
    * Returns the subject of the peer's end-entity certificate.
    */
   public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
      return getPeerX509Certificates()[0].getSubjectX500Principal();
   }

   /**
    * Returns the subject of the local end-entity certificate, or null if no
    * local certificates were used.
    */
   public Principal getLocalPrincipal() {
      return (localCerts == null) ? null : localCerts[0].getSubjectX500Principal();
   }

   /**
    * Returns the size of the largest record, as the engine's buffers hold it.
    */
   public int getPacketBufferSize() {
      return HandshakeSSLEngine.PACKET_BUFFER_SIZE;
   }

   /**
    * Returns the size of the largest application data in one record.
    */
   public int getApplicationBufferSize() {
      return HandshakeSSLEngine.APPLICATION_BUFFER_SIZE;
   }

   /**
   * Returns the time this session was created.
   */
   public long getCreationTime() {
      return creationTime;
   }

   /**
   * Returns the last time this session was accessed.
   */
   public long getLastAccessedTime() {
      return lastAccessedTime != 0 ? 
         lastAccessedTime : creationTime;
   }

   void setLastAccessedTime (long value) {
      lastAccessedTime = value;
   }

   /**
    * Return the IP address of the peer host.
    *
    * @return The address of the peer host, or null if it cannot be resolved.
    */
   public InetAddress getPeerAddress() {
      try {
         return InetAddress.getByName(peerHost);
      } catch (UnknownHostException e) {
         return null;
      }
   }

   /**
    * Returns the peer's hostname of this session.
    */
   public String getPeerHost() {
      return peerHost;
   }

   /**
    * Returns the peer's port of this session.
    */
   public int getPeerPort() {
      return peerPort;
   }

   /**
    * Sets the SessionContext for this SessionImpl, if none is set yet.
    */
   void setSessionContext (SessionCache sessionContext) {
      if (this.sessionContext == null) {
         this.sessionContext = sessionContext;
      }
   } 

   /**
    * Invalidate the current session.  This should be called when
    * necesscary to make sure the session can't be reused.
    */ 
   public synchronized void invalidate() {
      if (this == nullSession) {
            return;
      }
      
      // mark it as an invalidated session
      invalidated = true;

      if (logger != null ? SystemConfig.isEnabled(xorString("")) : false) 
            System.out.println( xorString("") +this);
      // remove it from cache
      if (sessionContext != null) {
         sessionContext.removeSession(sessionId);
         sessionContext=null;
      }
   }
   
   /**
    * Binds the specified name and value to this SessionImpl.
    *
    * If a binding for the specified name exists, then it will be replaced.
    */
   public void putValue (String key,Object value) {
      if (key == null || value  == null) {
         throw new IllegalArgumentException(xorString(""));
      }

      SessionValueKey idx = new SessionValueKey(key);
      Object oldvalue = values.put(idx, value);
         
      if (oldvalue instanceof SSLSessionBindingListener) {
        SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
        ((SSLSessionBindingListener)oldvalue).valueUnbound(event);        
      }

      if (value instanceof SSLSessionBindingListener) {
        SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
        ((SSLSessionBindingListener)value).valueBound(event);
      }
   }

   /**
    * Returns the attribute with the specified name. 
    * If no attribute with the given name exists, null is returned.
    */
   public Object getValue (String key) {
      if (key == null ) {
         throw new IllegalArgumentException(xorString(""));
      }
      
      SessionValueKey idx = new SessionValueKey(key);
      
      return values.get(idx);
   }


   /**
    * Unbinds the specified name from this SessionImpl.  If a binding for the specified
    * name exists and implements the SSLSessionBindingListener interface,
    * its valueUnbound method is called.
    */
   public void removeValue (String key) {
      if (key == null) {
         throw new IllegalArgumentException(xorString(""));
      }
      SessionValueKey idx = new SessionValueKey(key);
      Object value = values.remove(idx);
         
      if (value instanceof SSLSessionBindingListener) {
        SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
        ((SSLSessionBindingListener)value).valueUnbound(event);
      }
   }
            
   /**
    * Returns an array containing the names of all of the objects bound to this session.
    * If there are no bound objects, this returns an empty array.
    */
   public String[] getValueNames () {
         Vector names = new Vector();
         Object marker = SessionValueKey.marker();
         Enumeration i = values.keys();
         while (i.hasMoreElements()) {
            SessionValueKey key = (SessionValueKey) i.nextElement();
            Object m = key.getMarker();
            if (!marker.equals(m)) {
               // skip keys with another marker
               continue;
            }
            names.addElement(key.getName());
         }

         String[] valueNames = new String[names.size()];
         names.copyInto(valueNames);         
         return valueNames;
    }

    /**
    * String representation of the Session. 
    */
    public java.lang.String toString() {                         
                   return  xorString("") +sessionNumber+xorString("") +getCipherSuite()+"";
    }
   
    public void finalize() {
        String valueNames[] = getValueNames();
        for (int i = 0; i < valueNames.length; i++) 
                removeValue(valueNames[i]);
    }

   private static String xorString(String in) {
      char chars[] = in.toCharArray();
      for (int i = 0, len = chars.length; i < len; i += 1) {
         char c = chars[i];
         switch (i % 5) {
            default: c ^= 35; break;
            case 0: c ^= 75; break;
            case 1: c ^= 108; break;
            case 2: c ^= 79; break;
            case 3: c ^= 9;
         }
         chars[i] = c;
      }
      return new String(chars);
   }

    private static <T extends Throwable> RuntimeException
    throwUnchecked (Throwable throwable) throws T {
        throw (T)throwable;
   }

}
