package com.zalsavan.intelligence.rag;

import java.util.Map;
import java.util.Objects;

/**
 * Controls retrieval behavior.
 *
 * <p>Example:</p>
 *
 * <pre>{@code
 * RAGContext context = new RAGContext(10, 0.7, Map.of())
 *     .withMaxResults(5)
 *     .withMetadataFilters(Map.of("category", "finance"));
 * }</pre>
 *
 * @param maxResults     maximum documents to retrieve
 * @param minScore       minimum similarity threshold (0.0 = no filter)
 * @param metadataFilters key-value pairs to filter by
 */
public record RAGContext(
    int maxResults,
    double minScore,
    Map<String, String> metadataFilters
) {
    public static final int DEFAULT_MAX_RESULTS = 10;
    public static final double DEFAULT_MIN_SCORE = 0.0;

    /** Compact canonical constructor for validation and defensive copying. */
    public RAGContext {
        // minScore is not range-checked; only maxResults and the filters are validated.
        if (maxResults <= 0) throw new IllegalArgumentException("maxResults must be positive: " + maxResults);
        // A null filter map means no filtering.
        if (metadataFilters == null) {
            metadataFilters = Map.of();
        } else {
            // Rejects blank keys and values as well as nulls, so a filter can never match on an
            // empty string.
            metadataFilters.forEach((key, value) -> {
                if (key == null || key.isBlank()) {
                    throw new IllegalArgumentException("metadata filter keys must not be null or blank");
                }
                if (value == null || value.isBlank()) {
                    throw new IllegalArgumentException("metadata filter values must not be null or blank");
                }
            });
            // Copied so later changes to the caller's map do not affect this context.
            metadataFilters = Map.copyOf(metadataFilters);
        }
    }

    public RAGContext() {
        this(DEFAULT_MAX_RESULTS, DEFAULT_MIN_SCORE, Map.of());
    }

    public RAGContext(int maxResults) {
        this(maxResults, DEFAULT_MIN_SCORE, Map.of());
    }

    public RAGContext withMaxResults(int maxResults) {
        return new RAGContext(maxResults, minScore, metadataFilters);
    }

    public RAGContext withMinScore(double minScore) {
        return new RAGContext(maxResults, minScore, metadataFilters);
    }

    public RAGContext withMetadataFilters(Map<String, String> filters) {
        // Unlike the constructor, null is rejected here rather than treated as "no filters".
        Objects.requireNonNull(filters, "filters");
        return new RAGContext(maxResults, minScore, filters);
    }
}
