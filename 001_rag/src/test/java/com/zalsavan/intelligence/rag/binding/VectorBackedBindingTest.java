/*
 * Checks that RoleRagBinding keeps its vectors in the backend selected by system properties: a
 * pgvector table or a Qdrant collection. Each test sets the backend URL and a random base name,
 * binds a role to a two-file temp corpus, and expects SEMANTIC search to find the roads file. It
 * then reads the stored rows back directly from the backend. The backend name it reads is derived
 * from the base name and a scope that scope() computes from the binding's own static helpers, so
 * that helper must be changed whenever the binding changes how it scopes its index. Teardown
 * clears every backend property and invalidates both roles.
 */
package com.zalsavan.intelligence.rag.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.intelligence.rag.RAGContext;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.intelligence.rag.vector.HttpQdrantTransport;
import com.zalsavan.intelligence.rag.vector.PgvectorVectorIndex;
import com.zalsavan.intelligence.rag.vector.QdrantTransport;
import com.zalsavan.intelligence.rag.vector.QdrantVectorIndex;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.stubs.qdrant.QdrantStandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A role binding keeps its vectors in the configured backend: pgvector (the PostgreSQL that
 * .ci/pglite.sh serves, its JDBC URL in ZALSAVAN_TEST_PGVECTOR_URL) or Qdrant (the stand-in).
 */
class VectorBackedBindingTest {
    /**
     * The two texts share almost no words; the query "which road do the trucks drive on" overlaps
     * only with ROADS.
     */
    private static final String ROADS = "Cars and trucks drive on the road into the city.";
    /**
     * Read back with ORDER BY content, this row comes before ROADS, so the expected list is PETS
     * then ROADS.
     */
    private static final String PETS = "A cat and a dog sleep by the fire at home.";

    /**
     * No path is declared; bind() supplies the corpus directory through the Map overload.
     */
    @RoleSpec(knowledge = @Knowledge(name = "notes"))
    static class PgvectorRole {
    }

    @RoleSpec(knowledge = @Knowledge(name = "notes"))
    static class QdrantRole {
    }

    @TempDir
    Path dir;

    @AfterEach
    void clearSettings() {
        // Clearing all four properties keeps one test's backend setting from redirecting the other
        // test's binding.
        for (String key : List.of(PgvectorVectorIndex.URL_PROPERTY, PgvectorVectorIndex.TABLE_PROPERTY,
                QdrantVectorIndex.URL_PROPERTY, QdrantVectorIndex.COLLECTION_PROPERTY)) {
            System.clearProperty(key);
        }
        // Cached bindings are dropped so the next test binds against its own backend settings.
        RoleRagBinding.invalidate(PgvectorRole.class);
        RoleRagBinding.invalidate(QdrantRole.class);
    }

    @Test
    void pgvectorBindingKeepsVectorsInTable() throws Exception {
        // The test fails rather than skips when the PostgreSQL URL is not in the environment.
        String url = System.getenv("ZALSAVAN_TEST_PGVECTOR_URL");
        assertNotNull(url, "ZALSAVAN_TEST_PGVECTOR_URL is not set: start the server with .ci/pglite.sh");
        // A random base name gives every run its own table, so rows from earlier runs cannot
        // change the count.
        String base = freshName();
        System.setProperty(PgvectorVectorIndex.URL_PROPERTY, url);
        System.setProperty(PgvectorVectorIndex.TABLE_PROPERTY, base);
        RoleRagBinding binding = bind(PgvectorRole.class);
        assertRoadsFound(binding);
        // The binding's real table name is the base name combined with the role's scope.
        String table = PgvectorVectorIndex.scopedTable(base, scope(PgvectorRole.class));
        List<String> stored = new ArrayList<>();
        // The table name is quoted as an SQL identifier, and both the connection and the result
        // set close at the end of the block.
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet rows = connection.createStatement().executeQuery(
                     "SELECT content FROM \"" + table + "\" ORDER BY content")) {
            while (rows.next()) stored.add(rows.getString(1));
        }
        assertEquals(List.of(PETS, ROADS), stored);
    }

    @Test
    void qdrantBindingKeepsVectorsInCollection() throws Exception {
        // The Qdrant server is started for this test only, and try-with-resources stops it
        // afterwards.
        try (QdrantStandInServer qdrant = QdrantStandInServer.start(null)) {
            String base = freshName();
            System.setProperty(QdrantVectorIndex.URL_PROPERTY, qdrant.url());
            System.setProperty(QdrantVectorIndex.COLLECTION_PROPERTY, base);
            RoleRagBinding binding = bind(QdrantRole.class);
            assertRoadsFound(binding);
            String collection = QdrantVectorIndex.scopedCollection(base, scope(QdrantRole.class));
            // The count endpoint is called with exact=true, so the answer is the real number of
            // points and not an estimate.
            String count = new HttpQdrantTransport(new QdrantTransport.Config(qdrant.url(), "", collection))
                    .exchange("POST", "/collections/" + collection + "/points/count", "{\"exact\":true}");
            // Two points are expected, one per file, each file being a single chunk.
            assertEquals(2, new ObjectMapper().readTree(count).path("result").path("count").asInt());
        }
    }

    /**
     * Writes both files into the temp dir and binds the role's "notes" source to that directory,
     * expecting two documents.
     */
    private RoleRagBinding bind(Class<?> role) throws Exception {
        Files.writeString(dir.resolve("roads.txt"), ROADS);
        Files.writeString(dir.resolve("pets.txt"), PETS);
        RoleRagBinding binding = RoleRagBinding.forRole(role, Map.of("notes", dir));
        assertEquals(2, binding.documentCount());
        return binding;
    }

    private static void assertRoadsFound(RoleRagBinding binding) {
        // RAGContext(1) asks for one hit, and exactly one is expected.
        List<RetrievedDocument> hits = binding.strategyFor(Search.Strategy.SEMANTIC)
                .retrieve("which road do the trucks drive on", new RAGContext(1));
        assertEquals(1, hits.size());
        assertTrue(hits.getFirst().content().contains(ROADS), hits.toString());
        // The hit's source is the file path, so only its ending is checked.
        assertTrue(hits.getFirst().source().endsWith("roads.txt"), hits.getFirst().source());
    }

    /** The backend scope the binding gives its all-sources index, as the binding computes it. */
    private static String scope(Class<?> role) {
        // The embedding is discovered the same way the binding does, with the hash function as
        // fallback; embedding "x" gives the vector dimension that goes into the compatibility
        // string.
        EmbeddingFunction embedding = EmbeddingFunctionRegistry.discover(RoleRagBinding.HashEmbeddingFunction.INSTANCE);
        String compatibility = RoleRagBinding.embeddingCompatibility(embedding, embedding.embed("x").length);
        return RoleRagBinding.indexScope("", role, List.of(), compatibility, "");
    }

    private static String freshName() {
        // "vb" followed by the first 12 lowercase hex digits of a random UUID with its dashes
        // removed: 14 characters, valid as both a table name and a collection name.
        return "vb" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
