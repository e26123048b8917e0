/*
 * Answers queries from a BM25 index alone. It passes the index size as the available-candidate
 * count to MemoryRAGStrategySupport, which returns an empty list for an empty index and otherwise
 * applies the score floor, metadata filters and maxResults cap.
 */
package com.zalsavan.intelligence.rag;

import com.zalsavan.memory.advanced.BM25Index;

import java.util.List;
import java.util.Objects;

/** BM25 keyword retrieval over an existing sparse index. */
public final class KeywordRAGStrategy implements RAGStrategy {
    private final BM25Index bm25Index;

    public KeywordRAGStrategy(BM25Index bm25Index) {
        this.bm25Index = Objects.requireNonNull(bm25Index, "bm25Index");
    }

    @Override
    public String name() {
        return "keyword";
    }

    @Override
    public List<RetrievedDocument> retrieve(String query, RAGContext context) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(context, "context");
        return MemoryRAGStrategySupport.retrieve(
                context,
                bm25Index.size(),
                candidateCount -> bm25Index.search(query, candidateCount));
    }
}
