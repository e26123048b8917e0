package com.zalsavan.intelligence.rag.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The neo4j graph backend against an embedded Neo4j DBMS reached over Bolt. */
class Neo4jGraphStoreTest {

    /** A role whose FILE chunks are registered in the corpus, as RoleRagBinding does. */
    private static final class Role { }

    @Test
    void opensTheRoleCorpusInNeo4jAndWalksItsRelations() throws Exception {
        FileGraphCorpus.register(Role.class, List.of(new FileGraphCorpus.Document("docs", "a.md#0",
                "The Billing Service depends on the Payment Gateway.", "a.md")));
        try (EmbeddedNeo4j neo4j = EmbeddedNeo4j.start()) {
            System.setProperty(Neo4jGraphStoreProvider.URI_PROPERTY, neo4j.boltUri());
            try {
                GraphStore store = new Neo4jGraphStoreProvider()
                        .open(new GraphStoreProvider.Request(Role.class, Set.of())).orElseThrow();
                GraphStore.Node seed = store.findSeeds("billing", 5).get(0).node();
                assertEquals("billing service", seed.id());
                GraphStore.Neighbor next = store.neighbors(seed.id()).get(0);
                assertEquals("depends_on", next.edge().type());
                assertEquals("payment gateway", next.node().id());
                assertEquals("a.md#0", next.edge().metadata().get("chunkId"));
            } finally {
                System.clearProperty(Neo4jGraphStoreProvider.URI_PROPERTY);
                FileGraphCorpus.forget(Role.class);
            }
        }
    }
}
