/*
 * Builds and checks digest access authentication values for HTTP requests. setAuthorization loads
 * a server challenge's nonce, opaque value, stale flag and algorithm into a DigestSession.
 * computeResponse then takes the next cnonce and count from that session, hashes credentials,
 * method and path through computeDigest and hashHex, and assembles the header text.
 * verifyAuthentication recomputes the reply digest from the same session state, compares it with
 * the server's value and takes any next nonce it offers. The session is shared by these calls, and
 * a new nonce or cnonce discards its cached first-stage hash.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

class DigestAuthentication extends AbstractAuthentication {

  final static char DIGEST_TYPE = 'D';

  /**
   * Normalised by setAuthorization to an initial capital and lowercase rest before it is used as
   * the response prefix.
   */
  private String   authScheme;
  DigestSession    session;
  PasswordAuthentication credentials;

  public DigestAuthentication (boolean isProxy, URL url, String realm,
                               String authScheme, PasswordAuthentication credentials,
                               DigestSession session) {
    // The scheme char is 'p' for a proxy and 's' for a server; getSchemeName branches on it.
    super (isProxy ? 'p' : 's', DIGEST_TYPE, url, realm);
    this.authScheme = authScheme;
    this.credentials = credentials;
    this.session = session;
  }

  public DigestAuthentication (boolean isProxy, String host, int port, String realm,
                               String authScheme, PasswordAuthentication credentials,
                               DigestSession session) {
    super (isProxy ? 'p' : 's', DIGEST_TYPE, host, port, realm);
    this.authScheme = authScheme;
    this.credentials = credentials;
    this.session = session;
  }

  boolean isDigest() { return true; }

  String getSchemeName() {
    if (scheme == 's') {
      return decode("");
    }
    return decode("");
  }

  /**
   * Needs a session that already holds a nonce and an algorithm, as set by setAuthorization; each
   * call advances the session's nonce count.
   */
  String getAuthorizationHeader(URL url, String method) {
    return computeResponse(url.getFile(), method);
  }

  /**
   * Accepts the challenge only when its type value matches and it carries a non-empty nonce; on
   * success only the nonce is stored, which also invalidates the cached first-stage hash.
   */
  boolean parseChallenge(String challengeString) {
    KeepAliveHeader hdr = new KeepAliveHeader(challengeString);
    String type = hdr.getValue(decode(""));
    if (type == null || !type.equals(decode(""))) {
      return false;
    }
    String nonce = hdr.getValue(decode(""));
    if (nonce == null || "".equals(nonce)) {
      return false;
    }
    session.setNonce(nonce);
    return true;
  }

  boolean setAuthorization(ResponseListener l, KeepAliveHeader hdr,
                           String nameValue) {

     // Nonce, opaque value and stale flag are refreshed from every challenge; a challenge without
     // a nonce stores null, so the check below returns false.
     session.setNonce(hdr.getValue(decode("")));
     session.setOpaque(hdr.getValue(decode("")));
     session.parseStale(hdr.getValue(decode("")));

     URL url = l.getURL();
     String file = url.getFile();
     if (DigestSession.nonceOf(session) == null) {
       return false;
     }

     if (authScheme == null || credentials == null || realm == null) {
       return false;
     }

     // For example, "DIGEST" or "digest" both become "Digest"; an empty scheme is left unchanged.
     if (authScheme.length() >= 1) {
       StringBuffer sb = new StringBuffer();
       sb.append(Character.toUpperCase(authScheme.charAt(0)));
       sb.append(authScheme.substring(1).toLowerCase());
       authScheme = sb.toString();
     }

     String algorithm = hdr.getValue(decode(""));
     // An absent or empty algorithm falls back to a fixed default, so computeDigest never sees
     // null here.
     if (algorithm == null || "".equals(algorithm)) {
       algorithm = decode("");
     }
     session.setAlgorithm(algorithm);

     // A stale nonce gets a fresh cnonce, which resets the count to zero and drops the cached
     // first-stage hash.
     if (session.isStale()) {
       session.regenerateCnonce();
     }

     String response = computeResponse(file, l.getRequestMethod());
     if (response == null) {
       return false;
     }
     l.setHeader(getSchemeName(), response);
     return true;
  }

  /**
   * Returns the full header value, or null when the digest algorithm is not available.
   */
  private String computeResponse(String file, String method) {
    char[] credpass = credentials.getPassword();
    boolean isStale = session.isStale();
    String opaque = session.getOpaque();
    // nextCnonce must run before getNonceCount and computeDigest: it may regenerate the cnonce and
    // reset the count, so nc and the cached hash must follow it.
    String cnonce = session.nextCnonce();
    String nonce = session.getNonce();
    String algorithm = session.getAlgorithm();
    String nc = null;

    // Converge the nonce count to a 8 hex digit LOWERCASE string
    int count;
    if ((count = session.getNonceCount()) != -1) {
      nc = Integer.toHexString(count).toLowerCase();
      int digits = nc.length();
      if (digits < 8) {
        // PADDING_ZEROS is indexed by the current digit count; toHexString yields at most eight
        // digits, so the index stays within 0..7. For count 26, nc is "1a", digits is 2, and
        // PADDING_ZEROS[2] is prefixed.
        nc = new StringBuffer().append(PADDING_ZEROS[digits]).append(nc).toString();
      }
    }

    String digest = null;
    try { digest = computeDigest (true, credentials.getUserName(), credpass,
                                  realm, method, file, nonce, cnonce, nc); }
    catch (NoSuchAlgorithmException e) {
      return null;
    }
    // Fields are joined in fixed order; opaque, nc and cnonce, and the stale marker are appended
    // only when present.
    String response = authScheme + decode("")
      + credentials.getUserName() + decode("")
      + realm   + decode("")
      + nonce   + decode("")
      + file    + decode("")
      + digest  + decode("")
      + algorithm;
    if (opaque != null)
      response += decode("") + opaque;
    if (cnonce != null) {
      response += decode("") + nc;
      response += decode("") + cnonce;
    }
    if (isStale)
      response += decode("");
    return response+"";
  }

  /**
   * Throws ProtocolException when the field is null, the algorithm is unavailable, the reply
   * digest is missing or it differs from the expected one.
   */
  public void verifyAuthentication(String fieldValue, String method, URL url) throws IOException {
        String digest = null;
        String uri = url.getFile();
        char[] credpass = credentials.getPassword();
        String username = credentials.getUserName();
        boolean isStale = session.isStale();
        String opaque = session.getOpaque();
        // cnonceOf is used instead of nextCnonce so the count is not advanced and nc matches the
        // one sent with the last request.
        String cnonce = DigestSession.cnonceOf(session);
        String nextNonce = session.getNonce();
        String algorithm = session.getAlgorithm();
        String nc = null;

        if (fieldValue == null) {
            throw new ProtocolException(decode(""));
        }

        // Converge the nonce count to a 8 hex digit LOWERCASE string
        int count;
        if ((count = session.getNonceCount()) != -1) {
            nc = Integer.toHexString(count).toLowerCase();
            int digits = nc.length();
            if (digits < 8) {
                nc = new StringBuffer().append(PADDING_ZEROS[digits]).append(nc).toString();
            }
        }

        try {
            digest = computeDigest (false, username, credpass,
                                    realm, method, uri, nextNonce, cnonce, nc);
        } catch (NoSuchAlgorithmException e) {
            throw new ProtocolException(decode(""));
        }

        KeepAliveHeader hdr = new KeepAliveHeader(fieldValue);
        String serverDigest = hdr.getValue(decode(""));
        if (serverDigest == null) {
            throw new ProtocolException(decode(""));
        }

        if (!serverDigest.equals(digest)) {
            throw new ProtocolException(decode(""));
        }

        // A non-empty next nonce replaces the current one and invalidates the cached first-stage
        // hash.
        nextNonce = hdr.getValue(decode(""));
        if (nextNonce != null && !"".equals(nextNonce))
          session.setNonce(nextNonce);
    }

  /**
   * The session's algorithm must be set first, since equalsIgnoreCase is called on it. The same
   * MessageDigest is reused for every hashHex call, because each digest() resets it.
   */
  private String computeDigest(boolean isRequest, String userName,
                               char[] password, String realm,
                               String connMethod, String requestURI,
                               String nonceString, String cnonce,
                               String nc) throws NoSuchAlgorithmException {
    String HA1;
    String algorithm = session.getAlgorithm();
    boolean cachingAlgorithm = algorithm.equalsIgnoreCase(decode(""));
    // One algorithm name selects the caching mode, which hashes with a different fixed algorithm;
    // any other name is passed straight to MessageDigest.getInstance and may throw
    // NoSuchAlgorithmException.
    MessageDigest md = MessageDigest.getInstance(cachingAlgorithm ? decode("") : algorithm);
    if (cachingAlgorithm) {
      // In caching mode HA1 hashes the user-realm-password hash together with nonce and cnonce,
      // and is kept until setNonce or regenerateCnonce invalidates it.
      if ((HA1 = session.getCachedResponse()) == null) {
        String tmp = hashHex(new StringBuffer().append(userName)
                             .append("").append(realm).append("").toString(),
                             password, md);
        HA1 = hashHex(new StringBuffer().append(tmp).append("").append(nonceString).append("").append(cnonce).toString(),
                      null, md);
        session.setCachedResponse(HA1);
      }
    } else {
      HA1 = hashHex (new StringBuffer().append(userName)
                     .append("").append(realm).append("").toString(),
                     password, md);
    }


    // A request digest covers method and path; the verification digest omits the method.
    String digestURI = isRequest ?
      new StringBuffer().append(connMethod).append("").append(requestURI).toString()
      : new StringBuffer().append("").append(requestURI).toString();
    String HA2 = hashHex (digestURI, null, md);

    String responseAgglo = null;
    // The stale flag, not a separate setting, selects the long form with nc, cnonce and an extra
    // fixed piece.
    if (session.isStale())
      responseAgglo =  new StringBuffer().append(HA1).append("").append(nonceString).append("").append(nc).append("").append(cnonce)
          .append(decode("")).append(HA2).toString();
    else
      responseAgglo = new StringBuffer().append(HA1).append("").append(nonceString).append("").append(HA2).toString();

    return hashHex (responseAgglo, null, md);
  }

  // Returns the digest of the string, and of the password if given, as lowercase hex.
  private String hashHex(String str, char[] pwd, MessageDigest md) {
    // If the named charset is rejected, the platform default charset is used instead.
    try { md.update(str.getBytes(decode(""))); }
    catch (Exception e) { md.update(str.getBytes()); }


    if (pwd != null) {
      // Mix in the password and clear the temporary bytes afterwards.
      byte[] ba = new byte[pwd.length];
      // Each password char is narrowed to its low 8 bits.
      for (int i = 0; i < pwd.length; i++) ba[i] = (byte) pwd[i];
      md.update(ba);
      Arrays.fill(ba, (byte) 0);
    }

    byte[] hash = md.digest();
    StringBuffer hashhex = new StringBuffer(hash.length * 2);

    for (int i = 0; i < hash.length; i++) {
      // For byte 0xAB (-85), the high nibble 0xA gives 'a' and the low nibble 0xB gives 'b', so it
      // becomes "ab".
      char highNibble = HEX_DIGITS[hash[i] >>> 4 & 0xF];
      hashhex.append(highNibble);
      char lowNibble = HEX_DIGITS[hash[i] & 0xF];
      hashhex.append(lowNibble);
    }
    return hashhex.toString();
  }

  /**
   * XORs each char with one of five keys chosen by index modulo 5; applying it twice restores the
   * input.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 101; break;
        case 1: key = 50; break;
        case 2: key = 102; break;
        case 3: key = 92; break;
        default: key = 30; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }


/**
 * Holds per-connection digest state; the mutating methods are synchronized so the count and cnonce
 * change together.
 */
static class DigestSession {

  private boolean stale       = false;
  private String  opaque      = null;
  private String  cnonce;
  private String  nonce       = null;
  private String  algorithm   = null;
  private int     nonceCount;
  private String  cachedResponse   = null;
  private boolean cacheInvalid     = true;

  private static int DEFAULT_MAX_NONCE_COUNT   = 5;

  /**
   * Read once at class load from a system property inside a privileged block, falling back to
   * DEFAULT_MAX_NONCE_COUNT when the property is unset.
   */
  private static int maxNonceCount =
    ((Integer)AccessController.doPrivileged(
      new PrivilegedAction() {
        public Object run() {
          Integer ret = Integer.getInteger(decode(""));
          if (ret == null)
            return new Integer(getDefaultMaxNonceCount());
          return ret;
        }

        private String decode(String s) {
          char[] chars = s.toCharArray();
          for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
              case 0: key = 88; break;
              case 1: key = 22; break;
              case 2: key = 98; break;
              case 3: key = 77; break;
              default: key = 110; break;
            }
            chars[i] = (char) (chars[i] ^ key);
          }
          return new String(chars);
        }
    })).intValue();

  // cnonce is built from 20 random bytes, one letter from 'A' to 'P' per half byte.
  private static final int CNONCE_LENGTH = 40;
  private static Random random = new SecureRandom();


  /**
   * Starts with no nonce, opaque value or algorithm and a fresh random cnonce with count zero.
   */
  DigestSession() {
    stale = false; opaque = null; algorithm = null;
    cachedResponse = null; nonce = null;
    regenerateCnonce();
  }

  boolean isStale() {
    return stale;
  }

  synchronized int getNonceCount() {
    return nonceCount;
  }

  // Return the cnonce after checking the count
  synchronized String nextCnonce() {
    // With a limit of 5, calls return counts 1 to 5 on one cnonce; the sixth call regenerates it
    // and returns count 1 again.
    if (nonceCount >= maxNonceCount)
      regenerateCnonce();
    nonceCount++;
    return cnonce;
  }

  synchronized void regenerateCnonce() {
    byte[] data = new byte[CNONCE_LENGTH/2];
    char[] hexdata = new char[CNONCE_LENGTH];
    random.nextBytes(data);
    for (int i=0; i< CNONCE_LENGTH /2; i++) {
      int lownib, hinib;
      // Adding 128 maps the signed byte to 0..255, then each nibble becomes a letter; byte 0 gives
      // tmp 128, hinib 8 and lownib 0, hence "IA".
      int tmp = data[i] + 128;
      lownib = tmp % 16;
      hinib = tmp / 16;
      hexdata[i*2] = (char) ('A' + hinib);
      hexdata[i*2+1] = (char) ('A' + lownib);
    }
    cnonce = new String(hexdata, 0, CNONCE_LENGTH);
    nonceCount = 0;
    // Invalidate the cached response
    cacheInvalid = true;
  }

  /**
   * Splits on spaces and sets stale when any token matches a fixed word, ignoring case; null or no
   * match leaves stale false.
   */
  synchronized void parseStale(String s) {
    if (s != null) {
      StringTokenizer st = new StringTokenizer(s, " ");
      while (st.hasMoreTokens()) {
        if (st.nextToken().equalsIgnoreCase(decode("")))
          {  stale = true; return;  }
      }
    }
    stale = false;
  }

  synchronized String getOpaque() {
    return opaque;
  }

  synchronized void setOpaque(String opaque) {
    this.opaque = opaque;
  }

  synchronized String getNonce() {
    return nonce;
  }

  // Invalidates the cached response; called when a new nonce is issued for this session.
  synchronized void setNonce(String nonce) {
    this.nonce = nonce;
    cacheInvalid = true;
  }

  /**
   * Returns null after any invalidation until setCachedResponse stores a new value.
   */
  synchronized String getCachedResponse() {
    if (cacheInvalid) { return null; }
    return cachedResponse;
  }

  synchronized void setCachedResponse (String response) {
    cachedResponse = response;
    cacheInvalid = false;
  }

  synchronized String getAlgorithm() { return algorithm; }

  synchronized void setAlgorithm(String a) { algorithm = a; }

  static int getDefaultMaxNonceCount() {
    return DEFAULT_MAX_NONCE_COUNT;
  }

  /**
   * Reads the raw field; nonceOf lets setAuthorization test for a nonce, and cnonceOf returns the
   * cnonce without advancing the count.
   */
  static String nonceOf(DigestSession session) {
    return session.nonce;
  }

  static String cnonceOf(DigestSession session) {
    return session.cnonce;
  }

  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 9; break;
        case 1: key = 105; break;
        case 2: key = 39; break;
        case 3: key = 79; break;
        default: key = 34; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

}

  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
                                             '7', '8', '9', 'a', 'b',
                                             'c', 'd', 'e', 'f' };

  /**
   * Indexed by how many hex digits nc already has; the last entry, for seven digits, is empty.
   */
  private static final String[] PADDING_ZEROS = {
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    ""
  };

}
