/*
 * Retrieves with the original query and a capped set of expanded variants, all through one wrapped
 * base strategy, then merges the ranked lists by reciprocal-rank fusion. The expander is called
 * once per retrieval. Its variants are whitespace-normalized, deduplicated case-insensitively
 * against the original and each other, and capped at maxExpansions. Each document is keyed by
 * source plus entryId or content. A document's fused score sums 1/(61+rank) over every list that
 * holds it, and the copy with the highest base score is kept for output. The cancellation token is
 * checked around the expander call and around each base retrieval.
 */
package com.zalsavan.intelligence.rag;

import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Retrieves with expanded query variants and reciprocal-rank fusion.
 */
public final class MultiQueryRAGStrategy implements RAGStrategy {

    /** Comma-separated 0-based indexes of query variants that found this document. */
    public static final String QUERY_PROVENANCE_METADATA = "retrieval.queryIndexes";

    /** RRF score rendered with twelve decimal places. */
    public static final String FUSION_SCORE_METADATA = "retrieval.fusionScore";

    /**
     * Offset k in the fusion term 1/(k+rank+1). Rank 0 adds 1/61 ≈ 0.0164 and rank 9 adds 1/70 ≈
     * 0.0143, so agreement across lists outweighs a small lead in rank.
     */
    private static final int RRF_OFFSET = 60;
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private final RAGStrategy baseStrategy;
    private final QueryExpander expander;
    private final Search.QueryExpansion mode;
    private final String model;
    private final int maxExpansions;
    private final CancellationToken cancellationToken;

    public MultiQueryRAGStrategy(
        RAGStrategy baseStrategy,
        QueryExpander expander,
        Search.QueryExpansion mode,
        String model,
        int maxExpansions
    ) {
        this(baseStrategy, expander, mode, model, maxExpansions, CancellationToken.none());
    }

    public MultiQueryRAGStrategy(
        RAGStrategy baseStrategy,
        QueryExpander expander,
        Search.QueryExpansion mode,
        String model,
        int maxExpansions,
        CancellationToken cancellationToken
    ) {
        this.baseStrategy = Objects.requireNonNull(baseStrategy, "baseStrategy");
        this.expander = Objects.requireNonNull(expander, "expander");
        this.mode = Objects.requireNonNull(mode, "mode");
        // The model is stripped before the blank check below, so a whitespace-only model is
        // rejected.
        this.model = Objects.requireNonNull(model, "model").strip();
        this.cancellationToken = Objects.requireNonNull(cancellationToken, "cancellationToken");
        // QueryExpander.Request also rejects NONE, so checking here makes the error appear at
        // construction rather than at the first retrieval.
        if (mode == Search.QueryExpansion.NONE) {
            throw new IllegalArgumentException("MultiQueryRAGStrategy requires an expansion mode");
        }
        if (this.model.isEmpty()) {
            throw new IllegalArgumentException("query-expansion model must not be blank");
        }
        if (maxExpansions <= 0) {
            throw new IllegalArgumentException("maxExpansions must be positive: " + maxExpansions);
        }
        this.maxExpansions = maxExpansions;
    }

    @Override
    public String name() {
        return "multi-query-" + baseStrategy.name();
    }

    @Override
    public List<RetrievedDocument> retrieve(String query, RAGContext context) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(context, "context");
        // A blank query returns an empty list before the expander is called, since
        // QueryExpander.Request would reject a blank query.
        var original = normalize(query);
        if (original.isEmpty()) {
            return List.of();
        }
        cancellationToken.throwIfCancelled();

        var expansionRequest = new QueryExpander.Request(
            original,
            mode,
            model,
            maxExpansions,
            cancellationToken
        );
        var generated = expander.expand(expansionRequest);
        cancellationToken.throwIfCancelled();
        if (generated == null) {
            throw new IllegalStateException("QueryExpander " + expander.getClass().getName()
                + " returned null");
        }
        // The original is always at index 0, so query index 0 in the provenance metadata means the
        // original query.
        var queries = boundedQueries(original, generated);
        var fused = new LinkedHashMap<String, FusionCandidate>();
        // Running count of the documents seen in earlier lists, so firstSeen orders documents by
        // first appearance. If query 0 returns 5 documents, a new one at rank 2 of query 1 gets 5
        // + 2 = 7.
        var sequence = 0L;
        for (var queryIndex = 0; queryIndex < queries.size(); queryIndex++) {
            cancellationToken.throwIfCancelled();
            var retrievalQuery = queries.get(queryIndex);
            var retrieved = baseStrategy.retrieve(retrievalQuery, context);
            cancellationToken.throwIfCancelled();
            if (retrieved == null) {
                throw new IllegalStateException("RAG strategy " + baseStrategy.name()
                    + " returned null");
            }
            // Only the first, best-ranked occurrence of an identity in one list counts, so each
            // list adds at most one term per document. Skipped duplicates still take up rank
            // positions.
            var identitiesInQuery = new LinkedHashSet<String>();
            for (var rank = 0; rank < retrieved.size(); rank++) {
                var document = Objects.requireNonNull(retrieved.get(rank),
                    "RAG strategy returned a null document");
                var identity = identity(document);
                if (!identitiesInQuery.add(identity)) {
                    continue;
                }
                var candidate = fused.get(identity);
                if (candidate == null) {
                    candidate = new FusionCandidate(identity, document, sequence + rank);
                    fused.put(identity, candidate);
                }
                // Example: a document at rank 0 for query 0 and rank 2 for query 1 scores 1/61 +
                // 1/63 ≈ 0.032266.
                candidate.include(document, queryIndex, 1.0d / (RRF_OFFSET + rank + 1));
            }
            sequence += retrieved.size();
        }
        // Ties on fused score go to the higher representative score, then to the earlier
        // firstSeen, then to the identity string. The result is cut to context.maxResults, and
        // that same context also bounds each base list.
        return fused.values().stream()
            .sorted(Comparator.comparingDouble(FusionCandidate::fusionScore).reversed()
                .thenComparing(Comparator.comparingDouble(FusionCandidate::representativeScore)
                    .reversed())
                .thenComparingLong(FusionCandidate::firstSeen)
                .thenComparing(FusionCandidate::identity))
            .limit(context.maxResults())
            .map(FusionCandidate::toDocument)
            .toList();
    }

    /**
     * Blank or duplicate variants are skipped without using a slot. Once maxExpansions variants
     * are taken, later entries are not read. Example: with maxExpansions 2, original "Refund
     * policy" and variants ["refund  Policy", "returns", "", "refund rules"], the result is
     * ["Refund policy", "returns", "refund rules"].
     */
    private List<String> boundedQueries(String original, List<String> generated) {
        var queries = new ArrayList<String>(maxExpansions + 1);
        queries.add(original);
        var seen = new LinkedHashSet<String>();
        seen.add(canonical(original));
        for (var generatedQuery : generated) {
            if (generatedQuery == null) {
                throw new IllegalStateException("QueryExpander " + expander.getClass().getName()
                    + " returned a null query");
            }
            var normalized = normalize(generatedQuery);
            if (normalized.isEmpty() || !seen.add(canonical(normalized))) {
                continue;
            }
            queries.add(normalized);
            if (queries.size() == maxExpansions + 1) {
                break;
            }
        }
        return List.copyOf(queries);
    }

    private static String normalize(String query) {
        // Strips the ends and turns each run of whitespace into one space, so "  a \t b " becomes
        // "a b".
        return WHITESPACE.matcher(query.strip()).replaceAll(" ");
    }

    private static String canonical(String query) {
        // Used only for deduplication. Retrievals still use each query in its normalized original
        // case.
        return query.toLowerCase(Locale.ROOT);
    }

    /**
     * A non-blank entryId takes priority. The NUL separator keeps source "a" with id "bc" apart
     * from source "ab" with id "bc". Without an entryId, equal text from the same source merges.
     */
    private static String identity(RetrievedDocument document) {
        var entryId = document.metadata().get("entryId");
        if (entryId != null && !entryId.isBlank()) {
            return "entry:" + document.source() + '\0' + entryId;
        }
        return "document:" + document.source() + '\0' + document.content();
    }

    /**
     * Mutable accumulator with one instance per identity, created and discarded within a single
     * retrieve call.
     */
    private static final class FusionCandidate {
        private final String identity;
        private final long firstSeen;
        /**
         * Insertion order equals ascending query index, because the queries are retrieved in index
         * order.
         */
        private final Set<Integer> queryIndexes = new LinkedHashSet<>();
        private RetrievedDocument representative;
        private double fusionScore;

        private FusionCandidate(String identity, RetrievedDocument representative, long firstSeen) {
            this.identity = identity;
            this.representative = representative;
            this.firstSeen = firstSeen;
        }

        private void include(RetrievedDocument document, int queryIndex, double reciprocalRank) {
            fusionScore += reciprocalRank;
            queryIndexes.add(queryIndex);
            // The comparison is strict, so on equal scores the earliest-seen copy stays the
            // representative.
            if (document.score() > representative.score()) {
                representative = document;
            }
        }

        private String identity() {
            return identity;
        }

        private double fusionScore() {
            return fusionScore;
        }

        private double representativeScore() {
            return representative.score();
        }

        private long firstSeen() {
            return firstSeen;
        }

        private RetrievedDocument toDocument() {
            // Copies the representative's metadata and sets the two retrieval keys, overwriting
            // any existing values. For the earlier example this gives "0,1" and "0.032266458496".
            // The returned score is the representative's base score, not the fusion score.
            var metadata = new LinkedHashMap<>(representative.metadata());
            metadata.put(QUERY_PROVENANCE_METADATA, queryIndexes.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",")));
            metadata.put(FUSION_SCORE_METADATA,
                String.format(Locale.ROOT, "%.12f", fusionScore));
            return new RetrievedDocument(
                representative.content(),
                representative.source(),
                representative.score(),
                metadata
            );
        }
    }
}
