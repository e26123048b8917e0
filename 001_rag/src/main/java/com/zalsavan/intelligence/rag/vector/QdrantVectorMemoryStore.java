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
 * A ready-to-use Qdrant-backed {@link VectorMemoryStore}.
 *
 * <p>The vectors live in Qdrant. The BYO {@link EmbeddingFunction} stays
 * pluggable; the wire layer is the HTTP transport.</p>
 */
public final class QdrantVectorMemoryStore {

    private final VectorMemoryStore store;
    private final QdrantVectorIndex index;

    /**
     * Both arguments are required; the same index instance backs the store and is returned by
     * index().
     */
    QdrantVectorMemoryStore(EmbeddingFunction embedder, QdrantVectorIndex index) {
        this.index = Objects.requireNonNull(index, "index");
        // A builder without embeddingFunction fails here at build(), naming "embeddingFunction".
        this.store = new VectorMemoryStore(Objects.requireNonNull(embedder, "embeddingFunction"), index);
    }

    /**
     * Builds the store from {@code -Dzalsavan.vector.qdrant.*} (including
     * {@code -Dzalsavan.vector.qdrant.url}), or empty when Qdrant is not configured.
     */
    public static Optional<QdrantVectorMemoryStore> configured(EmbeddingFunction embedder) {
        // Empty when Qdrant is not configured. The embedder is checked only once an index exists.
        return QdrantVectorIndex.configured().map(index -> new QdrantVectorMemoryStore(embedder, index));
    }

    /** Builder for a store with an explicit endpoint. */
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

    /** The Qdrant index leg, for direct vector operations. */
    public VectorIndex index() { return index; }

    /** Builder — embedding function + Qdrant endpoint config. */
    public static final class Builder {
        private String url;
        /**
         * The API key defaults to an empty string rather than null; url has no default and reaches
         * Config as given.
         */
        private String apiKey = "";
        private String collection = QdrantVectorIndex.DEFAULT_COLLECTION;
        private EmbeddingFunction embedder;
        private QdrantTransport transport; // set through the package-private test seam

        public Builder url(String url) { this.url = url; return this; }

        public Builder apiKey(String apiKey) { this.apiKey = apiKey; return this; }

        public Builder collection(String collection) { this.collection = collection; return this; }

        public Builder embeddingFunction(EmbeddingFunction embedder) { this.embedder = embedder; return this; }

        /** Injects a transport (tests). */
        Builder transport(QdrantTransport transport) { this.transport = transport; return this; }

        public QdrantVectorMemoryStore build() {
            QdrantTransport.Config config = new QdrantTransport.Config(url, apiKey, collection);
            // An injected transport takes precedence; the index still receives the same config, so
            // the collection name applies either way.
            QdrantTransport t = transport != null ? transport : new HttpQdrantTransport(config);
            return new QdrantVectorMemoryStore(embedder, new QdrantVectorIndex(t, config));
        }
    }
}
