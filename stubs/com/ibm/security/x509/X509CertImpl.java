/*
 * Stand-in for outside code that can't be had here: the provider's own certificate
 * class. No certificate factory of this build makes one, so com.ibm.jsse2.util's
 * branch for it is reached only by a provider that does; the type and the one
 * called member are declared.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {

    /** The parsed extension of that identifier, or null when the certificate has none. */
    public abstract Object getExtension(ObjectIdentifier oid);
}
