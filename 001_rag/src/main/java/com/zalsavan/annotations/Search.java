package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a role, agent or action searches its knowledge. The values reach the retrieval module as a
 * {@code com.zalsavan.rag.RetrievalConfig}. String members are never null; blank means "not set".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Search {

    /** Retrieval strategy. */
    enum Strategy {
        /** Vector similarity. */
        SEMANTIC,
        /** BM25 keywords. */
        KEYWORD,
        /** BM25 + vector (+ graph) with reciprocal-rank fusion. */
        HYBRID,
        /** SEMANTIC over the query and expanded variants. */
        MULTI_QUERY,
        /** Vector hits expanded to their ancestors. */
        HIERARCHICAL,
        /** Vector hits weighted by recency. */
        TEMPORAL,
        /** Vectorless descent of the document tree by a navigator model. */
        REASONING,
        /** Seeds and neighbours in a graph store. */
        GRAPH
    }

    /** Query expansion before retrieval. */
    enum QueryExpansion {
        NONE,
        /** A model writes alternate queries; results are fused. */
        MULTI_QUERY
    }

    /** What a failed load or search does. */
    enum FallbackAction {
        /** The failure is raised. */
        FAIL,
        /** The failed source or search is skipped with a warning. */
        CONTINUE,
        /** A stale cached result is served, within the configured staleness. */
        USE_CACHE,
        /** The search is retried once with KEYWORD. */
        RETRY_SIMPLE
    }

    Strategy strategy() default Strategy.SEMANTIC;

    /** The action parameter holding the query; blank binds positionally. */
    String queryParam() default "";

    /** Token budget of the assembled context; positive. */
    int contextWindow() default 4096;

    /** Template of one rendered document, with {@code ${content}}, {@code ${source}}, {@code ${score}}. */
    String contextFormat() default "${content}";

    /** Similarity in [0, 1] above which two results count as duplicates. */
    double dedupeThreshold() default 0.95;

    boolean rerank() default false;

    /** Required when {@link #rerank()} is true. */
    String rerankerModel() default "";

    QueryExpansion queryExpansion() default QueryExpansion.NONE;

    /** Required when query expansion is active. */
    String queryExpansionModel() default "";

    FallbackAction onFailure() default FallbackAction.FAIL;
}
