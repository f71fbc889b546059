package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.BulkCipher;
import com.ibm.jsse2.CipherSuite.KeyExchange;
import com.ibm.jsse2.CipherSuite.ProtocolFamily;

/**
 * The key exchanges, bulk ciphers and MAC families the cipher suites are
 * built from. DEFAULT_SUITE comes from DefaultSuite: CipherSuite's own
 * initialisation reads these constants and must not ask for it.
 */
interface CipherSuiteConstants extends DefaultSuite {

    // name (the authentication type), allowed
    KeyExchange K_NULL = new KeyExchange("NULL", false);
    KeyExchange K_RSA = new KeyExchange("RSA", true);
    KeyExchange K_RSA_EXPORT = new KeyExchange("RSA_EXPORT", true);
    KeyExchange K_DHE_DSS = new KeyExchange("DHE_DSS", true);
    KeyExchange K_DHE_RSA = new KeyExchange("DHE_RSA", true);
    KeyExchange K_DH_ANON = new KeyExchange("DH_anon", true);
    KeyExchange K_DH_DSS = new KeyExchange("DH_DSS", true);
    KeyExchange K_DH_RSA = new KeyExchange("DH_RSA", true);

    // transformation, key size, IV size, allowed; the export ciphers also
    // give their expanded key size after the key size
    BulkCipher B_NULL = new BulkCipher("NULL", 0, 0, true);
    BulkCipher B_RC4_128 = new BulkCipher("RC4", 16, 0, true);
    BulkCipher B_RC4_40 = new BulkCipher("RC4", 5, 16, 0, true);
    BulkCipher B_RC2_40 = new BulkCipher("RC2/CBC/NoPadding", 5, 16, 8, true);
    BulkCipher B_DES = new BulkCipher("DES/CBC/NoPadding", 8, 8, true);
    BulkCipher B_DES_40 = new BulkCipher("DES/CBC/NoPadding", 5, 8, 8, true);
    BulkCipher B_3DES = new BulkCipher("DESede/CBC/NoPadding", 24, 8, true);
    BulkCipher B_AES_128 = new BulkCipher("AES/CBC/NoPadding", 16, 16, true);
    BulkCipher B_AES_256 = new BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    // digest, MAC size
    ProtocolFamily M_MD5 = new ProtocolFamily("MD5", 16);
    ProtocolFamily M_SHA = new ProtocolFamily("SHA-1", 20);
    ProtocolFamily M_NULL = new ProtocolFamily("NULL", 0);
}
