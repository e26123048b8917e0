package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Embeds entries and searches them by cosine similarity, keyed by {@link MemoryEntry#id()}.
 *
 * <p>Vectors live in memory, or in the {@link VectorIndex} given to the constructor. The store
 * keeps its own id set, because an index need not report its size. Reads are safe while other
 * threads search.</p>
 */
public final class VectorMemoryStore {

    private final EmbeddingFunction embeddingFunction;
    private final VectorIndex index;
    private final Set<String> ids = ConcurrentHashMap.newKeySet();

    /** An in-memory store. */
    public VectorMemoryStore(EmbeddingFunction embeddingFunction) {
        this(embeddingFunction, new InMemoryVectorIndex());
    }

    /** A store whose vectors are kept in {@code index}. */
    public VectorMemoryStore(EmbeddingFunction embeddingFunction, VectorIndex index) {
        this.embeddingFunction = embeddingFunction;
        this.index = index;
    }

    /** Embeds the entry's content and stores it; the same id replaces. */
    public void add(MemoryEntry entry) {
        add(entry, embeddingFunction.embed(entry.content()));
    }

    /** Stores the entry under a known vector, bypassing embedding. */
    public void add(MemoryEntry entry, float[] vector) {
        index.upsert(entry.id(), entry, vector.clone());
        ids.add(entry.id());
    }

    /** Embeds {@code query} and returns at most {@code k} entries, most similar first. */
    public List<ScoredEntry> search(String query, int k) {
        return ids.isEmpty() ? List.of() : searchByVector(embeddingFunction.embed(query), k);
    }

    /** Returns at most {@code k} entries, most similar to {@code queryVector} first. */
    public List<ScoredEntry> searchByVector(float[] queryVector, int k) {
        return index.searchByVector(queryVector, k);
    }

    public boolean remove(String id) {
        boolean known = ids.remove(id);
        return index.remove(id) || known;
    }

    /** Number of stored entries. */
    public int size() {
        return ids.size();
    }

    /** Removes every entry, from the backing index too. */
    public void clear() {
        index.clear();
        ids.clear();
    }

    /**
     * Cosine similarity; 0 when either vector is all zeros.
     *
     * @throws IllegalArgumentException when the dimensions differ
     */
    private static double cosine(float[] a, float[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException(
                    "vector dimension mismatch: " + a.length + " vs " + b.length);
        }
        double dot = 0.0D;
        double normA = 0.0D;
        double normB = 0.0D;
        for (int i = 0; i < a.length; i++) {
            dot += (double) a[i] * b[i];
            normA += (double) a[i] * a[i];
            normB += (double) b[i] * b[i];
        }
        return normA == 0.0D || normB == 0.0D ? 0.0D : dot / Math.sqrt(normA * normB);
    }

    /** Exhaustive cosine search over a concurrent map; ties are broken by id. */
    private static final class InMemoryVectorIndex implements VectorIndex {
        private final Map<String, Point> points = new ConcurrentHashMap<>();

        @Override
        public void upsert(String id, MemoryEntry entry, float[] vector) {
            points.put(id, new Point(entry, vector));
        }

        @Override
        public boolean remove(String id) {
            return points.remove(id) != null;
        }

        @Override
        public void clear() {
            points.clear();
        }

        @Override
        public List<ScoredEntry> searchByVector(float[] queryVector, int topK) {
            if (topK <= 0) {
                return List.of();
            }
            return points.values().stream()
                    .map(point -> new ScoredEntry(point.entry(), cosine(queryVector, point.vector())))
                    .sorted(Comparator.comparingDouble(ScoredEntry::score).reversed()
                            .thenComparing(hit -> hit.entry().id()))
                    .limit(topK)
                    .toList();
        }

        private record Point(MemoryEntry entry, float[] vector) {}
    }
}
