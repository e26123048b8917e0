package com.zalsavan.rag;

import java.util.Optional;

/** The tenant and session partition a retrieval runs in. */
public record RetrievalScope(Optional<String> tenantId, Optional<String> sessionId) {

    private static final RetrievalScope UNSCOPED = new RetrievalScope(Optional.empty(), Optional.empty());

    /** The scope with neither a tenant nor a session. */
    public static RetrievalScope unscoped() {
        return UNSCOPED;
    }
}
