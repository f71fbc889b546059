package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

final class CombinedSignature   {
   private Signature signature;   
   private MessageDigest md5;      
   private MessageDigest sha1;
   private boolean digestsClean;
   
   /**
    * True when the data is collected in two separate digests that are
    * combined before signing or verifying.
    */
   boolean combined = false;

   /**
    * Construct a CombinedSignature object for the given algorithm, and
    * create the necessary engines.
    */
   CombinedSignature (String keyAlgorithm) 
       throws NoSuchAlgorithmException {
       
      signature = CryptoFactory.getSignatureByName(keyAlgorithm);
      if (keyAlgorithm.equals(xorString(""))) {
         combined = true;
         md5 = CryptoFactory.getMessageDigest();
         sha1 = CryptoFactory.getDefaultMessageDigest();
         digestsClean = true;
      }
   }
   
   /**
    * Construct a CombinedSignature object for the given private key and
    * algorithm, and create the necessary engines.
    */
   CombinedSignature (PrivateKey privKey, String keyAlgorithm)
       throws NoSuchAlgorithmException {
       
      signature = CryptoFactory.getSignature(privKey, keyAlgorithm);
      if (privKey.getAlgorithm().equalsIgnoreCase(xorString(""))) {
         combined = true;
         md5 = CryptoFactory.getMessageDigest();
         sha1 = CryptoFactory.getDefaultMessageDigest();
         digestsClean = true;
      }
   }
   
   /**
    * Set the digests on this signature.
    */
   void setDigests (MessageDigest md5, MessageDigest sha1) {
      this.md5 = md5;
      this.sha1 = sha1;
   }

   /**
    * If the digests are not clean, reset them to their default state.
    */
   private void resetDigests () {
      if (!digestsClean) { 
         md5.reset();
         sha1.reset();
         digestsClean = true;
      }
   }

   /**
    * Initialize the signture with a public key.
    */
   void initVerify(PublicKey key)
   throws InvalidKeyException {
      signature.initVerify(key);
   }

   /**
    * Initialize the signature with a private key 
    */
    void initSign(PrivateKey key) 
   throws InvalidKeyException {
      // Reset the digests only when we initialize a new signature
      if (combined) {
         resetDigests();
      }
      
      signature.initSign(key);
   }

   /**
    * Initialize the signature with a private key and a secure random
    * number generator.
    */
   void initSign(PrivateKey key, SecureRandom random)
   throws InvalidKeyException {
      // Reset the digests only when we initialize a new signature
      if (combined) { 
         resetDigests();
      }
      signature.initSign(key, random);
   }

   /**
    * Update the signature with a single byte.
    */
   void update(byte b) throws SignatureException {
      if (combined) {
         digestsClean = false;
         md5.update(b);
         sha1.update(b);
      } else {
         signature.update(b);
      }
   }

   /**
    * Update the signature with the bytes from the array.
    */
   void update(byte[] byteArray) throws SignatureException {
      update(byteArray, 0, byteArray.length);
   }

   /**
    * Update the signature with bytes from the array, beginning at
    * start; the last argument is the number of bytes.
    */
   void update(byte[] byteArray, int start, int length)
   throws SignatureException {
      if (combined) {
         digestsClean = false;
         md5.update(byteArray, start, length);
         sha1.update(byteArray, start, length);
      } else {
         signature.update(byteArray, start, length);
      }
   }

   /**
    * Return the two digests concatenated into 36 bytes.
    */
   private byte[] combinedDigest() throws DigestException {
      if (combined) {
         byte[] encodedDigest = new byte[36];
         md5.digest(encodedDigest, 0, 16);
         sha1.digest(encodedDigest, 16, 20);
         digestsClean = true;
         return encodedDigest;
      } else {
         /* we are not a combined signature scheme... leave it. */
         return null;
      }
   }

   /**
    * Produce the encoded signature for this object.
    */
   byte[] sign() throws SignatureException {
      if (combined) {
         try {
            byte[] digestBytes = combinedDigest();
            signature.update(digestBytes);
         }catch(GeneralSecurityException gse) {
            SignatureException se = new SignatureException();
            se.initCause( gse );
            throw se;
         }
      }
      return signature.sign();
   }

   /**
    * Verify the encoded signature, feeding in the combined digests first.
    */
   boolean verify(byte[] byteArray)
   throws SignatureException {
      if (combined) {
         try {
            byte[] digestBytes = combinedDigest();
            signature.update(digestBytes);
         }catch(GeneralSecurityException gse) {
            SignatureException se = new SignatureException();
            se.initCause( gse );
            throw se;
         }
      }
      return signature.verify(byteArray, 0, byteArray.length);
   }

   /**
    * See if the encoded signature for this object is actually a
    * valid signature.
    */
   boolean verify(byte[] byteArray, int start, int length)
   throws SignatureException {
      if (combined) {
         return verify(Arrays.copyOfRange(byteArray, start, start + length));
      }
      return signature.verify(byteArray, start, length);
   }

    private static String xorString(String in) {
        char chars[] = in.toCharArray();
        for (int i = 0, len = chars.length; i < len; i += 1) {
            char c = chars[i];
            switch (i % 5) {
                default: c ^= 94; break;
                case 0: c ^= 44; break;
                case 1: c ^= 121; break;
                case 2: c ^= 58; break;
                case 3: c ^= 24;
            }
            chars[i] = c;
        }
        return new String(chars);
    }
}
