package com.zalsavan.rag;

import com.zalsavan.annotations.Search;

import java.util.List;

/**
 * The {@link Search} settings of one search as a value, plus the sources it searches (empty: all)
 * and the settings {@code @Search} does not carry, which keep the builder's defaults. The retrieval
 * runtime validates the values; this type only carries them.
 *
 * @param cacheTTL     seconds a cached result stays fresh
 * @param maxStaleness seconds a stale result may be served under USE_CACHE; -1: no ceiling
 */
public record RetrievalConfig(List<String> sources, Search.Strategy strategy, int topK, double minScore,
                              boolean rerank, String rerankerModel, int topN, boolean deduplicate,
                              double dedupeThreshold, Search.QueryExpansion queryExpansion,
                              String queryExpansionModel, int expandedQueries, String navigatorModel,
                              boolean cache, int cacheTTL, int maxStaleness, Search.FallbackAction onFailure,
                              String queryParam, int contextWindow, boolean includeSpec, String contextFormat) {

    public RetrievalConfig {
        sources = List.copyOf(sources);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The settings of {@code search}, over all sources. */
    public static RetrievalConfig from(Search search) {
        return builder().strategy(search.strategy()).rerank(search.rerank()).rerankerModel(search.rerankerModel())
                .dedupeThreshold(search.dedupeThreshold()).queryExpansion(search.queryExpansion())
                .queryExpansionModel(search.queryExpansionModel()).onFailure(search.onFailure())
                .queryParam(search.queryParam()).contextWindow(search.contextWindow())
                .contextFormat(search.contextFormat()).build();
    }

    /** The same settings over {@code names}. */
    public RetrievalConfig withSources(List<String> names) {
        return new RetrievalConfig(names, strategy, topK, minScore, rerank, rerankerModel, topN, deduplicate,
                dedupeThreshold, queryExpansion, queryExpansionModel, expandedQueries, navigatorModel, cache,
                cacheTTL, maxStaleness, onFailure, queryParam, contextWindow, includeSpec, contextFormat);
    }

    /**
     * Builds a config over all sources; unset values keep defaults that match {@code @Search}'s, and
     * minScore 0, expandedQueries 3, no navigator model, no staleness ceiling and includeSpec are fixed.
     */
    public static final class Builder {

        private Search.Strategy strategy = Search.Strategy.SEMANTIC;
        private int topK = 5;
        private boolean rerank;
        private String rerankerModel = "";
        private int topN = 5;
        private boolean deduplicate;
        private double dedupeThreshold = 0.95;
        private Search.QueryExpansion queryExpansion = Search.QueryExpansion.NONE;
        private String queryExpansionModel = "";
        private boolean cache;
        private int cacheTTL = 300;
        private Search.FallbackAction onFailure = Search.FallbackAction.FAIL;
        private String queryParam = "";
        private int contextWindow = 4096;
        private String contextFormat = "${content}";

        private Builder() {
        }

        public Builder strategy(Search.Strategy value) { strategy = value; return this; }
        public Builder topK(int value) { topK = value; return this; }
        public Builder rerank(boolean value) { rerank = value; return this; }
        public Builder rerankerModel(String value) { rerankerModel = value; return this; }
        public Builder topN(int value) { topN = value; return this; }
        public Builder deduplicate(boolean value) { deduplicate = value; return this; }
        public Builder dedupeThreshold(double value) { dedupeThreshold = value; return this; }
        public Builder queryExpansion(Search.QueryExpansion value) { queryExpansion = value; return this; }
        public Builder queryExpansionModel(String value) { queryExpansionModel = value; return this; }
        public Builder cache(boolean value) { cache = value; return this; }
        public Builder cacheTTL(int value) { cacheTTL = value; return this; }
        public Builder onFailure(Search.FallbackAction value) { onFailure = value; return this; }
        public Builder queryParam(String value) { queryParam = value; return this; }
        public Builder contextWindow(int value) { contextWindow = value; return this; }
        public Builder contextFormat(String value) { contextFormat = value; return this; }

        public RetrievalConfig build() {
            return new RetrievalConfig(List.of(), strategy, topK, 0, rerank, rerankerModel, topN, deduplicate,
                    dedupeThreshold, queryExpansion, queryExpansionModel, 3, "", cache, cacheTTL, -1, onFailure,
                    queryParam, contextWindow, true, contextFormat);
        }
    }
}
