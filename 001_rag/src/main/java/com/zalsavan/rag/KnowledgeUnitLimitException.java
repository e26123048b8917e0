package com.zalsavan.rag;

/**
 * A knowledge unit or source exceeds a size limit. It is an IllegalArgumentException, so it is
 * reported as invalid content, and readiness checks report it as oversized.
 */
public class KnowledgeUnitLimitException extends IllegalArgumentException {

    public KnowledgeUnitLimitException(String message) {
        super(message);
    }
}
