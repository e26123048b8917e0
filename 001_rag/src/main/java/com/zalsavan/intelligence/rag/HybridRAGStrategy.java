/*
 * Answers a query by merging BM25 and vector rankings, and optionally graph-neighbourhood hits,
 * through reciprocal-rank fusion, then records on each result which streams produced it. With no
 * graph strategy, retrieve hands the combined retriever to MemoryRAGStrategySupport and only adds
 * fixed stream labels afterwards. With a graph strategy, retrieve sizes one per-stream candidate
 * count and queries all three sources. fuseStreams then keys graph hits by graphIdentity so they
 * share an id space with BM25 and vector entries. toHybridDocuments walks the fused order,
 * applying the score floor, metadata filters and the maxResults cap.
 */
package com.zalsavan.intelligence.rag;

import com.zalsavan.memory.advanced.BM25Index;
import com.zalsavan.memory.advanced.HybridMemoryRetriever;
import com.zalsavan.memory.advanced.ReciprocalRankFusion;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Hybrid retrieval over BM25 and a vector store with reciprocal-rank fusion.
 *
 * <p>The BM25+vector constructors retrieve without a graph stream. The BM25, vector, and
 * {@link GraphRAGStrategy} constructor adds graph-backed cross-document retrieval as a
 * third in-process stream. Graph provenance metadata survives only for entries selected by
 * the final fused ranking.</p>
 *
 * <p>When no graph store is supplied, every result carries
 * {@code retrievalStreams = "bm25,vector"} plus {@code graphStream = "skipped"}.
 * Graph-store deployments report only streams represented in the final fused result with
 * {@code graphStream = "fused"}.</p>
 */
public final class HybridRAGStrategy implements RAGStrategy {

    /** Metadata listing contributing streams in stable BM25, vector, graph order. */
    public static final String METADATA_STREAMS = "retrievalStreams";

    /** Metadata describing whether graph evidence participated in fusion. */
    public static final String METADATA_GRAPH_STREAM = "graphStream";

    /** BM25 stream name. */
    public static final String STREAM_BM25 = "bm25";

    /** Vector-store stream name. */
    public static final String STREAM_VECTOR = "vector";

    /** Graph-neighborhood stream name. */
    public static final String STREAM_GRAPH = "graph";

    /**
     * Per-stream over-fetch factor: with a candidate limit of 5, each stream is asked for 15
     * entries, so fusion ranks deeper lists than the final cap.
     */
    private static final int CANDIDATE_MULTIPLIER = 3;

    private final HybridMemoryRetriever hybridRetriever;
    /**
     * bm25Index and vectorStore are null when the strategy is built from an existing retriever.
     * retrieve reads them only when graphStrategy is non-null, and only the three-stream
     * constructor sets graphStrategy, which also sets both of these.
     */
    private final BM25Index bm25Index;
    private final VectorMemoryStore vectorStore;
    private final GraphRAGStrategy graphStrategy;
    /**
     * Fixed by the constructor: FUSED only in the three-stream constructor, SKIPPED_NO_GRAPH_STORE
     * otherwise. Its metadata value is written onto every returned document.
     */
    private final HybridGraphStream graphStream;

    /**
     * Creates the BM25 and vector strategy without graph retrieval.
     *
     * @param bm25Index keyword index
     * @param vectorStore embedding store
     */
    public HybridRAGStrategy(BM25Index bm25Index, VectorMemoryStore vectorStore) {
        Objects.requireNonNull(bm25Index, "bm25Index");
        Objects.requireNonNull(vectorStore, "vectorStore");
        this.hybridRetriever = new HybridMemoryRetriever(bm25Index, vectorStore);
        this.bm25Index = bm25Index;
        this.vectorStore = vectorStore;
        this.graphStrategy = null;
        this.graphStream = HybridGraphStream.SKIPPED_NO_GRAPH_STORE;
    }

    /**
     * Creates a two-stream strategy from an existing retriever.
     *
     * @param hybridRetriever BM25+vector retriever
     */
    public HybridRAGStrategy(HybridMemoryRetriever hybridRetriever) {
        // The retriever's own candidateCount stands in for the index and store sizes, which this
        // constructor does not keep.
        this.hybridRetriever = Objects.requireNonNull(hybridRetriever, "hybridRetriever");
        this.bm25Index = null;
        this.vectorStore = null;
        this.graphStrategy = null;
        this.graphStream = HybridGraphStream.SKIPPED_NO_GRAPH_STORE;
    }

    /**
     * Creates a three-stream BM25, vector, and graph retrieval strategy.
     *
     * @param bm25Index keyword index
     * @param vectorStore embedding store
     * @param graphStrategy graph-backed strategy built over the graph store
     */
    public HybridRAGStrategy(
            BM25Index bm25Index,
            VectorMemoryStore vectorStore,
            GraphRAGStrategy graphStrategy
    ) {
        this.bm25Index = Objects.requireNonNull(bm25Index, "bm25Index");
        this.vectorStore = Objects.requireNonNull(vectorStore, "vectorStore");
        this.graphStrategy = Objects.requireNonNull(graphStrategy, "graphStrategy");
        this.hybridRetriever = new HybridMemoryRetriever(bm25Index, vectorStore);
        this.graphStream = HybridGraphStream.FUSED;
    }

    /** @return configured graph stream behavior */
    public HybridGraphStream graphStream() {
        return graphStream;
    }

    @Override
    public String name() {
        return "hybrid";
    }

    @Override
    public List<RetrievedDocument> retrieve(String query, RAGContext context) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(context, "context");
        // Two-stream path. The helper returns an empty list when the retriever reports zero
        // candidates. It checks metadata filters against tier and entryId only, before
        // annotateTwoStream adds the stream labels, so every result is labelled "bm25,vector".
        if (graphStrategy == null) {
            return annotateTwoStream(MemoryRAGStrategySupport.retrieve(
                    context,
                    hybridRetriever.candidateCount(),
                    candidateLimit -> hybridRetriever.search(query, candidateLimit)));
        }

        // addExact throws ArithmeticException on int overflow. An entry present in both index and
        // store is counted twice, so the sum is an upper bound. When both are empty, maxResults is
        // used instead, so the graph stream is still asked for hits.
        int available = Math.addExact(bm25Index.size(), vectorStore.size());
        if (available == 0) {
            available = context.maxResults();
        }
        // Example: sizes 40 and 40 with maxResults 5. With no filters the limit is min(5, 80) = 5,
        // giving perStream 15. With filters it is 80, giving perStream 240, so lower-ranked filter
        // matches can survive.
        int candidateLimit = context.metadataFilters().isEmpty()
                ? Math.min(context.maxResults(), available)
                : available;
        int perStream = Math.multiplyExact(candidateLimit, CANDIDATE_MULTIPLIER);
        List<ScoredEntry> bm25 = Objects.requireNonNull(
                bm25Index.search(query, perStream),
                "BM25 search returned null");
        List<ScoredEntry> vector = Objects.requireNonNull(
                vectorStore.search(query, perStream),
                "vector search returned null");
        // The graph strategy gets its own context with the perStream cap, a zero score floor and
        // no filters. The caller's floor and filters are applied once, to the fused scores and the
        // final metadata.
        List<RetrievedDocument> graphHits = Objects.requireNonNull(
                graphStrategy.retrieve(query, new RAGContext(perStream, 0.0D, Map.of())),
                "graph retrieve returned null");
        return fuseStreams(bm25, vector, graphHits, context, graphStream);
    }

    private List<RetrievedDocument> annotateTwoStream(List<RetrievedDocument> documents) {
        return documents.stream()
                .map(document -> withHybridMetadata(document, STREAM_BM25 + "," + STREAM_VECTOR, graphStream))
                .toList();
    }

    /** Fuses BM25, vector and graph rankings into hybrid result documents. */
    static List<RetrievedDocument> fuseStreams(
            List<ScoredEntry> bm25,
            List<ScoredEntry> vector,
            List<RetrievedDocument> graphHits,
            RAGContext context,
            HybridGraphStream graphStream
    ) {
        Objects.requireNonNull(bm25, "bm25");
        Objects.requireNonNull(vector, "vector");
        Objects.requireNonNull(graphHits, "graphHits");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(graphStream, "graphStream");
        Map<String, RetrievedDocument> graphById = new LinkedHashMap<>();
        List<ScoredEntry> graphEntries = new ArrayList<>(graphHits.size());
        for (RetrievedDocument hit : graphHits) {
            Objects.requireNonNull(hit, "graphHits contained null");
            String id = graphIdentity(hit);
            // When several graph hits share an identity, the first one's metadata is the one kept.
            // Each hit is still added to graphEntries.
            graphById.putIfAbsent(id, hit);
            // Graph hits become SEMANTIC-tier entries whose id is the graph identity. That lets a
            // node id or source that also appears in BM25 or vector results fuse with them.
            graphEntries.add(new ScoredEntry(
                    new MemoryEntry(id, hit.content(), MemoryTier.SEMANTIC),
                    hit.score()));
        }

        // Stream membership is recorded before fusion so each result can report its sources.
        Set<String> bm25Ids = identities(bm25);
        Set<String> vectorIds = identities(vector);
        ReciprocalRankFusion rrf = new ReciprocalRankFusion();
        // Without filters, fusion can stop at maxResults. With filters, every fused entry is kept,
        // because matching happens only later in toHybridDocuments.
        int fuseLimit = context.metadataFilters().isEmpty()
                ? context.maxResults()
                : Integer.MAX_VALUE;
        List<ScoredEntry> fused = rrf.fuseNormalized(fuseLimit, bm25, vector, graphEntries);
        return toHybridDocuments(fused, bm25Ids, vectorIds, graphById, context, graphStream);
    }

    private static List<RetrievedDocument> toHybridDocuments(
            List<ScoredEntry> fused,
            Set<String> bm25Ids,
            Set<String> vectorIds,
            Map<String, RetrievedDocument> graphById,
            RAGContext context,
            HybridGraphStream graphStream
    ) {
        List<RetrievedDocument> documents = new ArrayList<>(
                Math.min(fused.size(), context.maxResults()));
        for (ScoredEntry scored : fused) {
            // The floor is compared with the fused score, not with any original stream score.
            if (scored.score() < context.minScore()) {
                continue;
            }
            String id = scored.entry().id();
            RetrievedDocument graphHit = graphById.get(id);
            Map<String, String> metadata = new LinkedHashMap<>();
            metadata.put("tier", scored.entry().tier().name());
            metadata.put("entryId", id);
            if (graphHit != null) {
                for (Map.Entry<String, String> entry : graphHit.metadata().entrySet()) {
                    // Graph metadata is merged in. Keys starting with "graph" always overwrite.
                    // Other keys, such as a graph hit's own tier or entryId, are added only if
                    // absent, so the fused entry's values win.
                    if (entry.getKey().startsWith("graph")
                            || !metadata.containsKey(entry.getKey())) {
                        metadata.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // Streams are listed in fixed BM25, vector, graph order. For example, an id found only
            // in the vector and graph lists gets "vector,graph".
            List<String> streams = new ArrayList<>(3);
            if (bm25Ids.contains(id)) {
                streams.add(STREAM_BM25);
            }
            if (vectorIds.contains(id)) {
                streams.add(STREAM_VECTOR);
            }
            if (graphHit != null) {
                streams.add(STREAM_GRAPH);
            }
            metadata.put(METADATA_STREAMS, String.join(",", streams));
            metadata.put(METADATA_GRAPH_STREAM, graphStream.metadataValue());
            // Filters run after the stream labels are set, so on this path callers can filter on
            // retrievalStreams or graphStream.
            if (!matches(metadata, context.metadataFilters())) {
                continue;
            }
            documents.add(new RetrievedDocument(
                    scored.entry().content(),
                    id,
                    scored.score(),
                    metadata));
            // Stops once the cap is reached, so remaining fused entries are never converted.
            if (documents.size() == context.maxResults()) {
                break;
            }
        }
        // Returns an immutable copy.
        return List.copyOf(documents);
    }

    private static RetrievedDocument withHybridMetadata(
            RetrievedDocument document,
            String streams,
            HybridGraphStream graphStream
    ) {
        // The source document's metadata is copied, and its existing retrievalStreams or
        // graphStream values are overwritten.
        Map<String, String> metadata = new LinkedHashMap<>(document.metadata());
        metadata.put(METADATA_STREAMS, streams);
        metadata.put(METADATA_GRAPH_STREAM, graphStream.metadataValue());
        return new RetrievedDocument(
                document.content(),
                document.source(),
                document.score(),
                metadata);
    }

    private static Set<String> identities(List<ScoredEntry> entries) {
        Set<String> ids = new LinkedHashSet<>();
        for (ScoredEntry scored : entries) {
            // A null in a ranked list fails fast with a NullPointerException here.
            Objects.requireNonNull(scored, "ranked list contained null");
            ids.add(scored.entry().id());
        }
        return ids;
    }

    static String graphIdentity(RetrievedDocument document) {
        // A non-blank graphNodeId wins. For example, metadata graphNodeId "n7" gives "n7", while a
        // blank or missing value falls back to the document's source.
        String nodeId = document.metadata().get("graphNodeId");
        if (nodeId != null && !nodeId.isBlank()) {
            return nodeId;
        }
        return document.source();
    }

    private static boolean matches(Map<String, String> metadata, Map<String, String> filters) {
        // Each filter key must be present with an equal value. An empty filter map matches every
        // document.
        return filters.entrySet().stream().allMatch(filter ->
                metadata.containsKey(filter.getKey())
                        && Objects.equals(metadata.get(filter.getKey()), filter.getValue()));
    }
}
