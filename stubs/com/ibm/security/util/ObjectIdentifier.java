/*
 * Stand-in for outside code that can't be had here: the provider's ASN.1 object
 * identifier, as com.ibm.jsse2.util uses it (a value type, a lookup key). It is
 * Bouncy Castle's object identifier under the provider's name.
 */
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectIdentifier extends ASN1ObjectIdentifier {

    public ObjectIdentifier(String dotted) {
        super(dotted);
    }
}
