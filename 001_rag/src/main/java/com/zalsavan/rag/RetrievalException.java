package com.zalsavan.rag;

/**
 * A typed retrieval fault: callers branch on its {@link Reason}.
 */
public class RetrievalException extends RuntimeException {

    /** Why retrieval failed. */
    public enum Reason {
        /** Invalid declarations, configuration or source content, or access denied. */
        CONFIGURATION,
        /** A source could not be read. */
        SOURCE_LOADING,
        /** No provider, or a failed one. */
        PROVIDER_UNAVAILABLE,
        /** Any other failure while retrieving. */
        EXECUTION,
        /** A deadline or admission wait ran out. */
        TIMEOUT,
        /** The engine, binding or knowledge generation is closed, released or replaced. */
        ENGINE_CLOSED;

        /**
         * True for faults no onFailure policy may mask: a broken declaration or a closed engine
         * fails the same way under every policy.
         */
        public boolean surfacesAboveFailurePolicy() {
            return this == CONFIGURATION || this == ENGINE_CLOSED;
        }
    }

    private final Reason reason;

    public RetrievalException(Reason reason, String message) {
        this(reason, message, null);
    }

    public RetrievalException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
