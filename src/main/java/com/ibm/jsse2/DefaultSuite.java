package com.ibm.jsse2;

/**
 * The suite of the null session, the registered suite 0x00 0x00. It stands
 * apart from the other CipherSuiteConstants so that it is asked for only
 * once CipherSuite has registered its suites.
 */
interface DefaultSuite {

    CipherSuite DEFAULT_SUITE = CipherSuite.valueOf(0, 0);
}
