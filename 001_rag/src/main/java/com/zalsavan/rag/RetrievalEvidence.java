package com.zalsavan.rag;

import com.zalsavan.annotations.Search;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One retrieved chunk with where it came from. */
public record RetrievalEvidence(String content, Provenance provenance, Map<String, Object> metadata) {

    public RetrievalEvidence {
        metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }

    /** Source, document, location, score, 1-based rank and the strategy that found it. */
    public record Provenance(String sourceName, String documentId, String location, double score, int rank,
                             Search.Strategy strategy) {
    }
}
