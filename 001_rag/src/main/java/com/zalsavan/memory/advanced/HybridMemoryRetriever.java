package com.zalsavan.memory.advanced;

import java.util.List;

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
        this.bm25 = bm25;
        this.vectorStore = vectorStore;
    }

    /** Upper bound on distinct results: the two stream sizes added (shared ids count twice). */
    public int candidateCount() {
        return bm25.size() + vectorStore.size();
    }

    /** Returns at most {@code limit} fused entries, one per id, best first. */
    public List<ScoredEntry> search(String query, int limit) {
        int perStream = limit * CANDIDATE_MULTIPLIER;
        return fusion.fuseNormalized(limit, bm25.search(query, perStream), vectorStore.search(query, perStream));
    }
}
