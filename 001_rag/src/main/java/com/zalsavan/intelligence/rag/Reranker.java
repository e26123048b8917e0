package com.zalsavan.intelligence.rag;

import java.util.List;
import java.util.Objects;

/**
 * Optional post-retrieval relevance refinement.
 *
 * <p>Implementations receive candidates already retrieved. They must not
 * mutate identifiers or fetch additional candidates.</p>
 */
public interface Reranker {

    /** Returns a no-op reranker that supports no model and returns candidates unchanged. */
    static Reranker noOp() {
        // Shared stateless instance; it supports no model and returns the request's documents as
        // given.
        return NoOpReranker.INSTANCE;
    }

    /** Returns whether this implementation can safely execute {@code model}. */
    boolean supports(String model);

    /**
     * Returns a permutation or relevance-filtered subset of the request
     * candidates.
     */
    List<RetrievedDocument> rerank(Request request);

    /** Validated immutable rerank request. */
    record Request(String query, List<RetrievedDocument> documents, String model, int topN) {

        /**
         * Query is null-checked but may be blank; model is stripped before its blank check.
         */
        public Request {
            Objects.requireNonNull(query, "query");
            Objects.requireNonNull(documents, "documents");
            Objects.requireNonNull(model, "model");
            model = model.strip();
            if (model.isEmpty()) {
                throw new IllegalArgumentException("reranker model must not be blank");
            }
            // Positive topN is required even though the no-op implementation ignores it.
            if (topN <= 0) {
                throw new IllegalArgumentException("topN must be positive: " + topN);
            }
            // Copied last so the request never reflects later changes to the caller's list.
            // List.copyOf also rejects null elements.
            documents = List.copyOf(documents);
        }
    }
}
