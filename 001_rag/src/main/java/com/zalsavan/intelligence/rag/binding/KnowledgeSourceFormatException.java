package com.zalsavan.intelligence.rag.binding;

/**
 * The content of a knowledge source file is in a format that cannot be read.
 */
public final class KnowledgeSourceFormatException extends IllegalArgumentException {
    /**
     * Extends IllegalArgumentException, so handlers for that type also catch format errors.
     */
    private static final long serialVersionUID = 1L;

    public KnowledgeSourceFormatException(String message) {
        super(message);
    }

    public KnowledgeSourceFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
