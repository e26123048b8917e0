package com.zalsavan.intelligence.rag.temporal;

/** Raised when temporal metadata or a temporal hit is invalid; reported as a configuration failure. */
public final class TemporalException extends RuntimeException {

    public TemporalException(String message) {
        super(message);
    }

    public TemporalException(String message, Throwable cause) {
        super(message, cause);
    }
}
