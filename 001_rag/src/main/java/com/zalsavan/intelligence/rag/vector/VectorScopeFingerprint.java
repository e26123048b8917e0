package com.zalsavan.intelligence.rag.vector;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * One-way SHA-256 digests that name scoped tables, collections and indexes and tag the owner of
 * every point. They are the same in every JVM, so a reopened scope finds its own storage.
 */
final class VectorScopeFingerprint {

    private VectorScopeFingerprint() {
    }

    /** The owner tag of a scope: 64 lowercase hex characters, so never the shared "default". */
    static String owner(String scope) {
        return HexFormat.of().formatHex(sha256("vector-owner\0" + Objects.requireNonNull(scope, "scope")));
    }

    /** 32 lowercase hex characters (the first 16 digest bytes): safe in SQL identifiers and URL paths. */
    static String namespace(String value) {
        byte[] digest = sha256("vector-namespace\0" + Objects.requireNonNull(value, "value"));
        return HexFormat.of().formatHex(digest, 0, 16);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
