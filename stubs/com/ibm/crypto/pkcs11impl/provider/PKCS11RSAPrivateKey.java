/*
 * Stand-in for outside code that can't be had here: the PKCS#11 provider's RSA
 * private key, which lives on a hardware token. Only the type is needed.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public interface PKCS11RSAPrivateKey extends PrivateKey {
}
