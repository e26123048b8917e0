/*
 * Runs the pgvector and Qdrant vector stores end to end, then the backend chooser and the
 * selective re-embedding cache. A toy embedding counts words from a five-word vocabulary, so
 * nearness follows shared words, and three fixed entries and one query give a ranking that each
 * store must reproduce. Settings travel as system properties and are cleared after every test. One
 * Qdrant server serves the whole class, and each store writes to a randomly named table or
 * collection, so tests cannot see each other's vectors.
 */
package com.zalsavan.intelligence.rag.vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.intelligence.rag.vector.SelectiveReembedIndex.ReindexStats;
import com.zalsavan.intelligence.rag.vector.SelectiveReembedIndex.ScoredChunk;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;
import com.zalsavan.stubs.qdrant.QdrantStandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The vector backends as a user configures them: pgvector against the PostgreSQL that
 * .ci/pglite.sh serves (its JDBC URL in ZALSAVAN_TEST_PGVECTOR_URL), Qdrant against the stand-in.
 */
class VectorStoresTest {
    /**
     * A word's position in this list is its dimension, so every embedding has five components.
     */
    private static final List<String> WORDS = List.of("cat", "dog", "car", "road", "sea");
    /** Counts the words of a small vocabulary, so texts sharing words are near. */
    private static final EmbeddingFunction EMBED = text -> {
        float[] vector = new float[WORDS.size()];
        // Lowercasing and splitting on non-word characters make "Car," and "car" count alike, and
        // words outside the list are dropped, so "the sea" embeds to [0,0,0,0,1].
        for (String word : text.toLowerCase(Locale.ROOT).split("\\W+")) {
            if (WORDS.contains(word)) vector[WORDS.indexOf(word)]++;
        }
        return vector;
    };
    private static final MemoryEntry PETS = entry("pets", "a cat and a dog");
    private static final MemoryEntry TRAFFIC = entry("traffic", "a car on the road");
    private static final MemoryEntry COAST = entry("coast", "the sea");
    /**
     * Worked ranking: QUERY embeds to [0,1,1,1,0]. TRAFFIC, [0,0,1,1,0], shares two words with it,
     * PETS, [1,1,0,0,0], shares one, and COAST, [0,0,0,0,1], shares none, hence traffic then pets.
     */
    private static final String QUERY = "car road dog";

    private static QdrantStandInServer qdrant;

    @BeforeAll
    static void startQdrant() throws IOException {
        // Started once for the class with an API key the stores must send; qdrantFailuresSurface
        // relies on any other key being refused.
        qdrant = QdrantStandInServer.start("test-key");
    }

    @AfterAll
    static void stopQdrant() {
        qdrant.close();
    }

    @AfterEach
    void clearSettings() {
        // Without this, a URL set in one test would still choose the backend in the next. The
        // index and apiKey keys appear only as literal strings.
        for (String key : List.of(PgvectorVectorIndex.URL_PROPERTY, PgvectorVectorIndex.TABLE_PROPERTY,
                "zalsavan.vector.pgvector.index", QdrantVectorIndex.URL_PROPERTY, "zalsavan.vector.qdrant.apiKey")) {
            System.clearProperty(key);
        }
    }

    @Test
    void pgvectorStoreKeepsVectorsInPostgres() {
        PgvectorVectorMemoryStore store = PgvectorVectorMemoryStore.builder().jdbcUrl(pgvectorUrl())
                .table(freshName()).indexKind(PgvectorTransport.IndexKind.HNSW).embeddingFunction(EMBED).build();
        List.of(PETS, TRAFFIC, COAST).forEach(store::add);
        assertEquals(List.of("traffic", "pets"), ids(store.search(QUERY, 2)));
        assertTrue(store.remove("traffic"));
        assertEquals(2, store.size());
        // With traffic removed, pets still outranks coast even when three hits are asked for,
        // because coast shares no word with the query.
        assertEquals("pets", ids(store.search(QUERY, 3)).get(0));
        store.clear();
        assertEquals(0, store.size());
        // An emptied store is expected to answer a search with an empty list rather than fail.
        assertEquals(List.of(), store.searchByVector(EMBED.embed(QUERY), 3));
    }

    @Test
    void pgvectorStoreConfiguredFromUrlSettingWithIvfflat() {
        System.setProperty(PgvectorVectorIndex.URL_PROPERTY, pgvectorUrl());
        System.setProperty(PgvectorVectorIndex.TABLE_PROPERTY, freshName());
        // The lower-case setting "ivfflat" selects the same kind that the builder test sets
        // through PgvectorTransport.IndexKind.
        System.setProperty("zalsavan.vector.pgvector.index", "ivfflat");
        PgvectorVectorMemoryStore store = PgvectorVectorMemoryStore.configured(EMBED).orElseThrow();
        List.of(PETS, COAST).forEach(store::add);
        // "sea" matches coast exactly, while pets shares nothing with it; asking for two hits
        // still puts pets second.
        assertEquals(List.of("coast", "pets"), ids(store.search("sea", 2)));
        store.clear();
    }

    @Test
    void qdrantStoreKeepsVectorsInQdrant() {
        QdrantVectorMemoryStore store = QdrantVectorMemoryStore.builder().url(qdrant.url()).apiKey("test-key")
                .collection(freshName()).embeddingFunction(EMBED).build();
        List.of(PETS, TRAFFIC, COAST).forEach(store::add);
        assertEquals(List.of("traffic", "pets"), ids(store.search(QUERY, 2)));
        assertTrue(store.remove("traffic"));
        assertEquals(2, store.size());
        assertEquals("pets", ids(store.search(QUERY, 3)).get(0));
        store.clear();
        assertEquals(0, store.size());
        assertEquals(List.of(), store.searchByVector(EMBED.embed(QUERY), 3));
    }

    @Test
    void backendIsChosenByUrlSetting() {
        assertEquals(Optional.empty(), VectorBackends.configured("role-a"));
        // Port 1 is unreachable, but the assertion only needs the index object, and nothing is
        // written to it.
        System.setProperty(PgvectorVectorIndex.URL_PROPERTY, "jdbc:postgresql://127.0.0.1:1/unused");
        assertInstanceOf(PgvectorVectorIndex.class, VectorBackends.configured("role-a").orElseThrow());
        System.setProperty(QdrantVectorIndex.URL_PROPERTY, qdrant.url());
        // With both URLs set, the chooser is expected to refuse with IllegalStateException rather
        // than pick one.
        assertThrows(IllegalStateException.class, () -> VectorBackends.configured("role-a"));
        System.clearProperty(PgvectorVectorIndex.URL_PROPERTY);
        System.setProperty("zalsavan.vector.qdrant.apiKey", "test-key");
        VectorIndex index = VectorBackends.configured("role-a").orElseThrow();
        assertInstanceOf(QdrantVectorIndex.class, index);
        index.upsert("coast", COAST, EMBED.embed(COAST.content()));
        assertEquals(List.of("coast"), ids(index.searchByVector(EMBED.embed("sea"), 1)));
        index.clear();
    }

    @Test
    void reembedCacheEmbedsOnlyChangedChunks() {
        AtomicInteger calls = new AtomicInteger();
        SelectiveReembedIndex index = new SelectiveReembedIndex(text -> {
            calls.incrementAndGet();
            return EMBED.embed(text);
        });
        // Read as counts: three chunks, none unchanged, three embedded, none dropped.
        assertEquals(new ReindexStats(3, 0, 3, 0), index.syncSource("doc", List.of("cat", "cat dog", "car")));
        // On the second sync, "cat" and "cat dog" are unchanged, "sea" is new and "car" is gone,
        // so only one chunk is embedded again.
        assertEquals(new ReindexStats(3, 2, 1, 1), index.syncSource("doc", List.of("cat", "cat dog", "sea")));
        // Three embeddings on the first sync plus one for "sea" make four; this is checked before
        // search embeds the query.
        assertEquals(4, calls.get());
        // "sea dog" shares one word with "sea" and one with "cat dog", and none with "cat", which
        // is left out.
        assertEquals(List.of("sea", "cat dog"), index.search("sea dog", 2).stream().map(ScoredChunk::text).toList());
    }

    @Test
    void pgvectorFailuresSurface() {
        PgvectorVectorMemoryStore unreachable = PgvectorVectorMemoryStore.builder()
                .jdbcUrl("jdbc:postgresql://127.0.0.1:1/none").embeddingFunction(EMBED).build();
        // The unreachable database surfaces as PgvectorRequestException on the first write, not at
        // build time.
        assertThrows(PgvectorRequestException.class, () -> unreachable.add(COAST));
        PgvectorVectorMemoryStore store = PgvectorVectorMemoryStore.builder().jdbcUrl(pgvectorUrl())
                .table(freshName()).embeddingFunction(EMBED).build();
        store.add(COAST);
        PgvectorRequestException rejected = assertThrows(PgvectorRequestException.class,
                () -> store.add(PETS, new float[] {1, 2}));
        assertEquals("22000", rejected.sqlState());
        store.clear();
        // A socketTimeout parameter in the URL is rejected by build() with
        // IllegalArgumentException, before any connection is made.
        assertThrows(IllegalArgumentException.class, () -> PgvectorVectorMemoryStore.builder()
                .jdbcUrl("jdbc:postgresql://127.0.0.1/db?socketTimeout=600").embeddingFunction(EMBED).build());
    }

    @Test
    void qdrantFailuresSurface() {
        QdrantVectorMemoryStore wrongKey = QdrantVectorMemoryStore.builder().url(qdrant.url()).apiKey("wrong")
                .collection(freshName()).embeddingFunction(EMBED).build();
        // The wrong key comes back as HTTP 401, carried on the exception's statusCode.
        assertEquals(401, assertThrows(QdrantRequestException.class, () -> wrongKey.add(COAST)).statusCode());
        QdrantVectorMemoryStore unreachable = QdrantVectorMemoryStore.builder().url("http://127.0.0.1:1")
                .embeddingFunction(EMBED).build();
        // An unreachable Qdrant surfaces as UncheckedIOException, not as QdrantRequestException.
        assertThrows(UncheckedIOException.class, () -> unreachable.add(COAST));
    }

    /** CI starts the server; without it the pgvector tests fail rather than skip. */
    private static String pgvectorUrl() {
        String url = System.getenv("ZALSAVAN_TEST_PGVECTOR_URL");
        assertNotNull(url, "ZALSAVAN_TEST_PGVECTOR_URL is not set: start the server with .ci/pglite.sh");
        return url;
    }

    private static String freshName() {
        // The leading letter and the dropped hyphens leave a name of letters and digits that
        // starts with a letter, usable as an unquoted table or collection name.
        return "t" + UUID.randomUUID().toString().replace("-", "");
    }

    private static MemoryEntry entry(String id, String content) {
        return new MemoryEntry(id, content, MemoryTier.SEMANTIC);
    }

    private static List<String> ids(List<ScoredEntry> hits) {
        // The ranking checks compare entry ids only, in hit order.
        return hits.stream().map(hit -> hit.entry().id()).toList();
    }
}
