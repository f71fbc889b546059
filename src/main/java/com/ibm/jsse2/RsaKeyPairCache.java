package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * Cache of RSA key pairs (1024-bit and 512-bit).
 * <p>
 * Maintains two cache entries, 512-bit and 1024-bit.
 * Each cache entry has a key pair that is used at most 200 times
 * and expires after one hour.
 */
final class RsaKeyPairCache {

    private final static int INDEX_512 = 0;  // cache entry for 512-bit keys
    private final static int INDEX_1024 = 1; // cache entry for 1024-bit keys
    
    /**
     * Holder class for a 512-bit or 1024-bit key pair.
     */
    private static class CachedKeyPair {

        private KeyPair keyPair;
        private int useCount;
        private long expiresAt;

        private final static int MAX_USES = 200;
        private final static long LIFETIME_MILLIS = 1000 * 60 * 60;  // 1 hour

        /** 
         * Constructor for CachedKeyPair
         * @param kp KeyPair
         */
        private CachedKeyPair(KeyPair kp) {
            this.keyPair = kp;
            this.expiresAt = System.currentTimeMillis() + LIFETIME_MILLIS;
        }

        /** 
         * Returns true if this key pair is usable. (hasn't been used 200
         * times or expired after one hour)
         * @return boolean true if this key pair is usable
         */
        private boolean isUsable() {
            return (keyPair != null) 
                && (useCount < MAX_USES) 
                && (System.currentTimeMillis() < expiresAt);
        }

        /** 
         * Returns null and drops the key pair if it is not usable.
         * Returns key pair and increments use count if usable.
         * @return KeyPair the keypair.
         */
        private KeyPair take() {
	    if (!isUsable()) {
		keyPair = null;
		return null;
	    }
            useCount++;
            return keyPair;
        }

        /** 
         * Takes the key pair from the specified cache entry.
         *
         * @param cachedKeyPair the cache entry (512 or 1024).
         * @return KeyPair the key pair, or null if it is not usable.
         */
        static KeyPair takeFrom(CachedKeyPair cachedKeyPair) {
            return cachedKeyPair.take();
        }
    }
    
    /** 
     * RsaKeyPairCache
     */
    RsaKeyPairCache() {}

    /** 
     * Get a RSA key pair from the cache.
     * Generates a new key pair for the cache entry if its key pair isn't usable.
     * @param enable_512 true if the 512-bit cache entry is requested.  
     * If false, then return the 1024-bit cache entry.
     * @param rand the required source of randomness
     * @return KeyPair one KeyPair from the cache.
     */
    KeyPair getKeyPair(boolean enable_512, SecureRandom rand) { 

        int bits;
        int index;
        
        if (!enable_512) {
            index = INDEX_1024;
            bits = 1024;
        } else {
            index = INDEX_512;
            bits = 512;
        }

	KeyPair keyPair;
	
        CachedKeyPair cachedKeyPair = cache[index];
	
        synchronized (cachedKeyPair) {
            keyPair = CachedKeyPair.takeFrom(cachedKeyPair);
	    
            if (keyPair == null) {

		/* regenerate the key */
		try {
		    KeyPairGenerator keyPairGen = 
                        CryptoFactory.getKeyPairGenerator(xorText(""));

		    if (keyPairGen.getProvider().getName().equals(xorText(""))) {
                        PKCS11RSAKeyPairParameterSpec rsaKPParamSpec = 
                            new PKCS11RSAKeyPairParameterSpec(
                                bits, 
                                null,
                                null,
                                null,
                                Boolean.FALSE,
                                Boolean.FALSE,
                                Boolean.TRUE,
                                Boolean.TRUE,
                                Boolean.TRUE,
                                null);
			try {
			    keyPairGen.initialize(rsaKPParamSpec, rand);
			    cachedKeyPair = new CachedKeyPair(keyPairGen.genKeyPair());
			} catch (Exception e1) {
			    // retry with explicitly named parameters
			    rsaKPParamSpec = new PKCS11RSAKeyPairParameterSpec(
                                bits, 
                                xorText(""),
				xorText(""),
				xorText(""),
                                Boolean.FALSE,
                                Boolean.TRUE,
                                Boolean.TRUE,
                                Boolean.TRUE,
                                Boolean.TRUE,
                                null);    
			    keyPairGen.initialize(rsaKPParamSpec, rand);
			    cachedKeyPair = new CachedKeyPair(keyPairGen.genKeyPair());
			}
		    } else {
			try {
			    keyPairGen.initialize(bits, rand);
			    cachedKeyPair = new CachedKeyPair(keyPairGen.genKeyPair());
			} catch (Exception e2) {
			    // generation failed: the old entry is kept and yields null
			}
		    }
		    keyPair = CachedKeyPair.takeFrom(cachedKeyPair);
		    cache[index] = cachedKeyPair;
		}
		catch (Exception e) {
		    throw new RuntimeException(xorText("") + e);
		}
	    }
	}
        return keyPair;

    }

    // Decodes an obfuscated string literal
    private static String xorText(String s) {
        char [] c = s.toCharArray();
        char k; 
        for (int i = 0; i < c.length; i++) {
            switch (i % 5) { 
                case 0:
                default:
                    k = (char)0x3d;
                    break;
                case 1:
                    k = (char)0x4d;
                    break;
                case 2:
                    k = (char)0x5f;
                    break;
                case 3:
                    k = (char)0x68;
                    break;
                case 4:
                    k = (char)0x65;
                    break;
            }
            c[i] ^= k;
        }
        return new String(c);
    }

    private final CachedKeyPair[] cache = new CachedKeyPair[] {
            new CachedKeyPair(null),
            new CachedKeyPair(null)
    };
}
