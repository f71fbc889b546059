package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class SystemConfig {

    /**
     * Print the help text to stdout and terminate the VM.
     */
    public static void printUsageAndExit() {
        System.out.println();
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println();
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println();
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println();
        System.out.println(xorText(""));
        System.out.println(xorText(""));
        System.out.println();
        System.exit(0);
    }

    /**
     * Factory method for a SystemConfig defined by the given tag.  
     * If output isn't enabled for this tag, then return null.
     */
    public static SystemConfig forTag(String tag) {
        return SystemConfig.create(tag, tag);
    }

    /**
     * Factory method for a SystemConfig defined by the given tag 
     * and with the given prefix on every line of output.  
     * If output isn't enabled for this tag, then return null.
     */
    public static SystemConfig create(String tag, String prefix) {
        if (isEnabled(tag)) {
            SystemConfig config = new SystemConfig();
            config.prefix = prefix;
            return config;
        } else {
            return null;
        }
    }

    /**
     * Return true if output is enabled for the given tag,
     * judged by the setting read when the class is loaded.
     */
    public static boolean isEnabled(String tag) {

        if (dbgSetting == null) {
            return false;
        }

        if ((dbgSetting.indexOf(xorText("")) != -1) || (dbgSetting.indexOf(xorText("")) != -1)) {
            return true;
        }

        int i = dbgSetting.indexOf(xorText(""));
        if ((i != -1) && (dbgSetting.indexOf(xorText(""), i) == -1)) {
            if (!tag.equals(xorText("")) && !tag.equals(xorText(""))) {
                return true;
            }
        }

        return (dbgSetting.indexOf(tag.toLowerCase()) != -1);

    }

    /**
     * Print a line of output to stdout with prefix and separator
     */
    public void printLine(String msg) {
        System.out.println(prefix + xorText("") + msg);
    }

    /**
     * Print text to stdout with prefix and separator
     */
    public void printText(String msg) {
        System.out.print(prefix + xorText("") + msg);
    }

    /**
     * Print a prefix and a line termination to stdout
     */
    public void printPrefixLine() {
        System.out.println(prefix + "");
    }

    /**
     * Print a prefix to stdout
     */
    public void printPrefix() {
        System.out.print(prefix + "");
    }

    /**
     * Print a line to stdout with the given tag and separator
     */
    public static void printTaggedLine(String tag, String msg) {
        System.out.println(tag + xorText("") + msg);
    }

    /**
     * Print text to stdout with the given tag and separator
     */
    public static void printTagged(String tag, String msg) {
        System.out.print(tag + xorText("") + msg);
    }

    /**
     * Print a byte array.  This call prints ALL contents.
     */
    static void printBytes(PrintStream out, String info, byte[] b) {
        out.print(info + xorText(""));
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                if (i != 0) {
                    out.print(xorText(""));
                }
                out.print(b[i] & 0xff);
            }
        } else {
            out.print(xorText(""));
        }
        out.println(xorText(""));
    }

    /**
     * Print text to the given stream, with no tag.
     */
    static void print(PrintStream out, String text) {
        out.print(text);
    }

    /**
     * Print a line to the given stream, with no tag.
     */
    static void println(PrintStream out, String text) {
        out.println(text);
    }

    /**
     * Retrieve a boolean system property.
     * Returns the default value if the property is not set.
     * Throws an exception if an unrecognized value is found.
     */
    static boolean getBooleanProperty(final String name, final boolean defaultValue) {

        String prop = (String) AccessController.doPrivileged(
            new PrivilegedAction() {

                public Object run() {
                    return System.getProperty(name);
                }
            }
        );

        if (prop == null) {
            return defaultValue;
            
        } else if (prop.equalsIgnoreCase(xorText(""))) {
            return false;

        } else if (prop.equalsIgnoreCase(xorText(""))) {
            return true;

        } else {
            throw new RuntimeException(xorText("") + name
                    + xorText(""));
        }

    }

    /** The tag the handshakers print with. */
    public static final String propertyKey = SystemConfig.class.getPackageName();

    /** The stream the engine prints its trace to. */
    static final PrintStream out = System.out;

    // private data
    private String prefix;
    private static String dbgSetting;
    static String j9searchList = xorText("");

    static {
        dbgSetting = (String) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(decodePropertyName(""));
                }

                // Decodes an obfuscated string literal (own key)
                private String decodePropertyName(String s) {
                    char [] c = s.toCharArray();
                    char k; 
                    for (int i = 0; i < c.length; i++) {
                        switch (i % 5) { 
                            case 0:
                            default:
                                k = (char)0x19;
                                break;
                            case 1:
                                k = (char)0x66;
                                break;
                            case 2:
                                k = (char)0x4e;
                                break;
                            case 3:
                                k = (char)0x5e;
                                break;
                            case 4:
                                k = (char)0x7f;
                                break;
                        }
                        c[i] ^= k;
                    }
                    return new String(c);
                }
            }
        );
        if (dbgSetting != null) {
            dbgSetting = dbgSetting.toLowerCase();

            if (dbgSetting.equals(xorText(""))) {
                printUsageAndExit();
            }
        }
    }

    // Decodes an obfuscated string literal
    private static String xorText(String s) {
        char [] c = s.toCharArray();
        char k; 
        for (int i = 0; i < c.length; i++) {
            switch (i % 5) { 
                case 0:
                default:
                    k = (char)0x10;
                    break;
                case 1:
                    k = (char)0x21;
                    break;
                case 2:
                    k = (char)0x61;
                    break;
                case 3:
                    k = (char)0x56;
                    break;
                case 4:
                    k = (char)0x73;
                    break;
            }
            c[i] ^= k;
        }
        return new String(c);
    }
}
