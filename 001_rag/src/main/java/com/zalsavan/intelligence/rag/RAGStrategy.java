package com.zalsavan.intelligence.rag;

import java.util.List;

/**
 * Pluggable retrieval strategy for RAG operations.
 *
 * <p>Implementations fetch relevant context from some data source
 * (vector stores, databases, APIs) based on the user's query.</p>
 */
public interface RAGStrategy {

    /**
     * Returns the human-readable name of this strategy.
     *
     * @return strategy name for logging and configuration
     */
    String name();

    /**
     * Retrieves relevant documents for the given query.
     *
     * @param query   the search query from the user
     * @param context retrieval parameters (max results, minScore threshold)
     * @return list of retrieved documents, ordered by relevance
     */
    List<RetrievedDocument> retrieve(String query, RAGContext context);
}
