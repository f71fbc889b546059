/*
 * Stand-in for outside code that can't be had here: the PKCS#11 provider's
 * parameters for generating an RSA key pair on a hardware token, with the
 * called constructor only. No provider here reads it.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec {

    public PKCS11RSAKeyPairParameterSpec(int bits, String name1, String name2, String name3,
            Boolean flag1, Boolean flag2, Boolean flag3, Boolean flag4, Boolean flag5, Object extra) {
    }
}
