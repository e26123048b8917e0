package com.zalsavan.rag;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** What one retrieval did: time, candidate and returned counts, cache use, warnings. */
public record RetrievalDiagnostics(Duration elapsed, int candidateCount, int returnedCount,
                                   CacheOutcome cacheOutcome, List<String> warnings,
                                   Map<String, Object> attributes) {

    public RetrievalDiagnostics {
        warnings = List.copyOf(warnings);
        attributes = Map.copyOf(attributes);
    }

    /** How the result cache took part; STALE marks a USE_CACHE fallback. */
    public enum CacheOutcome { HIT, MISS, BYPASSED, STALE }
}
