package com.zalsavan.intelligence.rag.vector;

import com.zalsavan.memory.advanced.VectorIndex;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks the configured {@link VectorIndex} backend, or reports that none is
 * configured. Zero or one backend may be set; two is an error.
 */
public final class VectorBackends {

    private static final String PROGRAMMATIC_SCOPE_PREFIX = "zalsavan-programmatic-v2-";
    /**
     * Reserved shape: prefix, "e" plus 64 lowercase hex, then "-o" plus 64 lowercase hex.
     * Uppercase hex does not match.
     */
    private static final Pattern PROGRAMMATIC_SCOPE =
            Pattern.compile("^zalsavan-programmatic-v2-(e[0-9a-f]{64})-o([0-9a-f]{64})$");

    private VectorBackends() {
    }

    /**
     * Returns the configured backend built from {@code
     * -Dzalsavan.vector.qdrant.url} / {@code -Dzalsavan.vector.pgvector.url}, or empty when none is set.
     *
     * @throws IllegalStateException when both backends are configured
     */
    public static Optional<VectorIndex> configured(String namespace) {
        // A plain namespace is its own owner and never lifecycle-managed, even if it carries the
        // reserved prefix.
        return configured(new OwnershipScope(namespace, namespace, false));
    }

    /** Like {@link #configured(String)}, but only for the reserved programmatic scope shape. */
    public static Optional<VectorIndex> configuredManaged(String namespace) {
        return configured(managedOwnershipScope(namespace));
    }

    private static Optional<VectorIndex> configured(OwnershipScope ownership) {
        boolean qdrant = QdrantVectorIndex.isConfigured();
        boolean pgvector = PgvectorVectorIndex.isConfigured();
        // Checked before building anything, so two configured backends fail without touching
        // either.
        if (qdrant && pgvector) {
            throw new IllegalStateException(
                    "Both zalsavan.vector.qdrant.url and zalsavan.vector.pgvector.url are set; "
                            + "pick one vector backend");
        }
        if (qdrant) return QdrantVectorIndex.configured(
                ownership.namespace(), ownership.owner(), ownership.lifecycleManaged())
                .map(i -> i);
        if (pgvector) return PgvectorVectorIndex.configured(
                ownership.namespace(), ownership.owner(), ownership.lifecycleManaged())
                .map(i -> i);
        return Optional.empty();
    }

    static OwnershipScope ownershipScope(String namespace) {
        // A namespace with the reserved prefix must match the full shape or this throws; null
        // becomes an unmanaged scope with a null namespace.
        return namespace != null && namespace.startsWith(PROGRAMMATIC_SCOPE_PREFIX)
                ? managedOwnershipScope(namespace)
                : new OwnershipScope(namespace, namespace, false);
    }

    static OwnershipScope managedOwnershipScope(String namespace) {
        if (namespace == null) {
            throw new IllegalArgumentException("Managed vector ownership scope must not be null");
        }
        Matcher matcher = PROGRAMMATIC_SCOPE.matcher(namespace);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    "Malformed programmatic vector ownership scope");
        }
        // The namespace keeps the prefix and the "e…" part; the owner is the 64 hex digits after
        // "-o".
        return new OwnershipScope(
                PROGRAMMATIC_SCOPE_PREFIX + matcher.group(1),
                matcher.group(2),
                true);
    }

    record OwnershipScope(String namespace, String owner, boolean lifecycleManaged) {
    }
}
