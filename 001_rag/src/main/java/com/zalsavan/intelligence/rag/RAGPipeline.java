package com.zalsavan.intelligence.rag;

import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * End-to-end RAG pipeline: retrieve, format context, return for prompt assembly.
 *
 * <p>Usage:</p>
 * <pre>{@code
 * var pipeline = RAGPipeline.builder(strategy)
 *     .defaultContext(new RAGContext(5, 0.7, Map.of()))
 *     .build();
 * String context = pipeline.execute("our refund policy");
 * }</pre>
 */
public final class RAGPipeline {

    private static final Logger log = LoggerFactory.getLogger(RAGPipeline.class);

    private final RAGStrategy strategy;
    private final RAGContext defaultContext;
    private final UnaryOperator<String> queryPreprocessor;
    private final UnaryOperator<List<RetrievedDocument>> reranker;

    private RAGPipeline(Builder builder) {
        this.strategy = Objects.requireNonNull(builder.strategy, "strategy");
        // A missing default context falls back to 10 results, no score floor and no filters.
        this.defaultContext = builder.defaultContext != null ? builder.defaultContext : new RAGContext();
        this.queryPreprocessor = builder.queryPreprocessor != null ? builder.queryPreprocessor : UnaryOperator.identity();
        // Stays null when unset; execute and retrieveDocuments then skip reranking.
        this.reranker = builder.reranker;
    }

    /**
     * Executes the full pipeline with default context.
     *
     * @param query the search query
     * @return formatted context string ready for prompt insertion, or empty string
     */
    public String execute(String query) {
        return execute(query, defaultContext);
    }

    /**
     * Executes the full pipeline with a custom context.
     *
     * @param query   the search query
     * @param context retrieval parameters
     * @return formatted context string ready for prompt insertion, or empty string
     */
    public String execute(String query, RAGContext context) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(context, "context");
        // The preprocessor's result goes to the strategy unchecked; returning null is left to the
        // strategy to handle.
        var processedQuery = queryPreprocessor.apply(query);
        log.debug("RAG query preprocessed: '{}' -> '{}'", query, processedQuery);
        var documents = strategy.retrieve(processedQuery, context);
        // The strategy must return a list, not null, or this line throws.
        log.debug("RAG retrieved {} documents via strategy '{}'", documents.size(), strategy.name());
        if (reranker != null) {
            // The reranker may shrink or reorder the list, and formatting uses whatever it
            // returns.
            documents = reranker.apply(documents);
            log.debug("RAG reranked to {} documents", documents.size());
        }
        return formatContext(documents);
    }

    /**
     * Executes the pipeline and returns raw documents instead of formatted string.
     *
     * @param query   the search query
     * @param context retrieval parameters
     * @return list of retrieved documents
     */
    public List<RetrievedDocument> retrieveDocuments(String query, RAGContext context) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(context, "context");
        // Same steps as execute without logging or formatting.
        var processedQuery = queryPreprocessor.apply(query);
        var documents = strategy.retrieve(processedQuery, context);
        if (reranker != null) {
            documents = reranker.apply(documents);
        }
        return documents;
    }

    /**
     * Returns the underlying retrieval strategy.
     */
    public RAGStrategy strategy() { return strategy; }

    /**
     * Returns the configured default retrieval context.
     */
    public RAGContext defaultContext() { return defaultContext; }

    /**
     * Numbers entries from 1 with a blank line between them and no trailing separator, e.g. "[1]
     * a\n\n[2] b". Only content is included; source, score and metadata are dropped. An empty list
     * gives "".
     */
    static String formatContext(List<RetrievedDocument> documents) {
        if (documents.isEmpty()) return "";
        var sb = new StringBuilder();
        for (int i = 0; i < documents.size(); i++) {
            var doc = documents.get(i);
            sb.append('[').append(i + 1).append("] ");
            sb.append(doc.content());
            if (i < documents.size() - 1) sb.append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Creates a new builder with the given strategy.
     */
    public static Builder builder(RAGStrategy strategy) {
        return new Builder(strategy);
    }

    /**
     * Fluent builder for {@link RAGPipeline}.
     */
    public static final class Builder {

        private final RAGStrategy strategy;
        private RAGContext defaultContext;
        private UnaryOperator<String> queryPreprocessor;
        private UnaryOperator<List<RetrievedDocument>> reranker;

        private Builder(RAGStrategy strategy) {
            this.strategy = Objects.requireNonNull(strategy, "strategy");
        }

        /**
         * Default context used when {@link #execute(String)} is called without explicit context.
         */
        public Builder defaultContext(RAGContext context) {
            this.defaultContext = Objects.requireNonNull(context, "context");
            return this;
        }

        /**
         * Optional query transformation applied before strategy execution.
         */
        public Builder queryPreprocessor(UnaryOperator<String> preprocessor) {
            this.queryPreprocessor = Objects.requireNonNull(preprocessor, "preprocessor");
            return this;
        }

        /**
         * Optional reranking applied after retrieval.
         */
        public Builder reranker(UnaryOperator<List<RetrievedDocument>> reranker) {
            this.reranker = Objects.requireNonNull(reranker, "reranker");
            return this;
        }

        /**
         * Builds the pipeline.
         */
        public RAGPipeline build() {
            return new RAGPipeline(this);
        }
    }
}
