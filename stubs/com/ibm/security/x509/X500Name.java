/*
 * Stand-in for outside code that can't be had here: the provider's distinguished
 * name, with only what com.ibm.jsse2.util calls. The parsing is handed on to Bouncy Castle.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class X500Name implements Principal {

    public static final ObjectIdentifier commonName_oid = new ObjectIdentifier(BCStyle.CN.getId());

    private final org.bouncycastle.asn1.x500.X500Name name;

    public X500Name(byte[] encoded) throws IOException {
        try {
            name = org.bouncycastle.asn1.x500.X500Name.getInstance(ASN1Primitive.fromByteArray(encoded));
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** The value of the attribute in the most specific (last) RDN that has it, or null. */
    public DerValue findMostSpecificAttribute(ObjectIdentifier oid) {
        RDN[] rdns = name.getRDNs(oid);
        if (rdns.length == 0) {
            return null;
        }
        for (AttributeTypeAndValue atv : rdns[rdns.length - 1].getTypesAndValues()) {
            if (atv.getType().equals(oid)) {
                try {
                    return new DerValue(atv.getValue().toASN1Primitive().getEncoded(ASN1Encoding.DER));
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public String getName() {
        return name.toString();
    }

    public String toString() {
        return getName();
    }
}
