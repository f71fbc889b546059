/*
 * Holds one Diffie-Hellman group (prime and generator), makes an ephemeral key pair in that group
 * and derives a shared secret from a peer's public value. The group is fixed at construction,
 * either one of two built-in pairs or values the caller gives. initKeyPair must run before
 * getPublicValue or computeSecret, because it stores the public value, private key, parameter spec
 * and random source those methods read. Provider and parameter failures are rethrown as unchecked
 * RuntimeException.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Diffie-Hellman ephemeral key agreement.
 */
final class DhKeyAgreement {

    /** Default modulus */
    static final BigInteger defaultPrime =
        new BigInteger(xorText(""), 16);

    /** Default generator */
    static final BigInteger defaultGenerator =
        new BigInteger(xorText(""), 16);

    static final BigInteger extraValueA = 
        new BigInteger(xorText(""), 16);

    static final BigInteger extraValueB =
        new BigInteger(xorText(""), 16);
    
    static final BigInteger extraValueC =
        new BigInteger(xorText(""), 16);

    static final BigInteger extraValueD =
        new BigInteger(xorText(""), 16);

    /** Alternate modulus */
    static final BigInteger alternatePrime =
        new BigInteger(xorText(""), 16);

    /** Alternate generator */
    static final BigInteger alternateGenerator = 
        new BigInteger(xorText(""), 16);

    static final BigInteger extraValue =
        new BigInteger(xorText(""), 16);

    //  DH parameter values (prime, generator, and public value)
    private BigInteger prime;
    private BigInteger generator;
    private BigInteger publicValue;
    private PrivateKey privateKey;
    private DHParameterSpec paramSpec;
    private SecureRandom random;

    
    /** 
     * Constructor - with "true" it uses the alternate prime and generator,
     * with "false" the default ones.
     */
    DhKeyAgreement(boolean enable_512) {
        // True selects the alternate prime and generator, false the default pair; both come from
        // the static constants, so every instance built this way with the same flag shares one
        // group.
        if (enable_512) {
            prime = alternatePrime;
            generator = alternateGenerator;
        } else {
            prime = defaultPrime;
            generator = defaultGenerator;
        }
    }

    /**
     * The caller's prime and generator are stored unchecked and later used both to make the key
     * pair and to build the peer's key.
     */
    DhKeyAgreement(BigInteger p, BigInteger g) {
        this.prime = p;
        this.generator = g;
    }

    /** Get the prime */
    BigInteger getPrime() {
        return prime;
    }

    /** Get the generator */
    BigInteger getGenerator() {
        return generator;
    }

    /** Generate an ephemeral DH key pair */
    void initKeyPair(SecureRandom random, int privateValueSize) {

        // Kept so computeSecret can pass the same random source to KeyAgreement.init.
        this.random = random;

        // any size other than 512 follows the prime's bit length
        if (privateValueSize != 512) {
            // For example, a request of 160 with a 1024-bit prime becomes 1024, while a request of
            // 512 stays 512 whatever the prime's size.
            privateValueSize = prime.bitLength();
        }
        // Stored because computeSecret initializes the agreement with this same spec.
        paramSpec = new DHParameterSpec(prime, generator, privateValueSize);

        KeyPairGenerator keyPairGen;
        KeyPair keyPair;
        
        // A failed generator lookup or initialization is rethrown unchecked with the cause's text
        // appended; generateKeyPair itself runs outside this try.
        try {
            keyPairGen = CryptoFactory.getKeyPairGenerator(xorText(""));
            keyPairGen.initialize(paramSpec, random);
        } catch (Exception e) {
            throw new RuntimeException(xorText("") + e);
        }
        
        keyPair = keyPairGen.generateKeyPair();
        // Only Y is kept as the public value to send; the whole private key object is kept for the
        // agreement step.
        publicValue = ((DHPublicKey)keyPair.getPublic()).getY();
        privateKey = (DHPrivateKey)keyPair.getPrivate();
    }

    /* Get our DH public value */
    BigInteger getPublicValue() {
        return publicValue;
    }


    /**
     * The peer's value is paired with this instance's own prime and generator, so the peer must
     * use the same group. A single doPhase marked as the last phase gives two-party agreement, and
     * the raw secret bytes are returned. Each checked exception, and IllegalStateException, is
     * rethrown as RuntimeException.
     */
    byte[] computeSecret(BigInteger peerPublicValue) {
        DHPublicKeySpec ps = new DHPublicKeySpec(peerPublicValue, prime, generator); 
        
        KeyFactory kf;
        DHPublicKey peerPublicKey;
        KeyAgreement ka;
        byte[] sharedSecret;
        
        try {
            // The key factory and the key agreement both come from the provider that
            // ProviderSelector names as the default.
            kf = KeyFactory.getInstance(xorText(""), ProviderSelector.getDefaultProviderName());
            peerPublicKey = (DHPublicKey)kf.generatePublic(ps); 
            ka = KeyAgreement.getInstance(xorText(""), ProviderSelector.getDefaultProviderName());
            ka.init(privateKey, paramSpec, random);
            ka.doPhase(peerPublicKey, true);
            sharedSecret = ka.generateSecret();            
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(xorText("") + e);            
        } catch (NoSuchProviderException e) {
            // The provider name goes into the message, so a missing provider can be seen in the
            // error.
            throw new RuntimeException(xorText("") + ProviderSelector.getDefaultProviderName() + " " + e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(xorText("") + e);
        } catch (InvalidAlgorithmParameterException e) {
            // The parameter spec's text goes into the message along with the cause.
            throw new RuntimeException(xorText("") + paramSpec + " " + e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(xorText("") + e);
        } catch (IllegalStateException e) {
            throw new RuntimeException(xorText("") + e);
        }
        
        return sharedSecret;
    }

    // Decodes an obfuscated string literal
    private static String xorText(String s) {
        // Each character is XORed with a key picked by its position modulo five, so applying the
        // same method twice gives back the input.
        char [] c = s.toCharArray();
        char k; 
        for (int i = 0; i < c.length; i++) {
            switch (i % 5) { 
                case 0:
                default:
                    k = (char)0x16;
                    break;
                case 1:
                    k = (char)0x09;
                    break;
                case 2:
                    k = (char)0x21;
                    break;
                case 3:
                    k = (char)0x47;
                    break;
                case 4:
                    k = (char)0x1b;
                    break;
            }
            c[i] ^= k;
        }
        return new String(c);
    }
}
