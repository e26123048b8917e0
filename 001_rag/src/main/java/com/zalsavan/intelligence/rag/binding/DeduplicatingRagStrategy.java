/*
 * Wraps another RAG strategy, keeps its name, and passes its retrieved documents through a
 * deduplicator with a fixed threshold.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.intelligence.rag.RAGContext;
import com.zalsavan.intelligence.rag.RAGStrategy;
import com.zalsavan.intelligence.rag.RetrievedDocument;

import java.util.List;
import java.util.Objects;

record DeduplicatingRagStrategy(
        RAGStrategy delegate,
        DocumentDeduplicator deduplicator,
        double threshold) implements RAGStrategy {

    DeduplicatingRagStrategy {
        Objects.requireNonNull(delegate, "delegate");
        Objects.requireNonNull(deduplicator, "deduplicator");
        // The threshold is checked once, so a bad value fails at construction rather than on each
        // query.
        DocumentDeduplicator.validateThreshold(threshold);
    }

    @Override
    public String name() {
        return delegate.name();
    }

    @Override
    public List<RetrievedDocument> retrieve(String query, RAGContext context) {
        return deduplicator.deduplicate(delegate.retrieve(query, context), threshold);
    }
}
