package com.zalsavan.exceptions;

/** A declared knowledge source of a target failed its preflight. */
public class KnowledgeNotReadyException extends RuntimeException {

    /** What is wrong with the source. */
    public enum Problem {
        /** It loaded no documents. */
        EMPTY,
        /** Its configured path does not exist. */
        MISSING,
        /** A unit is larger than the limit. */
        OVERSIZED,
        /** Loading it failed. */
        UNREADABLE
    }

    public KnowledgeNotReadyException(Object target, String sourceName, Problem problem) {
        this(target, sourceName, problem, null);
    }

    public KnowledgeNotReadyException(Object target, String sourceName, Problem problem, Throwable cause) {
        super("Knowledge '" + sourceName + "' of " + (target == null ? "null" : target.getClass().getName())
                + " is not ready: " + problem, cause);
    }
}
