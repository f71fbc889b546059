package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * This class implements a SessionContext, as described in the JSSE
 * specification.  It provides an association between session ids
 * and actual Session instances, controlling the cache size and
 * the expiration of sessions.
 */
final class SessionCache implements SSLSessionContext {

   /* Hashtable from SessionID to its corresponding SessionImpl */
   private Hashtable sessionsById = new Hashtable();
   
   /* Hashtable from host:port to its corresponding SessionImpl */
   private Hashtable sessionsByHostPort = new Hashtable();

   /* The cache size in # of session objects - 0 = unlimited */
   private int cacheSize;

   /* The timeout in ms */
   private long timeoutMillis;

   /* Access to debug stream */
   private static final SystemConfig logger = SystemConfig.forTag(xorString(""));    
   
   SessionCache() {   
      cacheSize = getDefaultCacheSize();
     
      // default timeout of 24 hours
      timeoutMillis = 24 * 60 * 60 * 1000;
   }
   
   /**
    * Returns the session with the given id, or null if it is not
    * cached or has expired.
    */
   public SSLSession getSession(byte[] sessionId) {
      SessionId key = new SessionId(sessionId);
      SSLSession s = (SSLSession)sessionsById.get(key);

      // returns null if expired
      return getIfValid(s);
   }

   /**
    * Get an enumeration of the ids of the sessions that have not expired.
    */
   public Enumeration getIds() {
      Vector ids = new Vector(sessionsById.size());
                  
      Enumeration keys = sessionsById.keys();
      while (keys.hasMoreElements()) {
         SessionId sessionId = (SessionId)keys.nextElement();
         SSLSession s = (SSLSession)sessionsById.get(sessionId);
         if (!isExpired(s)) {
            byte[] data = sessionId.getId();
            ids.addElement(data);
         }
      } 

      return ids.elements();
   }

   /**
    * Set the timeout limit for the sessions.
    */
   public void setSessionTimeout(int seconds) throws IllegalArgumentException {
      if (seconds < 0) {
         throw new IllegalArgumentException();
      }
      timeoutMillis = seconds * 1000L;

      if (logger != null ? SystemConfig.isEnabled(xorString("")) : false) {
            System.out.println (xorString("") + seconds +xorString(""));
      }
   }

   /**
    * Get the timeout limit for the sessions.
    */
   public int getSessionTimeout() {
      return (int)(timeoutMillis / 1000);
   }

   /**
    * Set the cache size in sessions.
    */
   public void setSessionCacheSize(int entries) throws IllegalArgumentException {
      if (entries < 0) {
         throw new IllegalArgumentException();
      }

      cacheSize = entries;

      if (logger != null ? SystemConfig.isEnabled(xorString("")) : false) {
            System.out.println (xorString("") +cacheSize);
      }

      // force prune to new size
      if (cacheSize != 0 && sessionsById.size() > cacheSize) {
         trimTo (cacheSize);
      }
   }

   /**
    * Get the cache size in sessions stored in this cache.
    */
   public int getSessionCacheSize() {
      return cacheSize;
   }

   /*
    * Returns the corresponding SessionImpl to the passed in
    * sessionId key.
    * 
    * This method is NOT part of the SessionContext interface.
    * 
    * The Session object is null if not found in the cache.
    */
   SessionImpl getSessionById(byte[] sessionId) {
      return (SessionImpl)getSession(sessionId);
   }

   /*
    * Returns a Session based on the server's hostname and port.
    * 
    * This method is NOT part of the SessionContext interface.
    * 
    * Returns null if there is no session available for the host:port.
    */
   SessionImpl getSessionByHost(String host, int port) { 
      SSLSession s = (SSLSession) sessionsByHostPort.get(hostKey(host, port));

      // need to check timeout too
      s = getIfValid (s);

      return (SessionImpl) s;
   }

   // Returns a key based on the hostname and port, for use by
   // getSessionByHost and putSession.
   private String hostKey (String host, int port) {
      return new StringBuffer().append(host).append("").append(String.valueOf(port)).toString().toLowerCase();
   }

   /*
    * Put this SessionImpl into the cache.
    */
   void putSession(SessionImpl s) {
      // to store in sessionsById, if the cachesize is > 0
      // and the number of sessions stored is >= cachesize,
      // prune the cache to cachesize-1
      if (cacheSize != 0 && sessionsById.size() >= cacheSize) {
         trimTo (cacheSize - 1);
      }

      // put new session into sessionsById and sessionsByHostPort
      sessionsById.put(s.getSessionKey(), s);      
      sessionsByHostPort.put(hostKey(s.getPeerHost(), s.getPeerPort()), s);
      s.setSessionContext(this);
   }
   
   /*
    * Synchronized method to trim the cache to a specific number
    * of entries.  First looks at the session's validity,
    * and then looks at last accessed time.
    */
   private synchronized void trimTo (int allowedSize) {
      int actSize;
      actSize=sessionsById.size();
      
      if (allowedSize < 0) {
         return;
      }      

      while (actSize > allowedSize) {
         SessionImpl nextSession = null;  // session to trim next

         int tail=0;
         if (logger != null ? SystemConfig.isEnabled(xorString("")) : false) {
            System.out.println (xorString("") +this.cacheSize);
         }
         Enumeration sessions = sessionsById.elements();
         while(true) {            
            SessionImpl s=null;
            try {
               s = (SessionImpl) sessions.nextElement();
            } catch(NoSuchElementException e) {
               break;
            }
            
            if(isExpired(s)) {
                nextSession = s;
                tail = actSize; // remove it at once
                break;
            }

            if(nextSession == null) { // first session seen
                nextSession = s;
            }else {
                if(s.getLastAccessedTime() < nextSession.getLastAccessedTime()) {
                    nextSession = s;
                }
            }
            // keep a counter to know the number of elements iterated
            tail++;
         }
         if (nextSession != null && tail > allowedSize) {
            if (logger != null ? SystemConfig.isEnabled(xorString("")) : false) {
               System.out.println (xorString("") +nextSession);
            }
                nextSession.invalidate();
            tail--;
         }
         // continue with the number of sessions counted in this pass
         actSize = tail;
      }
   }

   /*
    * Remove the session with the referenced sessionId from the cache.
    */
   void removeSession(SessionId sessionId) {
        SessionImpl sessionInfo = (SessionImpl)sessionsById.get(sessionId);
        sessionsById.remove(sessionId);
        sessionsByHostPort.remove(hostKey(sessionInfo.getPeerHost(), sessionInfo.getPeerPort()), sessionInfo);
   }

   /*
    * Get the default cache size for the SessionCache.  This
    * reads the cache size from a system property.
    * 
    * The default (if not specified) is 100 and the minimum
    * size is 0.
    */
   private int getDefaultCacheSize() {
      int size = 100;
      
      // not exist or not a number, set to default
      try{
         String val = (String) AccessController.doPrivileged(new PrivilegedAction() {
             public Object run() {
                 return System.getProperty(xorPropertyName(""));
             }

             private String xorPropertyName(String in) {
                 char chars[] = in.toCharArray();
                 for (int i = 0, len = chars.length; i < len; i += 1) {
                     char c = chars[i];
                     switch (i % 5) {
                         default: c ^= 65; break;
                         case 0: c ^= 26; break;
                         case 1: c ^= 79; break;
                         case 2: c ^= 24; break;
                         case 3: c ^= 12;
                     }
                     chars[i] = c;
                 }
                 return new String(chars);
             }
          });

         size = val!=null?Integer.valueOf(val).intValue():100;
      }catch(Exception e){}
      
      if (size <= 0) {
         size = 0;
      }

      return size;
   }

   /**
    * Return a valid session or null.
    * If the session is expired, invalidate and return null.
    */   
   SSLSession getIfValid (SSLSession s) {
      // Check for timeout
      if (isExpired(s)) {
         s.invalidate();
         return null;
      }
      return s;      
   }

   /*
    * Return true  if session timeout is turned ON
    * and the session is expired.
    */
   boolean isExpired(SSLSession s) {
      // Check for timeout
      if (timeoutMillis == 0) {
         return false;
      }

      if (s != null && s.getCreationTime()+timeoutMillis <= System.currentTimeMillis()) {
         return true;
      }

      return false;
   }

    private static String xorString(String in) {
        char chars[] = in.toCharArray();
        for (int i = 0, len = chars.length; i < len; i += 1) {
            char c = chars[i];
            switch (i % 5) {
                default: c ^= 65; break;
                case 0: c ^= 74; break;
                case 1: c ^= 127; break;
                case 2: c ^= 101; break;
                case 3: c ^= 71;
            }
            chars[i] = c;
        }
        return new String(chars);
    }
}
