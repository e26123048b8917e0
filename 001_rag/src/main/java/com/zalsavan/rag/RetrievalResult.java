package com.zalsavan.rag;

import java.util.List;

/** Ranked evidence (list order is rank order) and diagnostics of one retrieval. */
public record RetrievalResult(List<RetrievalEvidence> evidence, RetrievalDiagnostics diagnostics) {

    public RetrievalResult {
        evidence = List.copyOf(evidence);
    }
}
