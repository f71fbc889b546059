/*
 * Chooses which security provider supplies ciphers, signatures, message digests, key pair
 * generators and the secure random source. It uses a named provider when the settings and platform
 * call for it, and otherwise the default provider from ProviderSelector. The cipher, key pair
 * generator and SecureRandom lookups first check their caches. These are a provider name per
 * transformation, a Provider object per algorithm, and one shared SecureRandom. On a miss they try
 * the named provider when usePkcs11() is false and that provider is registered, and fall back to
 * the default on failure. Signatures and key-based ciphers pick the provider from the private
 * key's class, and failures surface as NoSuchAlgorithmException or, for digests, RuntimeException.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every member is static, so the caches and the shared SecureRandom are shared by all callers for
 * the life of the class.
 */
final class CryptoFactory {
    /**
     * Each trace print checks that this is non-null and that SystemConfig.isEnabled reports the
     * category on, so with tracing off nothing reaches System.out.
     */
    private final static SystemConfig tracer;
    /**
     * Set by the two create helpers near the end and then returned by getSecureRandom for every
     * later request, whatever algorithm is asked for.
     */
    private static SecureRandom secureRandom = null;
    /**
     * Maps a transformation to the provider name that produced it, read back with a String cast.
     * An entry is added only after getInstance, and for the two trial transformations a test
     * encryption, has succeeded.
     */
    private static Hashtable cipherProviders = new Hashtable();
    /**
     * Maps an algorithm to the Provider object, not its name, that made the generator, so cache
     * hits call getInstance(String, Provider).
     */
    private static Hashtable keyPairGenerators = new Hashtable();
    static final String javaVendor;
    static final String osName;
    /**
     * True only when osName equals one of three decoded constants and javaVendor one of two. It
     * picks between the two provider-choice branches below and controls the RSA key and digest
     * paths.
     */
    static final boolean preferNamedProvider;

    private CryptoFactory() {
    }

    static {
        tracer = SystemConfig.forTag(decodeString(""));
        // Both properties are read before preferNamedProvider is computed, because its expression
        // needs them.
        javaVendor = System.getProperty(decodeString(""));
        osName = System.getProperty(decodeString(""));
        // The vendor comparison runs only if osName matched one of the three OS constants.
        preferNamedProvider = ((osName.equals(decodeString("")) || osName.equals(decodeString("")) || osName.equals(decodeString("")))
                && (javaVendor.equals(decodeString("")) || javaVendor.equals(decodeString("")))) ? true : false;
    }

    final static String reservedH = "";
    final static String reservedI = "";
    final static String reservedJ = "";
    final static String reservedK = "";
    final static String reservedL = "";
    final static String reservedM = "";
    final static String reservedN = "";
    final static String reservedO = "";
    final static String reservedP = "";
    final static String reservedQ = "";
    final static String reservedR = "";
    final static String reservedS = "";

    /**
     * On a cache hit, any failure is printed and turned into NoSuchAlgorithmException with no
     * other provider tried. On a miss, the provider is chosen below, and the helper that succeeds
     * records it in cipherProviders.
     */
    static Cipher getCipherByName(String transformation) throws NoSuchAlgorithmException {
        Cipher c = null;
        if (cipherProviders.containsKey(transformation)) {
            try {
                c = Cipher.getInstance(transformation, (String) cipherProviders.get(transformation));
                if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + transformation + decodeString("") + c.getProvider().getName());
                }
            }
            catch (Exception e) {
                String msg = decodeString("") + transformation + decodeString("");
                // This message is printed even with tracing off, unlike the other failure paths.
                System.out.println(msg);
                throw new NoSuchAlgorithmException(msg);
            }
        }
        else {
            // When usePkcs11() is true the named provider is skipped and only the default provider
            // is tried.
            if (ProviderSelector.usePkcs11()) {
                return getCipherFromDefaultProvider(transformation);
            }
            // Both branches follow one pattern with their own decoded name: if that provider is
            // not registered, use the default at once; otherwise try it, and getCipherFromProvider
            // falls back to the default itself.
            if (preferNamedProvider) {
                if (Security.getProvider(decodeString("")) == null) {
                    return getCipherFromDefaultProvider(transformation);
                }
                return getCipherFromProvider(transformation, decodeString(""));
            }
            else {
                if (Security.getProvider(decodeString("")) == null) {
                    return getCipherFromDefaultProvider(transformation);
                }
                return getCipherFromProvider(transformation, decodeString(""));
            }
        }
        // Reached only on the cache-hit path, since every miss branch returns earlier.
        return c;
    }

    /**
     * Any exception, including an unknown default provider, becomes NoSuchAlgorithmException
     * without the cause attached.
     */
    private static Cipher getCipherFromDefaultProvider(String transformation) throws NoSuchAlgorithmException {
        Cipher c = null;
        try {
            c = Cipher.getInstance(transformation, ProviderSelector.getDefaultProviderName());
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + transformation + decodeString("") + ProviderSelector.getDefaultProviderName());
            }
            // Cached only after getInstance succeeds, so a failing transformation is retried from
            // scratch on the next call.
            cipherProviders.put(transformation, ProviderSelector.getDefaultProviderName());
            return c;
        }
        catch (Exception e) {
            String msg = decodeString("") + transformation + decodeString("");
            throw new NoSuchAlgorithmException(msg);
        }
    }

    /**
     * Callers see NoSuchAlgorithmException only when the default provider fails too, because any
     * failure here falls back to it.
     */
    private static Cipher getCipherFromProvider(String transformation, String provider) throws NoSuchAlgorithmException {
        Cipher c = null;
        try {
            c = Cipher.getInstance(transformation, provider);
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + transformation + decodeString("") + provider);
            }
            // For two transformations the cipher must survive a test encryption before it is
            // accepted. A provider that returns an instance but cannot run it is replaced by the
            // default.
            if (transformation.equals(decodeString("")) || transformation.equals(decodeString(""))) {
                try {
                    // The IV and key are fixed test data. The instance is returned still set up
                    // with this test key, so it has to be initialized again before real use.
                    byte[] ivSpec = { 0, 1, 2, 3, 4, 5, 6, 7 };
                    // This may create and store the shared SecureRandom as a side effect of the
                    // trial.
                    SecureRandom secureRandom = getSecureRandom(decodeString(""));
                    SecretKeySpec keySpec;
                    if (transformation.equals(decodeString(""))) {
                        byte[] keyBits = { 0, 1, 2, 3, 4, 5, 6, 7 };
                        keySpec = new SecretKeySpec(keyBits, decodeString(""));
                    }
                    else {
                        // The second trial transformation gets a 24-byte key, three copies of the
                        // 8-byte pattern.
                        byte[] keyBits = { 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7 };
                        keySpec = new SecretKeySpec(keyBits, decodeString(""));
                    }
                    c.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivSpec), secureRandom);
                    // doFinal with no input makes the provider run a whole operation, not just
                    // accept the parameters.
                    c.doFinal();
                }
                catch (Exception e) {
                    if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                        System.out.println(decodeString("") + transformation + decodeString("") + provider);
                    }
                    // This fallback is inside the outer try. If the default also fails here, the
                    // outer catch calls getCipherFromDefaultProvider once more before the
                    // exception reaches the caller.
                    return getCipherFromDefaultProvider(transformation);
                }
            }
            // The named provider is cached only after getInstance and any trial have passed.
            cipherProviders.put(transformation, provider);
            return c;
        }
        catch (Exception ex) {
            return getCipherFromDefaultProvider(transformation);
        }
    }

    /**
     * Picks the provider from the private key's runtime class instead of the cache, and caches
     * nothing. Keys whose algorithm matches the first constant take the RSA checks; all others
     * take the DSA checks.
     */
    static Cipher getCipher(String cipher, PrivateKey key) throws NoSuchAlgorithmException {
        String keyAlg = key.getAlgorithm();
        String provider = "";
        try {
            if (keyAlg.equalsIgnoreCase(decodeString(""))) {
                // PKCS11RSAPrivateKey keys are tied to a named provider. If usePkcs11() is true,
                // this path throws instead.
                if (key instanceof PKCS11RSAPrivateKey) {
                    provider = decodeString("");
                    if (ProviderSelector.usePkcs11()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                }
                else {
                    // Any other key must implement RSAPrivateKey. A key reporting this algorithm
                    // but of some other class is rejected, with its toString in the message.
                    if (!(key instanceof RSAPrivateKey)) {
                        throw new NoSuchAlgorithmException(decodeString("") + key);
                    }
                    if (preferNamedProvider) {
                        // This is an exact class-name match, so subclasses fall to the default
                        // provider.
                        if (key.getClass().getName().equals(decodeString(""))) {
                            provider = decodeString("");
                            if (ProviderSelector.usePkcs11()) {
                                throw new NoSuchAlgorithmException(decodeString(""));
                            }
                        }
                        else {
                            provider = ProviderSelector.getDefaultProviderName();
                        }
                    }
                    else {
                        provider = ProviderSelector.getDefaultProviderName();
                    }
                }
            }
            else {
                // The DSA side gives PKCS11DSAPrivateKey the named provider and DSAPrivateKey the
                // default. Any other key must match one exact class name.
                if (key instanceof PKCS11DSAPrivateKey) {
                    provider = decodeString("");
                    if (ProviderSelector.usePkcs11()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                }
                else if (key instanceof DSAPrivateKey) {
                    provider = ProviderSelector.getDefaultProviderName();
                }
                else {
                    if (!key.getClass().getName().equals(decodeString(""))) {
                        throw new NoSuchAlgorithmException(decodeString("") + key);
                    }
                    provider = decodeString("");
                    if (ProviderSelector.usePkcs11()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                }
            }
            // Every branch that reaches this line has assigned provider or thrown.
            Cipher c = Cipher.getInstance(cipher, provider);
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + keyAlg + decodeString("") + provider);
            }
            return c;
        }
        catch (Exception ex) {
            // Every failure, the deliberate throws above included, collapses into one
            // NoSuchAlgorithmException naming the cipher. The original message is printed only
            // when tracing is on, and the cause is not chained.
            final String msg = decodeString("") + cipher + decodeString("");
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                if (ex.getMessage() != null) {
                    System.out.println(ex.getMessage());
                }
                System.out.println(msg);
            }
            throw new NoSuchAlgorithmException(msg);
        }
    }

    /**
     * Unlike getSignature below, this always uses the default provider and caches nothing.
     */
    static Signature getSignatureByName(String algorithm) throws NoSuchAlgorithmException {
        Signature s = null;
        try {
            s = Signature.getInstance(algorithm, ProviderSelector.getDefaultProviderName());
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + ProviderSelector.getDefaultProviderName());
            }
            return s;
        }
        catch (Exception e) {
            final String msg = decodeString("") + algorithm + decodeString("") + ProviderSelector.getDefaultProviderName();
            throw new NoSuchAlgorithmException(msg);
        }
    }

    /**
     * Uses the same key-class provider choice as getCipher, applied to Signature. The failure
     * message includes provider, which keeps its initial value when the key was rejected before
     * any branch assigned it.
     */
    static Signature getSignature(PrivateKey key, String algorithm) throws NoSuchAlgorithmException {
        String keyAlg = key.getAlgorithm();
        String provider = "";
        try {
            if (keyAlg.equalsIgnoreCase(decodeString(""))) {
                if (key instanceof PKCS11RSAPrivateKey) {
                    provider = decodeString("");
                    if (ProviderSelector.usePkcs11()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                }
                else {
                    if (!(key instanceof RSAPrivateKey)) {
                        throw new NoSuchAlgorithmException(decodeString("") + key);
                    }
                    if (preferNamedProvider) {
                        if (key.getClass().getName().equals(decodeString(""))) {
                            provider = decodeString("");
                            if (ProviderSelector.usePkcs11()) {
                                throw new NoSuchAlgorithmException(decodeString(""));
                            }
                        }
                        else {
                            provider = ProviderSelector.getDefaultProviderName();
                        }
                    }
                    else {
                        provider = ProviderSelector.getDefaultProviderName();
                    }
                }
            }
            else {
                if (key instanceof PKCS11DSAPrivateKey) {
                    provider = decodeString("");
                    if (ProviderSelector.usePkcs11()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                }
                else if (key instanceof DSAPrivateKey) {
                    provider = ProviderSelector.getDefaultProviderName();
                }
                else {
                    if (!key.getClass().getName().equals(decodeString(""))) {
                        throw new NoSuchAlgorithmException(decodeString("") + key);
                    }
                    provider = decodeString("");
                    if (ProviderSelector.usePkcs11()) {
                        throw new NoSuchAlgorithmException(decodeString(""));
                    }
                }
            }
            final Signature s = Signature.getInstance(algorithm, provider);
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + provider);
            }
            return s;
        }
        catch (Exception ex) {
            final String msg = decodeString("") + algorithm + decodeString("") + provider;
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                if (ex.getMessage() != null) {
                    System.out.println(ex.getMessage());
                }
                System.out.println(msg);
            }
            throw new NoSuchAlgorithmException(msg);
        }
    }

    static MessageDigest getMessageDigest() {
        // The algorithm comes from a decoded constant, always on the default provider. Failures
        // arrive as RuntimeException from createMessageDigest.
        return createMessageDigest(decodeString(""), ProviderSelector.getDefaultProviderName());
    }

    static MessageDigest getDefaultMessageDigest() {
        if (preferNamedProvider) {
            // The registration check comes before the usePkcs11 check. So with the named provider
            // absent, the default is used even when usePkcs11() is true; only with it registered
            // does usePkcs11() cause a RuntimeException.
            if (Security.getProvider(decodeString("")) == null) {
                return createMessageDigest(decodeString(""), ProviderSelector.getDefaultProviderName());
            }
            if (ProviderSelector.usePkcs11()) {
                throw new RuntimeException(decodeString(""));
            }
            return createMessageDigest(decodeString(""), decodeString(""));
        }
        else {
            return createMessageDigest(decodeString(""), ProviderSelector.getDefaultProviderName());
        }
    }

    /**
     * Wraps both checked lookup failures in RuntimeException with the original as cause, so
     * callers need no throws clause. The trace line is printed first when enabled.
     */
    private static MessageDigest createMessageDigest(String algorithm, String provider) {
        try {
            final MessageDigest md = MessageDigest.getInstance(algorithm, provider);
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + provider);
            }
            return md;
        }
        catch (NoSuchAlgorithmException nsae) {
            final String msg = decodeString("") + algorithm + decodeString("") + provider;
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(msg);
            }
            throw new RuntimeException(decodeString("") + algorithm + decodeString(""), nsae);
        }
        catch (NoSuchProviderException nspe) {
            final String msg = decodeString("") + provider;
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(msg);
            }
            throw new RuntimeException(decodeString("") + provider, nspe);
        }
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = null;
        if (keyPairGenerators.containsKey(algorithm)) {
            // On a cache hit, the stored Provider is reused, and a NoSuchAlgorithmException from
            // it propagates with no fallback.
            kpg = KeyPairGenerator.getInstance(algorithm, (Provider) keyPairGenerators.get(algorithm));
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + kpg.getProvider().getName());
            }
        }
        else {
            // On a miss, the provider choice matches getCipherByName, and the helper that succeeds
            // caches kpg.getProvider().
            if (ProviderSelector.usePkcs11()) {
                return createDefaultKeyPairGenerator(algorithm);
            }
            if (preferNamedProvider) {
                if (Security.getProvider(decodeString("")) == null) {
                    return createDefaultKeyPairGenerator(algorithm);
                }
                return createKeyPairGeneratorFromProvider(algorithm, decodeString(""));
            }
            else {
                if (Security.getProvider(decodeString("")) == null) {
                    return createDefaultKeyPairGenerator(algorithm);
                }
                return createKeyPairGeneratorFromProvider(algorithm, decodeString(""));
            }
        }
        return kpg;
    }

    private static KeyPairGenerator createDefaultKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, ProviderSelector.getDefaultProviderName());
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + ProviderSelector.getDefaultProviderName());
            }
            // Stores the Provider the generator actually came from, which the cache-hit path
            // passes back to getInstance.
            keyPairGenerators.put(algorithm, kpg.getProvider());
            return kpg;
        }
        catch (Exception e) {
            final String msg = decodeString("") + algorithm + decodeString("") + ProviderSelector.getDefaultProviderName();
            throw new NoSuchAlgorithmException(msg);
        }
    }

    private static KeyPairGenerator createKeyPairGeneratorFromProvider(String algorithm, String provider) throws NoSuchAlgorithmException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, provider);
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + provider);
            }
            keyPairGenerators.put(algorithm, kpg.getProvider());
            return kpg;
        }
        catch (Exception e) {
            // Any failure on the named provider, including not offering the algorithm, falls back
            // to the default provider.
            return createDefaultKeyPairGenerator(algorithm);
        }
    }

    static SecureRandom getSecureRandom(String algorithm) throws NoSuchAlgorithmException {
        // Once any instance exists it is always returned. For example, a first call with algorithm
        // A stores an A instance, and a later call asking for B still gets it; the trace then
        // shows B beside A's provider.
        if (secureRandom != null) {
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + secureRandom.getProvider().getName());
            }
            return secureRandom;
        }
        // Creation follows the same provider order as the cipher and key pair generator lookups.
        if (ProviderSelector.usePkcs11()) {
            return createDefaultSecureRandom(algorithm);
        }
        if (preferNamedProvider) {
            if (Security.getProvider(decodeString("")) == null) {
                return createDefaultSecureRandom(algorithm);
            }
            return createSecureRandomFromProvider(algorithm, decodeString(""));
        }
        else {
            if (Security.getProvider(decodeString("")) == null) {
                return createDefaultSecureRandom(algorithm);
            }
            return createSecureRandomFromProvider(algorithm, decodeString(""));
        }
    }

    private static SecureRandom createSecureRandomFromProvider(String algorithm, String provider) throws NoSuchAlgorithmException {
        try {
            // The field is assigned only when getInstance returns, so a failed attempt leaves it
            // as it was before the default helper runs.
            secureRandom = SecureRandom.getInstance(algorithm, provider);
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + provider);
            }
            return secureRandom;
        }
        catch (Exception ex) {
            return createDefaultSecureRandom(algorithm);
        }
    }

    private static SecureRandom createDefaultSecureRandom(String algorithm) throws NoSuchAlgorithmException {
        try {
            // On failure the field is left unchanged, so a later call tries creation again.
            secureRandom = SecureRandom.getInstance(algorithm, ProviderSelector.getDefaultProviderName());
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + ProviderSelector.getDefaultProviderName());
            }
            return secureRandom;
        }
        catch (Exception ex2) {
            final String msg = decodeString("") + algorithm + decodeString("") + ProviderSelector.getDefaultProviderName();
            if (tracer != null && SystemConfig.isEnabled(decodeString(""))) {
                System.out.println(msg);
            }
            throw new NoSuchAlgorithmException(msg);
        }
    }

    // XORs each character with a repeating five-character key
    private static String decodeString(String s) {
        // toCharArray yields a separate array, so the argument string is not modified.
        char[] array = s.toCharArray();
        int length = array.length;
        // b switches the loop between a bounds check (true) and one XOR step (false). Strings of
        // two or more chars start with a check, a one-char string starts with the XOR step, and
        // the loop stops when n reaches length, so each index is changed once.
        boolean b = (length <= 1) ? false : true;
        int n = 0;
        while (true) {
            if (b) {
                if (n < length) {
                    b = false;
                    continue;
                }
                break;
            }
            else {
                while (true) {
                    // n % 5 picks the key character, so index 5 reuses the one used for index 0.
                    array[n] ^= switch (n % 5) {
                        case 0 -> 'l';
                        case 1 -> ')';
                        case 2 -> 'U';
                        case 3 -> 'n';
                        default -> '<';
                    };
                    ++n;
                    if (length == 0) {
                        continue;
                    }
                    b = true;
                    break;
                }
            }
        }
        return new String(array);
    }
}
