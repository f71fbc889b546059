package com.ibm.net.ssl.www2.protocol.http;

import java.io.ByteArrayOutputStream;

/** A request body kept in memory, so that writeTo can send it again on a retry. */
class RequestBody extends ByteArrayOutputStream {
}
