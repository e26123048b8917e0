/*
 * Serves retrieval from a vector memory store. Query and context are validated, then handed to
 * MemoryRAGStrategySupport along with the store size and a search function.
 */
package com.zalsavan.intelligence.rag;

import com.zalsavan.memory.advanced.VectorMemoryStore;

import java.util.List;
import java.util.Objects;

/**
 * Vector-backed retrieval strategy using VectorMemoryStore.search(query, n).
 */
public final class VectorRAGStrategy implements RAGStrategy {

    private final VectorMemoryStore vectorStore;

    public VectorRAGStrategy(VectorMemoryStore vectorStore) {
        this.vectorStore = Objects.requireNonNull(vectorStore, "vectorStore");
    }

    @Override
    public String name() {
        return "vector";
    }

    @Override
    public List<RetrievedDocument> retrieve(String query, RAGContext context) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(context, "context");
        // The support code chooses the fan-out, and each chosen value triggers one vector search
        // with the query.
        return MemoryRAGStrategySupport.retrieve(
                context, vectorStore.size(), fanout -> vectorStore.search(query, fanout));
    }
}
