/*
 * Drives GRAPH and HYBRID search through RoleRagBinding and checks how a graph provider is picked.
 * A role with a file source gets a graph built from its documents (provider "in-memory"); a
 * GRAPH-typed role with no files walks the triples held in the static KnowledgeTools store
 * (provider "knowledge-tools"). Both the triples and the binding cached for each role class are
 * static, so the after-each hook clears them. The last test covers the two resolution failures: no
 * provider opens, or more than one explicit provider opens.
 */
package com.zalsavan.intelligence.rag.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.intelligence.rag.HybridRAGStrategy;
import com.zalsavan.intelligence.rag.RAGContext;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.intelligence.rag.graph.GraphCapabilityException;
import com.zalsavan.intelligence.rag.graph.GraphStore;
import com.zalsavan.intelligence.rag.graph.GraphStoreProvider;
import com.zalsavan.intelligence.rag.graph.InMemoryGraphStore;
import com.zalsavan.intelligence.rag.graph.KnowledgeToolsGraphStoreProvider;
import com.zalsavan.tools.knowledge.KnowledgeTools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GRAPH and HYBRID search through a role binding, and how the graph provider is chosen. */
class GraphSearchTest {

    /**
     * Two sections, each with one relation sentence; the file is chunked by heading, so the
     * Billing chunk is #0 and the Payment Gateway chunk is #1.
     */
    static final String SERVICES = "# Billing Service\n\nThe Billing Service uses the Payment Gateway.\n\n"
            + "# Payment Gateway\n\nThe Payment Gateway depends on the Fraud Checker.\n";

    /**
     * Default knowledge type; the binding maps "docs" to the temporary folder.
     */
    @RoleSpec(knowledge = @Knowledge(name = "docs"))
    static final class DocsRole { }

    /**
     * GRAPH type and no file mapping, so its graph search falls to the knowledge-tools provider.
     */
    @RoleSpec(knowledge = @Knowledge(name = "facts", type = Knowledge.Type.GRAPH))
    static final class FactsRole { }

    @TempDir
    Path dir;

    /**
     * Without this, triples or a cached binding would carry over into the next test.
     */
    @AfterEach
    void clear() {
        KnowledgeTools.clear();
        RoleRagBinding.invalidate(DocsRole.class);
        RoleRagBinding.invalidate(FactsRole.class);
    }

    static String meta(RetrievedDocument document, String key) {
        return document.metadata().get(key);
    }

    @Test
    void graphSearchOfFileKnowledgeWalksFromTheEntityAndHybridFusesTheGraphStream() throws Exception {
        Files.writeString(dir.resolve("services.md"), SERVICES);
        RoleRagBinding binding = RoleRagBinding.forRole(DocsRole.class, Map.of("docs", dir));

        // The seed id is the entity lowercased, "billing service"; hits follow the relations
        // outward with scores of 0.85 per hop.
        List<RetrievedDocument> hits = binding.strategyFor(Search.Strategy.GRAPH)
                .retrieve("Billing Service", new RAGContext(5));
        assertEquals(List.of("Billing Service", "Payment Gateway", "Fraud Checker"),
                hits.stream().map(RetrievedDocument::content).toList());
        RetrievedDocument gateway = hits.get(1);
        assertEquals("in-memory", meta(gateway, "graphProvider"));
        assertEquals("1", meta(gateway, "graphHops"));
        assertEquals("uses", meta(gateway, "graphEdgeType"));
        assertEquals("billing service", meta(gateway, "graphSeedId"));
        assertEquals(0.85, gateway.score(), 1e-9);
        assertEquals("docs", gateway.source());
        // Payment Gateway appears in both chunks; the node keeps the first chunk that names it.
        assertEquals("docs:services.md#0", meta(gateway, "chunkId")); // the chunk naming it first
        // Fraud Checker is named only in chunk #1, two hops away, so it scores 0.85 * 0.85.
        assertEquals("docs:services.md#1", meta(hits.get(2), "chunkId"));
        assertEquals("2", meta(hits.get(2), "graphHops"));
        assertEquals(0.85 * 0.85, hits.get(2).score(), 1e-9);

        // Because the role has file knowledge, HYBRID adds a graph stream, so every fused hit
        // reports "fused".
        List<RetrievedDocument> hybrid = binding.strategyFor(Search.Strategy.HYBRID)
                .retrieve("Fraud Checker", new RAGContext(10));
        assertTrue(hybrid.stream().allMatch(hit -> "fused".equals(meta(hit, HybridRAGStrategy.METADATA_GRAPH_STREAM))));
        RetrievedDocument node = hybrid.stream().filter(hit -> "fraud checker".equals(meta(hit, "graphNodeId")))
                .findFirst().orElseThrow();
        // The Fraud Checker node itself comes only from the graph stream; other hits come from
        // BM25.
        assertEquals("graph", meta(node, HybridRAGStrategy.METADATA_STREAMS));
        assertTrue(hybrid.stream().anyMatch(hit -> meta(hit, HybridRAGStrategy.METADATA_STREAMS).startsWith("bm25")));
    }

    @Test
    void graphSearchWithoutFileKnowledgeWalksTheKnowledgeToolsTriples() {
        // Static triples: the seed is the subject as written, and node ids keep their case here,
        // unlike the lowercased file entities.
        KnowledgeTools.add("Billing Service", "uses", "Payment Gateway");
        KnowledgeTools.add("Payment Gateway", "depends on", "Fraud Checker");

        List<RetrievedDocument> hits = RoleRagBinding.forRole(FactsRole.class)
                .strategyFor(Search.Strategy.GRAPH).retrieve("Billing Service", new RAGContext(5));
        assertEquals(List.of("Billing Service", "Payment Gateway", "Fraud Checker"),
                hits.stream().map(hit -> meta(hit, "graphNodeId")).toList());
        RetrievedDocument fraud = hits.get(2);
        assertEquals("knowledge-tools", meta(fraud, "graphProvider"));
        assertEquals("knowledge-tools", fraud.source());
        assertEquals("depends on", meta(fraud, "graphEdgeType"));
        assertEquals("2", meta(fraud, "graphHops"));
        // A knowledge-tools node's content is the triple that reached it, written as subject,
        // relation and object.
        assertEquals("Payment Gateway depends on Fraud Checker", fraud.content());
    }

    /** A non-default provider that opens an empty graph for every request. */
    record Opening(String name) implements GraphStoreProvider {
        /**
         * Opens an empty graph whatever the request says, so a registry that contains it always
         * has a match.
         */
        public Optional<GraphStore> open(Request request) {
            return Optional.of(new InMemoryGraphStore());
        }
    }

    @Test
    void graphSearchFailsWhenNoProviderOpensOrTwoExplicitProvidersDo() {
        // docs is a FILE source (knowledge-tools declines) named by the search but holding no
        // documents (in-memory declines), and no Neo4j URI is set.
        RoleRagBinding empty = RoleRagBinding.forRole(DocsRole.class, Map.of("docs", dir));
        GraphCapabilityException none = assertThrows(GraphCapabilityException.class,
                () -> empty.strategyFor(Search.Strategy.GRAPH, List.of("docs")));
        // The message names the role's simple class and lists the discovered providers by name,
        // sorted.
        assertEquals("@Search(strategy=GRAPH) on DocsRole requires a configured GraphStoreProvider; "
                + "discovered providers: [in-memory, knowledge-tools, neo4j]", none.getMessage());

        // The knowledge-tools default opens too, but two explicit providers outrank it and tie.
        GraphCapabilityException ambiguous = assertThrows(GraphCapabilityException.class,
                () -> GraphStoreProviderRegistry.of(List.of(new Opening("b"), new Opening("a"),
                        new KnowledgeToolsGraphStoreProvider()))
                        .resolve(FactsRole.class, Set.of()));
        assertEquals("@Search(strategy=GRAPH) on FactsRole is ambiguous; matching providers: [a, b]",
                ambiguous.getMessage());
    }
}
