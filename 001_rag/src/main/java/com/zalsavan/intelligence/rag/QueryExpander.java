package com.zalsavan.intelligence.rag;

import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationToken;

import java.util.List;
import java.util.Objects;

/**
 * Bounded query-expansion boundary for multi-query retrieval.
 *
 * <p>Implementations should return no more than {@code maxExpansions} alternate
 * queries. The retrieval strategy ignores additional values instead of paying
 * the retrieval cost of unbounded provider output.</p>
 */
public interface QueryExpander {

    /** Returns whether this expander can safely execute the declared mode/model pair. */
    boolean supports(Search.QueryExpansion mode, String model);

    /** Produces at most {@code request.maxExpansions()} alternate retrieval queries. */
    List<String> expand(Request request);

    /** Validated immutable expansion request. */
    record Request(
        String query,
        Search.QueryExpansion mode,
        String model,
        int maxExpansions,
        CancellationToken cancellationToken
    ) {

        /**
         * Query and model are stripped before their blank checks, so whitespace-only values fail
         * here. Interior whitespace is kept as given. NONE is rejected because expansion with no
         * mode has nothing to do.
         */
        public Request {
            Objects.requireNonNull(query, "query");
            Objects.requireNonNull(mode, "mode");
            Objects.requireNonNull(model, "model");
            Objects.requireNonNull(cancellationToken, "cancellationToken");
            query = query.strip();
            model = model.strip();
            if (query.isEmpty()) {
                throw new IllegalArgumentException("query-expansion query must not be blank");
            }
            if (mode == Search.QueryExpansion.NONE) {
                throw new IllegalArgumentException("query-expansion mode must not be NONE");
            }
            if (model.isEmpty()) {
                throw new IllegalArgumentException("query-expansion model must not be blank");
            }
            // A positive bound lets callers size for maxExpansions + 1 queries including the
            // original.
            if (maxExpansions <= 0) {
                throw new IllegalArgumentException("maxExpansions must be positive: "
                    + maxExpansions);
            }
        }
    }
}
