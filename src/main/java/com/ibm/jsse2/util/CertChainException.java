package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Represents an exception specifically related to certificate chain validation. You should 
 * set a type to express the reason for the exception and passing the certificate that
 * caused the exception, such as for example:
 * 
 * <pre>
 * throw new CertChainException( 
 * 		CertChainException.CERT_EXPIRED,
 * 		currentCertificate);
 * </pre>
 */
public class CertChainException extends CertificateException {

	// Type codes.
	public static final Object NO_TRUST_ANCHOR = getObfuscated("");

	public static final Object ERR_RESERVED_B = getObfuscated("");

	public static final Object EXTENSION_ERROR = getObfuscated("");

	public static final Object CERT_EXPIRED = getObfuscated("");

	public static final Object CERT_NOT_YET_VALID = getObfuscated("");

	public static final Object SIGNATURE_FAILED = getObfuscated("");

	public static final Object ISSUER_MISMATCH = getObfuscated("");

	// internal fields
	private Object type;
	private X509Certificate cert;


	/**
	 * Creates a CertChainException with the specified String.
	 *
	 * @param msg the detail message
	 */
	public CertChainException(String msg) {
		super(msg);
	}


	/**
	 * Creates a CertChainException with the specified String and a cause
	 *
	 * @param msg the detail message
	 * @param cause the original <code>Throwable</code>
	 */
	public CertChainException(String msg, Throwable cause) {
		super(msg);
		initCause(cause);
	}


	/**
	 * Creates an exception specifying the cause for the exception. If
	 * a more detailed message is desired, consider extending this class
	 * or by using the other constructors which accept a prose
	 * exception message and a specification for the certificate
	 * causing the exception.
	 * 
	 * @param cause the cause of the exception
	 */
	public CertChainException(Object cause) {
		this(cause, null);
	}


	/**
	 * Creates an exception specifying the cause for the exception as well
	 * as the certificate that caused the exception to be thrown. If
	 * a more detailed message is desired, consider extending this class
	 * or by using the other constructors which accept a prose
	 * exception message and a specification for the certificate
	 * causing the exception.
	 * 
	 * @param cause the cause of the exception
	 * @param cert the certificate that caused the exception to be thrown,
	 * 		may be <code>null</code>
	 */
	public CertChainException(Object cause, X509Certificate cert) {
		super((String)cause);
		this.type = cause;
		this.cert = cert;
	}


	/**
	 * Creates an exception specifying the cause for the exception as well
	 * as the certificate that caused the exception to be thrown, and the
	 * chained exception.
	 * 
	 * @param cause the cause of the exception
	 * @param cert the certificate that caused the exception to be thrown,
	 * 		may be <code>null</code>
	 * @param someException the original <code>Throwable</code>
	 */
	public CertChainException(Object cause, X509Certificate cert, Throwable someException) {
		this(cause, cert);
		initCause(someException);
	}


	/**
	 * Constructs an exception specifying a type object, a message, and
	 * the certificate that caused the exception to be thrown.
	 * 
	 * @param cause the cause of the exception
	 * @param msg the detail message
	 * @param cert the certificate that caused the exception to be thrown,
	 * 		may be <code>null</code>
	 */
	public CertChainException(String msg, Object cause, X509Certificate cert) {
		super(msg);
		this.type = cause;
		this.cert = cert;
	}


	/**
	 * Constructs an exception specifying a type object, a message,
	 * the chained exception, and the certificate that caused the
	 * exception to be thrown.
	 * 
	 * @param cause the cause of the exception
	 * @param msg the detail message
	 * @param cert the certificate that caused the exception to be thrown,
	 * 		may be <code>null</code>
	 * @param someException the original <code>Throwable</code>
	 */
	public CertChainException(String msg, Object cause, X509Certificate cert, Throwable someException) {
		this(msg, cause, cert);
		initCause(someException);
	}


	/**
	 * Retrieves the type of exception described by this instance.
	 * 
	 * @return The exception type.
	 */
	public Object getType() {
		return (type);
	}


	/**
	 * Retrieves the certificate, if provided, that was being reviewed when
	 * the exception occurred.
	 * 
	 * @return The certificate causing the exception.
	 */
	public X509Certificate getCertificate() {
		return (cert);
	}


	/** Decodes a string by XOR with a repeating five-value key. */
	private static String getObfuscated(String str) {
    char[] chars = str.toCharArray();
    int length = chars.length;
    int i = 0;
    do {
          int xor;

          switch (i % 5) {
          case 0 :
            xor = 39;
          break;
          case 1 :
            xor = 75;
          break;
          case 2 :
            xor = 8;
          break;
          case 3 :
            xor = 12;
          break;
          default :
             xor = 32;
        }
        
        chars[i] = (char)(chars[i] ^ xor);
        i++;
    } while (i < length);
    return new String(chars);
  }
	
}
