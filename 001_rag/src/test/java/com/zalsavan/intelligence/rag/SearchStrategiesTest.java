/*
 * Runs each search strategy end to end over small in-memory indexes and asserts ranks, scores and
 * metadata. The static helpers build a hashed bag-of-words embedding, a vector store, a BM25 index
 * and hierarchy nodes. SearchErrorPathsTest imports CORPUS, keywordIndex and node, so editing them
 * changes both test classes. Each test builds fresh indexes; only the keyword test changes its
 * index partway through, to show how a repeated id is replaced. The graph, hierarchy and temporal
 * tests use fixed parameters, and the asserted numbers follow from them as traced below.
 */
package com.zalsavan.intelligence.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.annotations.Search;
import com.zalsavan.intelligence.rag.graph.GraphStore;
import com.zalsavan.intelligence.rag.graph.InMemoryGraphStore;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyIndex;
import com.zalsavan.intelligence.rag.temporal.TemporalIndex;
import com.zalsavan.memory.advanced.BM25Index;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** One test per search strategy, through the real strategies over small in-memory indexes. */
class SearchStrategiesTest {

    /** Bag of words hashed into 256 buckets: a deterministic stand-in for an embedding model. */
    static final EmbeddingFunction BAG_OF_WORDS = text -> {
        // One counter per bucket; a word adds 1 to bucket floorMod(hashCode, 256). floorMod keeps
        // a negative hash code in 0..255, where % would give a negative index.
        float[] vector = new float[256];
        // Lowercasing and then splitting on runs of characters other than a-z and 0-9 can leave an
        // empty first token (for text such as "!!!"); the isEmpty check skips it.
        for (String word : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (!word.isEmpty()) vector[Math.floorMod(word.hashCode(), 256)]++;
        }
        return vector;
    };

    /**
     * "cat" occurs as a word only in e1, since e2 says "cats"; e3 shares no word with e1 or e2.
     * Several assertions here and in SearchErrorPathsTest depend on these exact words.
     */
    static final Map<String, String> CORPUS = Map.of(
            "e1", "the cat sat on the mat",
            "e2", "dogs chase cats in the park",
            "e3", "stock markets fell sharply today");

    static VectorMemoryStore vectorStore(Map<String, String> entries) {
        VectorMemoryStore store = new VectorMemoryStore(BAG_OF_WORDS);
        // Every entry goes in as SEMANTIC, which is why the vector test expects a tier of SEMANTIC
        // in the hit metadata.
        entries.forEach((id, text) -> store.add(new MemoryEntry(id, text, MemoryTier.SEMANTIC)));
        return store;
    }

    static BM25Index keywordIndex(Map<String, String> entries) {
        BM25Index index = new BM25Index();
        entries.forEach((id, text) -> index.add(new MemoryEntry(id, text, MemoryTier.SEMANTIC)));
        return index;
    }

    static List<String> sources(List<RetrievedDocument> documents) {
        return documents.stream().map(RetrievedDocument::source).toList();
    }

    static RetrievedDocument node(String id, String parent, String title) {
        // The map is copied into a HashMap because Map.of is immutable and the parent key may
        // still have to be added.
        Map<String, String> metadata = new java.util.HashMap<>(Map.of("hierarchyId", id, "reasoningTitle", title));
        // A null parent leaves out hierarchyParentId altogether, which makes the node a root.
        if (parent != null) metadata.put("hierarchyParentId", parent);
        return new RetrievedDocument("text of " + id, "handbook", 0.0, metadata);
    }

    @Test
    void vectorSearchRanksByCosineAndFiltersOnEntryMetadata() {
        VectorRAGStrategy strategy = new VectorRAGStrategy(vectorStore(CORPUS));

        // "cat on a mat" shares cat, on and mat with e1, so e1 ranks first; the limit of 2 caps
        // the list at two hits.
        List<RetrievedDocument> hits = strategy.retrieve("cat on a mat", new RAGContext(2));
        assertEquals("e1", hits.getFirst().source());
        assertEquals(Map.of("tier", "SEMANTIC", "entryId", "e1"), hits.getFirst().metadata());
        assertEquals(2, hits.size());
        // The entryId filter keeps only e3 even though e3 shares no word with "cat": filtering on
        // metadata takes precedence over relevance here.
        assertEquals(List.of("e3"), sources(strategy.retrieve("cat",
                new RAGContext(1, 0.0, Map.of("entryId", "e3")))));
        // Text without words embeds to the zero vector: scores are 0, not NaN.
        assertEquals(0.0, strategy.retrieve("!!!", new RAGContext(1)).getFirst().score());
    }

    @Test
    void keywordSearchReturnsOnlyEntriesSharingATermAndReplacesARepeatedId() {
        // Only e3 holds either "markets" or "today", so it is the only entry the first search
        // returns.
        BM25Index index = keywordIndex(CORPUS);
        KeywordRAGStrategy strategy = new KeywordRAGStrategy(index);

        assertEquals(List.of("e3"), sources(strategy.retrieve("markets today", new RAGContext(5))));
        // Adding a second entry with id e1 replaces the old e1 and does not add one: the size
        // stays 3, and "mat" (gone with the old text) then finds nothing.
        index.add(new MemoryEntry("e1", "markets rallied", MemoryTier.SEMANTIC));
        List<RetrievedDocument> hits = strategy.retrieve("markets today", new RAGContext(5));
        assertEquals(List.of("e3", "e1"), sources(hits));
        // e3 matches both query terms and the new e1 only "markets", so e3 must score higher.
        assertTrue(hits.get(0).score() > hits.get(1).score());
        assertEquals(3, index.size());
        assertEquals(List.of(), sources(strategy.retrieve("mat", new RAGContext(5))));
    }

    @Test
    void hybridSearchFusesBm25VectorAndGraphStreams() {
        BM25Index keywords = keywordIndex(CORPUS);
        VectorMemoryStore vectors = vectorStore(CORPUS);

        // With no graph strategy given, the graph stream is reported as "skipped" rather than left
        // out of the metadata.
        RetrievedDocument top = new HybridRAGStrategy(keywords, vectors).retrieve("cat", new RAGContext(3)).getFirst();
        assertEquals("e1", top.source());
        assertEquals(1.0, top.score(), 1e-9); // first in both streams
        assertEquals("bm25,vector", top.metadata().get(HybridRAGStrategy.METADATA_STREAMS));
        assertEquals("skipped", top.metadata().get(HybridRAGStrategy.METADATA_GRAPH_STREAM));

        InMemoryGraphStore graph = new InMemoryGraphStore();
        // The node's third field, "pets", is its source; the graph strategy below is limited to
        // that source.
        GraphStore.Node cat = new GraphStore.Node("e1", CORPUS.get("e1"), "pets", Map.of());
        graph.putNode(cat);
        // e4 exists only in the graph and in neither index, so only the graph stream can return
        // it.
        graph.putEdge(new GraphStore.Edge("x", "e1", "e4", "related", 1.0, Map.of()),
                new GraphStore.Node("e4", "feline facts", "pets", Map.of()));
        HybridRAGStrategy hybrid = new HybridRAGStrategy(keywords, vectors,
                new GraphRAGStrategy("memory", graph, Set.of("pets"), 2, 0.85, 1024));

        List<RetrievedDocument> hits = hybrid.retrieve("cat", new RAGContext(5));
        assertEquals("e1", hits.getFirst().source());
        assertEquals("bm25,vector,graph", hits.getFirst().metadata().get(HybridRAGStrategy.METADATA_STREAMS));
        // e4 is one hop from the seed e1, comes from the graph stream alone and is marked "fused"
        // because a graph stream took part.
        RetrievedDocument neighbour = hits.stream().filter(hit -> hit.source().equals("e4")).findFirst().orElseThrow();
        assertEquals("graph", neighbour.metadata().get(HybridRAGStrategy.METADATA_STREAMS));
        assertEquals("fused", neighbour.metadata().get(HybridRAGStrategy.METADATA_GRAPH_STREAM));
        assertEquals("1", neighbour.metadata().get("graphHops"));
    }

    @Test
    void multiQuerySearchFusesTheOriginalAndExpandedQueries() {
        // Collects each request so the test can check the cap the strategy passes to the expander.
        List<QueryExpander.Request> requests = new ArrayList<>();
        QueryExpander expander = new QueryExpander() {
            public boolean supports(Search.QueryExpansion mode, String model) {
                return true;
            }

            public List<String> expand(Request request) {
                requests.add(request);
                return List.of("cat", " CAT ", "markets", "dogs"); // a repeat, then one past the cap
            }
        };
        MultiQueryRAGStrategy strategy = new MultiQueryRAGStrategy(new KeywordRAGStrategy(keywordIndex(CORPUS)),
                expander, Search.QueryExpansion.MULTI_QUERY, "expander-model", 2);

        // "feline" matches no entry, so every hit comes from an expanded query: "cat" finds e1 and
        // "markets" finds e3.
        List<RetrievedDocument> hits = strategy.retrieve("feline", new RAGContext(5));
        // Equal fusion scores: the higher BM25 score (the shorter entry) comes first.
        assertEquals(List.of("e3", "e1"), sources(hits));
        // The provenance values equal each hit's query position, counting the original as 0: "cat"
        // is 1 and "markets" is 2.
        assertEquals("2", hits.get(0).metadata().get(MultiQueryRAGStrategy.QUERY_PROVENANCE_METADATA));
        assertEquals("1", hits.get(1).metadata().get(MultiQueryRAGStrategy.QUERY_PROVENANCE_METADATA));
        assertEquals(2, requests.getFirst().maxExpansions());
        // The name joins "multi-query" with the name of the wrapped keyword strategy.
        assertEquals("multi-query-keyword", strategy.name());
    }

    @Test
    void hierarchicalSearchAddsDecayedAncestorsOfAHit() {
        VectorMemoryStore store = vectorStore(Map.of("s1", "refund policy details",
                "ch1", "chapter about payments", "book", "staff handbook"));
        HierarchyIndex index = new HierarchyIndex(List.of(
                node("book", null, "Handbook"), node("ch1", "book", "Payments"), node("s1", "ch1", "Refunds")));
        // validate runs before the strategy uses the index, so a broken tree would fail here and
        // not during search.
        index.validate();
        // Depth 1 with a factor of 0.5: only the direct parent of a hit is added, at half the
        // hit's score.
        HierarchicalRAGStrategy strategy = new HierarchicalRAGStrategy(new VectorRAGStrategy(store), index,
                Set.of(), 1, 0.5);

        List<RetrievedDocument> hits = strategy.retrieve("refund policy", new RAGContext(3));
        assertEquals("s1", hits.get(0).metadata().get("hierarchyId"));
        RetrievedDocument parent = hits.get(1);
        assertEquals("s1 -> ch1", parent.metadata().get("hierarchyPath"));
        // book is two levels above s1, past depth 1, so the walk stops and records MAX_DEPTH on
        // the parent it added.
        assertEquals("MAX_DEPTH", parent.metadata().get("hierarchyStopReason")); // book is not reached
        assertEquals(hits.get(0).score() * 0.5, parent.score(), 1e-9);
    }

    @Test
    void temporalSearchPrefersTheRecentOfTwoEquallyRelevantDocuments() {
        Instant now = Instant.parse("2025-06-01T00:00:00Z");
        // Both entries have identical text, so their vector scores are equal and only their age
        // can separate them.
        VectorMemoryStore store = vectorStore(Map.of("new", "release notes", "old", "release notes"));
        // Index entries are tied to store entries by entryId; the timestamps are 60 days and 1 day
        // before the fixed clock.
        TemporalIndex index = new TemporalIndex(List.of(
                new RetrievedDocument("release notes", "changelog", 0.0,
                        Map.of("entryId", "old", "temporalTimestamp", now.minus(Duration.ofDays(60)).toString())),
                new RetrievedDocument("release notes", "changelog", 0.0,
                        Map.of("entryId", "new", "temporalTimestamp", now.minus(Duration.ofDays(1)).toString()))));
        TemporalRAGStrategy strategy = new TemporalRAGStrategy(new VectorRAGStrategy(store), index, Set.of(),
                Clock.fixed(now, ZoneOffset.UTC), Duration.ofDays(30), 0.8, Duration.ofMinutes(5));

        List<RetrievedDocument> hits = strategy.retrieve("release notes", new RAGContext(2));
        assertEquals(List.of("new", "old"), hits.stream().map(hit -> hit.metadata().get("entryId")).toList());
        assertEquals("DATED", hits.get(1).metadata().get("temporalStatus"));
        // 60 days is two half-lives: factor 0.8 + 0.2 * 0.25.
        assertEquals(0.85, hits.get(1).score(), 1e-6);
    }

    @Test
    void reasoningSearchDescendsWhereTheNavigatorPoints() {
        HierarchyIndex index = new HierarchyIndex(List.of(node("r", null, "Handbook"),
                node("a", "r", "Billing"), node("b", "r", "Shipping"), node("b1", "b", "Shipping times")));
        TreeNavigator navigator = new TreeNavigator() {
            public boolean supports(String model) {
                return true;
            }

            public Decision navigate(Request request) {
                // Descends into the first candidate whose lowercase title occurs in the query, and
                // stops when no candidate matches.
                return request.candidates().stream()
                        .filter(candidate -> request.query().contains(candidate.title().toLowerCase(Locale.ROOT)))
                        .findFirst().map(candidate -> Decision.descend(candidate.id())).orElse(Decision.stop());
            }
        };

        RetrievedDocument landed = new ReasoningRAGStrategy(index, navigator, "navigator")
                .retrieve("shipping times", new RAGContext(5)).getFirst();
        assertEquals("text of b1", landed.content());
        assertEquals("r/b/b1", landed.metadata().get("hierarchyPath"));
        assertEquals("LEAF", landed.metadata().get("hierarchyStopReason"));
        assertEquals(1.0, landed.score());
    }

    @Test
    void graphSearchExpandsSeedsThroughNeighboursWithinHopsAndBudget() {
        InMemoryGraphStore graph = new InMemoryGraphStore();
        GraphStore.Node billing = new GraphStore.Node("billing", "Billing service", "docs", Map.of("chunkId", "c1"));
        GraphStore.Node ledger = new GraphStore.Node("ledger", "Ledger", "docs", Map.of());
        GraphStore.Node audit = new GraphStore.Node("audit", "Audit log", "docs", Map.of());
        graph.putNode(billing);
        graph.putEdge(new GraphStore.Edge("1", "billing", "ledger", "writes", 1.0, Map.of()), ledger);
        // A second, parallel edge to ledger with weight 0.5; ledger is still listed once, at 0.85.
        graph.putEdge(new GraphStore.Edge("2", "billing", "ledger", "writes", 0.5, Map.of()), ledger);
        graph.putEdge(new GraphStore.Edge("3", "ledger", "audit", "feeds", 1.0, Map.of()), audit);
        // audit links back to billing, making a cycle; billing must not appear a second time.
        graph.putEdge(new GraphStore.Edge("4", "audit", "billing", "checks", 1.0, Map.of()), billing);
        // archive is three hops from billing, past the limit of 2, so it is left out.
        graph.putEdge(new GraphStore.Edge("5", "audit", "archive", "moves", 1.0, Map.of()),
                new GraphStore.Node("archive", "Archive", "docs", Map.of()));

        List<RetrievedDocument> hits = new GraphRAGStrategy("memory", graph, Set.of(), 2, 0.85, 1024)
                .retrieve("billing", new RAGContext(10));
        assertEquals(List.of("billing", "ledger", "audit"), hits.stream().map(hit -> hit.metadata().get("graphNodeId")).toList());
        // Scores are 0.85 raised to the hop count, 0 to 2, rounded to four places: 1, 0.85,
        // 0.7225.
        assertEquals(List.of(1.0, 0.85, 0.7225), hits.stream().map(hit -> Math.round(hit.score() * 1e4) / 1e4).toList());
        // The node's own metadata (chunkId) is merged with the keys the strategy adds, including
        // the source name under "zalsavan.source.name".
        assertEquals(Map.of("chunkId", "c1", "zalsavan.source.name", "docs", "graphNodeId", "billing",
                "graphProvider", "memory", "graphHops", "0", "graphSeedId", "billing"), hits.getFirst().metadata());
        assertEquals("feeds", hits.get(2).metadata().get("graphEdgeType"));
        assertEquals("docs", hits.get(2).source());
        // A budget of 2 stops the walk after two nodes, even though the hop limit would allow
        // audit.
        assertEquals(2, new GraphRAGStrategy("memory", graph, Set.of(), 2, 0.85, 2)
                .retrieve("billing", new RAGContext(10)).size());
    }

    @Test
    void pipelineNumbersTheContextAndAppliesTheReranker() {
        RAGStrategy keyword = new KeywordRAGStrategy(keywordIndex(CORPUS));
        // The default context sets the limit of 2 used by execute, which takes only the query.
        RAGPipeline plain = RAGPipeline.builder(keyword).defaultContext(new RAGContext(2)).build();
        RAGPipeline reversed = RAGPipeline.builder(keyword).defaultContext(new RAGContext(2))
                .reranker(documents -> documents.reversed()).build();

        // "mat" hits e1 and "today" hits e3; their relative order is not fixed by the test, hence
        // the set comparison.
        List<RetrievedDocument> documents = plain.retrieveDocuments("mat today", new RAGContext(2));
        assertEquals(Set.of("e1", "e3"), Set.copyOf(sources(documents)));
        String first = documents.get(0).content();
        String second = documents.get(1).content();
        // execute numbers each document from 1 as "[n] " and joins them with a blank line.
        assertEquals("[1] " + first + "\n\n[2] " + second, plain.execute("mat today"));
        // The reranker runs before the numbering, so numbers follow the reversed order.
        assertEquals("[1] " + second + "\n\n[2] " + first, reversed.execute("mat today"));
        assertFalse(plain.execute("mat").contains("[2]"));
        // With no hits, execute returns an empty string and not a header or placeholder.
        assertEquals("", plain.execute("nothing matches"));
    }
}
