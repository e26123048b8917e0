package com.zalsavan.intelligence.rag.vector;

/**
 * One-way SHA-256 digests that name scoped tables, collections and indexes and tag the owner of
 * every point. They are the same in every JVM, so a reopened scope finds its own storage.
 */
final class VectorScopeFingerprint {

    private VectorScopeFingerprint() {
    }

    /** The owner tag of a scope: 64 lowercase hex characters, so never the shared "default". */
    static String owner(String scope) {
        return SelectiveReembedIndex.sha256("vector-owner\0" + scope);
    }

    /** 32 lowercase hex characters (the first 16 digest bytes): safe in SQL identifiers and URL paths. */
    static String namespace(String value) {
        return SelectiveReembedIndex.sha256("vector-namespace\0" + value).substring(0, 32);
    }
}
