/*
 * Runs GRAPH retrieval on the neo4j graph backend against one EmbeddedNeo4j DBMS that all tests in
 * the class share, started before them and closed after. The test points Neo4jGraphStoreProvider's
 * URI property at the Bolt URI and binds two roles to separate one-file Markdown corpora. It then
 * checks entity hits with their metadata and score, that each role reads only its own corpusScope,
 * that building HYBRID strategies repeatedly starts no new driver event-loop threads, and that
 * invalidating a role removes its entities. The property and both bindings are reset in finally.
 */
package com.zalsavan.intelligence.rag.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.intelligence.rag.RAGContext;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.intelligence.rag.binding.RoleRagBinding;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GRAPH search of a role's FILE knowledge on the neo4j backend: an embedded Neo4j DBMS over Bolt. */
class Neo4jGraphStoreTest {

    /**
     * Both roles use the same source name "docs" but different directories; the test expects their
     * graph scopes to stay apart.
     */
    @RoleSpec(knowledge = @Knowledge(name = "docs"))
    static final class BillingRole { }

    @RoleSpec(knowledge = @Knowledge(name = "docs"))
    static final class LedgerRole { }

    static EmbeddedNeo4j neo4j;

    @BeforeAll
    static void start() throws Exception {
        neo4j = EmbeddedNeo4j.start();
    }

    @AfterAll
    static void stop() {
        neo4j.close();
    }

    /**
     * Returns the graphNodeId of each GRAPH hit, with up to five results per query.
     */
    static List<String> ids(RoleRagBinding binding, String query) {
        return binding.strategyFor(Search.Strategy.GRAPH).retrieve(query, new RAGContext(5)).stream()
                .map(hit -> hit.metadata().get("graphNodeId")).toList();
    }

    /** The driver's event loop threads; the embedded server's own are named neo4j.*. */
    static Set<String> eventLoopThreads() {
        // Takes a snapshot of the live thread names that contain "EventLoopGroup"; comparing two
        // snapshots shows whether a new driver was opened.
        return Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
                .filter(name -> name.contains("EventLoopGroup")).collect(Collectors.toSet());
    }

    static RoleRagBinding bind(Class<?> role, Path dir, String markdown) throws Exception {
        // Each role gets its own subdirectory holding a single notes.md file.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("notes.md"), markdown);
        return RoleRagBinding.forRole(role, Map.of("docs", dir));
    }

    @Test
    void graphSearchWalksTheRoleCorpusInItsOwnNeo4jScopeUntilTheRoleIsInvalidated(@TempDir Path dir)
            throws Exception {
        // Must be set before binding, so the bindings build their graph store on the embedded
        // DBMS.
        System.setProperty(Neo4jGraphStoreProvider.URI_PROPERTY, neo4j.boltUri());
        try {
            RoleRagBinding billing = bind(BillingRole.class, dir.resolve("billing"),
                    "# Billing Service\n\nThe Billing Service uses the Payment Gateway.\n");
            RoleRagBinding ledger = bind(LedgerRole.class, dir.resolve("ledger"),
                    "# Ledger Service\n\nThe Ledger Service stores the Payment Records.\n");

            // The second hit is expected to be the entity one "uses" edge away, reached from the
            // Billing Service heading.
            RetrievedDocument gateway = billing.strategyFor(Search.Strategy.GRAPH)
                    .retrieve("billing", new RAGContext(5)).get(1);
            assertEquals("payment gateway", gateway.metadata().get("graphNodeId"));
            assertEquals("neo4j", gateway.metadata().get("graphProvider"));
            assertEquals("uses", gateway.metadata().get("graphEdgeType"));
            assertEquals("1", gateway.metadata().get("graphHops"));
            // A one-hop neighbour is expected to score 0.85.
            assertEquals(0.85, gateway.score(), 1e-9);
            // The chunk id names the source, the file, and the chunk index 0, since the file is a
            // single chunk.
            assertEquals("docs:notes.md#0", gateway.metadata().get("chunkId"));
            // Each binding reads only its own scope of the shared database.
            assertEquals(List.of("payment records"), ids(ledger, "payment records"));
            assertEquals(List.of("payment gateway"), ids(billing, "payment"));

            // Every HYBRID strategy opens the graph store again, on the one driver for this URI.
            Set<String> clientThreads = eventLoopThreads();
            for (int i = 0; i < 3; i++) {
                billing.strategyFor(Search.Strategy.HYBRID);
            }
            assertEquals(clientThreads, eventLoopThreads());
            // Two distinct corpusScope values are expected, one per bound role.
            assertEquals(2, neo4j.query("MATCH (n:Entity) RETURN DISTINCT n.corpusScope").size());
            RoleRagBinding.invalidate(BillingRole.class);
            // After BillingRole is invalidated, only the ledger entities remain in the shared
            // database.
            assertEquals(List.of("ledger service", "payment records"),
                    neo4j.query("MATCH (n:Entity) RETURN n.id AS id ORDER BY id").stream()
                            .map(row -> row.get("id")).toList());
        } finally {
            // Cleared in finally, so the URI and both roles' bindings do not carry over to other
            // tests.
            System.clearProperty(Neo4jGraphStoreProvider.URI_PROPERTY);
            RoleRagBinding.invalidate(BillingRole.class);
            RoleRagBinding.invalidate(LedgerRole.class);
        }
    }
}
