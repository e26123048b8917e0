package com.zalsavan.intelligence.rag.graph;

/** Failure raised by a graph capability. */
public final class GraphCapabilityException extends RuntimeException {
    /**
     * Unchecked, so it passes through callers without a throws clause.
     */
    public GraphCapabilityException(String message) { super(message); }
    public GraphCapabilityException(String message, Throwable cause) { super(message, cause); }
}
