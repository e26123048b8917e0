package com.zalsavan.memory.advanced;

import java.util.List;
import java.util.Objects;

/**
 * BM25 + vector retrieval fused by {@link ReciprocalRankFusion#fuseNormalized}, so scores lie in
 * [0, 1]. Each stream is asked for three times the limit.
 */
public final class HybridMemoryRetriever {

    private static final int CANDIDATE_MULTIPLIER = 3;

    private final BM25Index bm25;
    private final VectorMemoryStore vectorStore;
    private final ReciprocalRankFusion fusion = new ReciprocalRankFusion();

    public HybridMemoryRetriever(BM25Index bm25, VectorMemoryStore vectorStore) {
        this.bm25 = Objects.requireNonNull(bm25, "bm25");
        this.vectorStore = Objects.requireNonNull(vectorStore, "vectorStore");
    }

    /** Upper bound on distinct results: the two stream sizes added (shared ids count twice). */
    public int candidateCount() {
        return Math.addExact(bm25.size(), vectorStore.size());
    }

    /** Returns at most {@code limit} fused entries, one per id, best first. */
    public List<ScoredEntry> search(String query, int limit) {
        Objects.requireNonNull(query, "query");
        if (limit <= 0) {
            return List.of();
        }
        int perStream = (int) Math.min(Integer.MAX_VALUE, (long) limit * CANDIDATE_MULTIPLIER);
        return fusion.fuseNormalized(limit,
                bm25.search(query, perStream), vectorStore.search(query, perStream));
    }
}
