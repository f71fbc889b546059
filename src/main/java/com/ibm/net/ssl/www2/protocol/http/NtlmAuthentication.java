/*
 * Authenticates through NTLMAuthSequence objects that depend on a native library. A privileged
 * static block checks OS name, architecture and a version property, honours an opt-out property,
 * loads the library and yields a default domain. Constructors split credentials into domain, user
 * and password and resolve the local short host name. setAuthorization keeps one sequence per
 * ResponseListener and sends its next header; challenges parsed here are always rejected,
 * getAuthorizationHeader throws, and verifyAuthentication does nothing.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

class NtlmAuthentication extends AbstractAuthentication
{
    static char NTLM_TYPE = 'N';
    /**
     * Declared before defaultDomain, so these initialisers run first and the privileged block's
     * later assignments to them stand.
     */
    static boolean ntlmAvailable = false;
    static boolean nativeAllowed = true;

    private String hostName;

    /*
     * Checks the platform, enables the native implementation if allowed and
     * yields the default domain, or null when native NTLM is not used.
     */
    private static String defaultDomain = (String)AccessController.doPrivileged(
	new PrivilegedAction() {

	public Object run() {
	    String osName = System.getProperty(decode(""));
	    String osArch = System.getProperty(decode(""));

	    // Availability needs an OS name prefix match, ignoring case, and one of three
	    // architectures; the version check then compares strings lexicographically.
	    if (osName.toUpperCase().startsWith(decode("")) &&
		(osArch.equals(decode("")) || osArch.equals(decode("")) ||
		    osArch.equals(decode("")))) {
		ntlmAvailable = true;
	    }
	    if (!ntlmAvailable) {
		return null;
	    }

	    if (System.getProperty(decode("")).compareTo(decode("")) < 0) {
		ntlmAvailable = false;
	    }
	    if (!ntlmAvailable) {
		return null;
	    }

	    // Setting this property disables the native path, and the library is then not loaded.
	    if (System.getProperty(decode("")) != null) {
		nativeAllowed = false;
	    }
	    if (!nativeAllowed) {
		return null;
	    }

	    System.loadLibrary(decode(""));

	    String s = System.getProperty(decode(""));

	    // A property value overrides the fixed default domain.
	    return (s != null) ? s : decode("");
	}

	private String decode(String s) {
	    char[] chars = s.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
		int key;
		switch (i % 5) {
		    case 0: key = 42; break;
		    case 1: key = 90; break;
		    case 2: key = 75; break;
		    case 3: key = 37; break;
		    default: key = 20; break;
		}
		chars[i] = (char) (chars[i] ^ key);
	    }
	    return new String(chars);
	}
	}
    );


    PasswordAuthentication credentials;
    String          username;
    String          domain;
    String          password;

    /**
     * Uses the local host name in upper case, or a fixed name when it cannot be resolved, cut at
     * the first dot: "build7.lan.local" becomes "BUILD7".
     */
    private void resolveHostName()
    {
	hostName = (String)AccessController.doPrivileged(
	    new PrivilegedAction() {

	    public Object run() {
		String s;
		try {
		    s = InetAddress.getLocalHost().getHostName().toUpperCase();
		}
		catch (UnknownHostException e) {
		    s = decode("");
		}
		return s;
	    }

	    private String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
		    int key;
		    switch (i % 5) {
			case 0: key = 26; break;
			case 1: key = 48; break;
			case 2: key = 99; break;
			case 3: key = 109; break;
			default: key = 126; break;
		    }
		    chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	    }
	    });

	int dot = hostName.indexOf('.');
	if (dot != -1) {
	    hostName = hostName.substring(0, dot);
	}
    }

    public NtlmAuthentication(boolean isProxy, URL url, PasswordAuthentication credentials)
    {
	super((isProxy ? 'p' : 's'), NTLM_TYPE, url, "");

	setCredentials(credentials);
    }

    private void setCredentials(PasswordAuthentication credentials)
    {
	this.credentials = credentials;

	if (this.credentials != null) {
	    String fullUser = credentials.getUserName();
	    int domainTrenner = fullUser.indexOf('\\');
	    if (domainTrenner == -1) {
		username = fullUser;
		domain = defaultDomain;
	    }
	    else {
		domain = fullUser.substring(0, domainTrenner).toUpperCase();
		username = fullUser.substring(domainTrenner + 1);
	    }

	    password = new String(credentials.getPassword());
	}
	else {
	    username = null;
	    domain = null;
	    password = null;
	}

	resolveHostName();
    }

    public NtlmAuthentication(boolean isProxy, String host, int port, PasswordAuthentication credentials)
    {
	super((isProxy ? 'p' : 's'), NTLM_TYPE, host, port, "");

	setCredentials(credentials);
    }

    boolean isDigest() { return false; }

    static boolean isNtlmAvailable() { return ntlmAvailable; }

    static boolean isNativeAllowed() { return nativeAllowed; }

    String getSchemeName()
    {
	if (scheme == 's') {
	    return decode("");
	}
	return decode("");
    }

    String getAuthorizationHeader(URL url, String method)
    {
	throw new RuntimeException(decode(""));
    }

    boolean parseChallenge(String challengeString)
    {
      return false;
    }

    /**
     * The sequence is stored on the listener so later challenges in the same exchange continue it.
     * A nameValue longer than six chars passes everything from index 5 on; shorter ones pass null,
     * which starts a new header.
     */
    synchronized boolean setAuthorization(ResponseListener l, KeepAliveHeader hdr,
				     String nameValue)
    {
	try {
	    if (!ntlmAvailable) {
		return false;
	    }

	    NTLMAuthSequence auth =
		(NTLMAuthSequence)l.ntlmSequence;
	    if (auth == null) {
		auth = new NTLMAuthSequence(username, password, domain);
		l.ntlmSequence = auth;
	    }
	    String authNameValue = decode("") +
		auth.getAuthHeader((nameValue.length() > 6) ?
				   nameValue.substring(5) : null);
	    l.setHeader(getSchemeName(), authNameValue);
	    return true;
	}
	catch (IOException e) {
	    // If native code has chosen to throw an IOException then that is
	    // some system issue beyond NT or credential related.  Don't let
	    // the native code try.
	    return false;
	}
    }

    public void verifyAuthentication(String fieldValue, String method, URL url) throws IOException
    {
        return;
    }

    private static String decode(String s)
    {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
		case 0: key = 41; break;
		case 1: key = 6; break;
		case 2: key = 16; break;
		case 3: key = 95; break;
		default: key = 32; break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars);
    }
}
