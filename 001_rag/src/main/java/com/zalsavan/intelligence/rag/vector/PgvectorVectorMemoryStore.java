package com.zalsavan.intelligence.rag.vector;

import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A ready-to-use Postgres/pgvector-backed {@link VectorMemoryStore}.
 *
 * <p>The vectors live in Postgres. The BYO {@link EmbeddingFunction} stays
 * pluggable; the wire layer is the JDBC transport.</p>
 */
public final class PgvectorVectorMemoryStore {

    private final VectorMemoryStore store;
    private final PgvectorVectorIndex index;

    /**
     * Both arguments are required; the same index instance goes to the store and is returned by
     * index(), so the two always share one backend.
     */
    PgvectorVectorMemoryStore(EmbeddingFunction embedder, PgvectorVectorIndex index) {
        this.index = Objects.requireNonNull(index, "index");
        // A builder that never set embeddingFunction fails here at build(), with an exception
        // naming "embeddingFunction".
        this.store = new VectorMemoryStore(Objects.requireNonNull(embedder, "embeddingFunction"), index);
    }

    /**
     * Builds the store from {@code -Dzalsavan.vector.pgvector.*} (including
     * {@code -Dzalsavan.vector.pgvector.url}), or empty when Postgres/pgvector is
     * not configured.
     */
    public static Optional<PgvectorVectorMemoryStore> configured(EmbeddingFunction embedder) {
        // Empty when Postgres/pgvector is not configured. The lambda runs only when an index
        // exists, so a null embedder is rejected only in that case.
        return PgvectorVectorIndex.configured().map(index -> new PgvectorVectorMemoryStore(embedder, index));
    }

    /** Builder for a store with an explicit JDBC config. */
    public static Builder builder() {
        return new Builder();
    }

    public void add(MemoryEntry entry) { store.add(entry); }

    public void add(MemoryEntry entry, float[] vector) { store.add(entry, vector); }

    public List<ScoredEntry> search(String query, int k) { return store.search(query, k); }

    public List<ScoredEntry> searchByVector(float[] queryVector, int k) {
        return store.searchByVector(queryVector, k);
    }

    public boolean remove(String id) { return store.remove(id); }

    public int size() { return store.size(); }

    public void clear() { store.clear(); }

    /** The pgvector index leg, for direct vector operations. */
    public VectorIndex index() { return index; }

    /** Builder — embedding function + pgvector connection config. */
    public static final class Builder {
        private String jdbcUrl;
        /**
         * Credentials default to empty strings rather than null; jdbcUrl has no default and
         * reaches Config as given.
         */
        private String user = "";
        private String password = "";
        private String table = PgvectorVectorIndex.DEFAULT_TABLE;
        /**
         * HNSW unless indexKind() picks another kind.
         */
        private PgvectorTransport.IndexKind indexKind = PgvectorTransport.IndexKind.HNSW;
        private EmbeddingFunction embedder;
        private PgvectorTransport transport; // set through the package-private test seam

        public Builder jdbcUrl(String jdbcUrl) { this.jdbcUrl = jdbcUrl; return this; }

        public Builder user(String user) { this.user = user; return this; }

        public Builder password(String password) { this.password = password; return this; }

        public Builder table(String table) { this.table = table; return this; }

        public Builder indexKind(PgvectorTransport.IndexKind indexKind) {
            this.indexKind = indexKind;
            return this;
        }

        public Builder embeddingFunction(EmbeddingFunction embedder) { this.embedder = embedder; return this; }

        /** Injects a transport (tests). */
        Builder transport(PgvectorTransport transport) { this.transport = transport; return this; }

        public PgvectorVectorMemoryStore build() {
            PgvectorTransport.Config config =
                    new PgvectorTransport.Config(jdbcUrl, user, password, table, indexKind);
            // An injected transport takes precedence, but the index still gets the full config, so
            // table and index kind apply in tests too.
            PgvectorTransport t = transport != null ? transport : new JdbcPgvectorTransport(config);
            return new PgvectorVectorMemoryStore(embedder, new PgvectorVectorIndex(t, config));
        }
    }
}
