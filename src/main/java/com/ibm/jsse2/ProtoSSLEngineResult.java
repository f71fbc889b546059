package com.ibm.jsse2;

/**
 * The result of one wrap or unwrap of a ProtoSSLEngine: its status and the
 * bytes it consumed and produced.
 */
public final class ProtoSSLEngineResult {

    /**
     * What happened, and what the caller does next: the buffer outcomes and
     * the handshake steps in one set.
     */
    public enum Status {
        OK, CLOSED, BUFFER_UNDERFLOW, BUFFER_OVERFLOW, HS_FINISHED, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_NEED_TASK
    }

    private final Status status;
    private final int consumed;
    private final int produced;

    public ProtoSSLEngineResult(Status status, int consumed, int produced) {
        this.status = status;
        this.consumed = consumed;
        this.produced = produced;
    }

    public Status getStatus() {
        return status;
    }

    public int inBytesConsumed() {
        return consumed;
    }

    public int outBytesProduced() {
        return produced;
    }

    public String toString() {
        return status + ", consumed " + consumed + ", produced " + produced;
    }
}
