/*
 * Stand-in for outside code that can't be had here: the hex dump the records
 * print when tracing, with only the called members. The formatting is handed
 * on to the JDK's HexFormat.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class HexDumpEncoder {

    /** Writes the bytes of in as lines of 16 hex bytes, each after its offset. */
    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] data = in.readAllBytes();
        HexFormat hex = HexFormat.ofDelimiter(" ");
        for (int i = 0; i < data.length; i += 16) {
            String line = String.format("%04X: ", i) + hex.formatHex(data, i, Math.min(i + 16, data.length)) + "\n";
            out.write(line.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
