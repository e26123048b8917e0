package com.zalsavan.intelligence.rag.hierarchy;

/** Raised when hierarchy metadata cannot form a valid hierarchy. */
public final class HierarchyException extends RuntimeException {

    /** Creates an exception with a diagnostic message. */
    public HierarchyException(String message) {
        // Unchecked, so callers of lookups and validate need no throws clause.
        super(message);
    }
}
