package com.zalsavan.intelligence.rag;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * A retrieved document.
 *
 * @param content  the document text
 * @param source   source identifier (e.g., URL, file path, document ID)
 * @param score    relevance score (higher is more relevant)
 * @param metadata additional key-value metadata
 */
public record RetrievedDocument(
    String content,
    String source,
    double score,
    Map<String, String> metadata
) {
    public RetrievedDocument {
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(source, "source");
        // Null metadata becomes an empty map. Otherwise this is a read-only view, not a copy, so
        // later changes to the caller's map still show through. Score is not range-checked.
        metadata = metadata == null ? Map.of() : Collections.unmodifiableMap(metadata);
    }

    public RetrievedDocument(String content, String source, double score) {
        this(content, source, score, Map.of());
    }
}
