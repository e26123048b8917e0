package com.zalsavan.intelligence.rag.vector;

import com.zalsavan.memory.advanced.EmbeddingFunction;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Content-addressed embedding cache for retrieval indexes.
 *
 * <p>Chunks whose content hash is already known skip the embedder call.
 * The embedder is supplied at construction.</p>
 *
 * <ul>
 *   <li>{@link #syncSource(String, List)} — feed a fresh chunk
 *       list for one source. Chunks whose content hash is already
 *       in the cache reuse the existing vector; only chunks with
 *       unknown hashes call the embedder. Hashes no source
 *       references anymore are evicted.</li>
 *   <li>{@link #search(String, int)} — plain top-K cosine over
 *       the cached embeddings keyed by hash.</li>
 *   <li>{@link #neighbors(String)} — the local ordering graph
 *       linking each chunk to its positional neighbours.</li>
 * </ul>
 *
 * <p>Embedding dimension is whatever
 * {@link EmbeddingFunction#embed(String)} returns first; the cache
 * rejects later vectors of a different dimension.</p>
 *
 * <p>Thread safety: {@link ConcurrentHashMap}-backed maps.
 * {@code AtomicInteger} pins the dimension on first write.
 * Syncs run one at a time, so one source cannot evict a hash
 * that another is linking.</p>
 */
public final class SelectiveReembedIndex {

    private final EmbeddingFunction embeddings;
    /**
     * Keyed by the SHA-256 hex of the chunk text, so identical text in any sources shares one
     * vector.
     */
    private final Map<String, float[]> vectors = new ConcurrentHashMap<>();
    private final Map<String, String> texts = new ConcurrentHashMap<>();
    // contentHash -> set of sourceIds that reference it
    private final Map<String, Set<String>> sourcesByHash = new ConcurrentHashMap<>();
    // sourceId -> ordered chunk hashes
    private final Map<String, List<String>> hashesBySource = new ConcurrentHashMap<>();
    // contentHash -> immediate-neighbour hashes (symmetric)
    private final Map<String, Set<String>> neighbors = new ConcurrentHashMap<>();
    private final AtomicInteger dimension = new AtomicInteger();

    public SelectiveReembedIndex(EmbeddingFunction embeddings) {
        this.embeddings = Objects.requireNonNull(embeddings, "embeddings");
    }

    /** Result from a {@link #syncSource(String, List)} call. */
    public record ReindexStats(
            int considered,
            int reused,
            int embedded,
            int removed
    ) {}

    /**
     * Bring the index in sync with the freshly-chunked source.
     * Chunks with an already-cached hash reuse the existing
     * vector; new hashes are embedded once. Hashes seen for
     * {@code sourceId} but absent from {@code chunks} have
     * their {@code sourceId} unlinked, and are evicted when
     * no source references them anymore.
     *
     * @param sourceId non-blank source identifier
     * @param chunks   ordered list of chunk texts
     * @return per-call telemetry
     */
    public synchronized ReindexStats syncSource(String sourceId, List<String> chunks) {
        // Stripped, so " a" and "a" name the same source.
        String key = requireText(sourceId, "sourceId");
        Objects.requireNonNull(chunks, "chunks");
        List<String> hashes = new ArrayList<>(chunks.size());
        int reused = 0;
        int embedded = 0;
        try {
            for (String text : chunks) {
                Objects.requireNonNull(text, "chunk");
                String hash = sha256(text);
                hashes.add(hash);
                // Counted per chunk occurrence: ["x","x"] on an empty cache gives embedded 1,
                // reused 1.
                if (vectors.containsKey(hash)) {
                    reused++;
                } else {
                    float[] v = embeddings.embed(text);
                    // A vector of the wrong dimension throws before it is cached.
                    requireDimension(v.length);
                    // Copied so later changes to the embedder's array cannot alter the cache.
                    vectors.put(hash, v.clone());
                    texts.put(hash, text);
                    embedded++;
                }
                sourcesByHash.computeIfAbsent(hash, k -> ConcurrentHashMap.newKeySet())
                        .add(key);
            }
        } catch (RuntimeException failure) {
            // The source keeps its earlier list: what this call linked beyond it is unlinked, and
            // evicted where no other source references it.
            dropUnused(key, hashes, hashesBySource.getOrDefault(key, List.of()));
            throw failure;
        }
        // Keeps duplicates and order; the previous list decides what this source may release.
        List<String> previous = hashesBySource.put(key, List.copyOf(hashes));
        // Only this source's earlier hashes are considered. An empty chunk list releases all of
        // them but leaves an empty list for the source.
        int removed = dropUnused(key, previous, hashes);
        // Links are only added: neighbours from an earlier ordering of a hash still cached stay
        // linked.
        relink(hashes);
        return new ReindexStats(chunks.size(), reused, embedded, removed);
    }

    /**
     * Top-K cosine similarity over every embedded chunk.
     *
     * @return result list, descending by score, length ≤ {@code topK}
     */
    public List<ScoredChunk> search(String query, int topK) {
        Objects.requireNonNull(query, "query");
        // Returns empty without calling the embedder when topK is not positive or nothing is
        // cached.
        if (topK <= 0 || vectors.isEmpty()) return List.of();
        float[] q = embeddings.embed(query);
        requireDimension(q.length);
        List<ScoredChunk> scored = new ArrayList<>();
        for (Map.Entry<String, float[]> entry : vectors.entrySet()) {
            double score = cosine(q, entry.getValue());
            String hash = entry.getKey();
            // For a hash shared by several sources, the first match in map iteration order wins;
            // "" when none holds it. This scans every source for every vector.
            String sourceId = hashesBySource.entrySet().stream()
                    .filter(e -> e.getValue().contains(hash))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse("");
            scored.add(new ScoredChunk(hash, sourceId, texts.getOrDefault(hash, ""), score));
        }
        // Highest score first; equal scores keep no defined order.
        scored.sort(Comparator.comparingDouble(ScoredChunk::score).reversed());
        return List.copyOf(scored.subList(0, Math.min(topK, scored.size())));
    }

    /**
     * Result row from {@link #search(String, int)}. Includes the
     * {@code sourceId} so callers can route per-source.
     */
    public record ScoredChunk(String contentHash, String sourceId, String text, double score) {}

    /** Number of distinct content hashes currently cached. */
    public int size() {
        return vectors.size();
    }

    /** Immediate-neighbour hashes for a cached chunk (symmetric). */
    public Set<String> neighbors(String contentHash) {
        Set<String> linked = neighbors.get(contentHash);
        return linked == null ? Set.of() : Set.copyOf(linked);
    }

    /**
     * Ratio of unique embeddings to naive per-chunk embeddings
     * (1.0 when every chunk is distinct, lower as content dedupes).
     */
    public double uniqueEmbeddingRatio() {
        int naive = hashesBySource.values().stream().mapToInt(List::size).sum();
        // Duplicates count in the denominator: two sources of 3 chunks with 4 distinct texts give
        // 4/6, about 0.67.
        return naive == 0 ? 1.0 : (double) vectors.size() / naive;
    }

    // ---------- helpers ----------

    private int dropUnused(String sourceId, List<String> previous, List<String> current) {
        if (previous == null) return 0;
        Set<String> keep = Set.copyOf(current);
        int removed = 0;
        for (String oldHash : previous) {
            // Hashes still in the new list keep this source's reference; a hash dropped twice is
            // harmless because the source is already unlinked.
            if (keep.contains(oldHash)) continue;
            Set<String> refs = sourcesByHash.get(oldHash);
            if (refs != null) {
                refs.remove(sourceId);
                // Evicted only when no source references the hash anymore.
                if (refs.isEmpty()) {
                    sourcesByHash.remove(oldHash);
                    vectors.remove(oldHash);
                    texts.remove(oldHash);
                    // Links are symmetric, so the evicted hash's own set names every hash that
                    // links back to it.
                    Set<String> linked = neighbors.remove(oldHash);
                    if (linked != null) {
                        for (String other : linked) {
                            Set<String> back = neighbors.get(other);
                            if (back != null) back.remove(oldHash);
                        }
                    }
                    removed++;
                }
            }
        }
        return removed;
    }

    /** Link each chunk hash to its positional neighbours. */
    private void relink(List<String> hashes) {
        for (int i = 0; i < hashes.size(); i++) {
            String cur = hashes.get(i);
            // Even a one-chunk source gets an entry, so neighbors() returns an empty set rather
            // than none.
            Set<String> link = neighbors.computeIfAbsent(cur, k -> ConcurrentHashMap.newKeySet());
            if (i > 0) {
                String prev = hashes.get(i - 1);
                link.add(prev);
                // Symmetric links: [A,B,C] gives A:{B}, B:{A,C}, C:{B}. A chunk repeated back to
                // back links to itself.
                neighbors.computeIfAbsent(prev, k -> ConcurrentHashMap.newKeySet()).add(cur);
            }
        }
    }

    private void requireDimension(int candidate) {
        if (candidate <= 0) {
            throw new IllegalArgumentException("embedding dimension must be positive");
        }
        int current = dimension.get();
        if (current == 0) {
            // Compare-and-set so concurrent first writers agree; the loser rereads and must match
            // the winner.
            if (dimension.compareAndSet(0, candidate)) return;
            current = dimension.get();
        }
        if (current != candidate) {
            throw new IllegalArgumentException(
                    "embedding dimension " + candidate + " != pinned " + current);
        }
    }

    private static double cosine(float[] a, float[] b) {
        double dot = 0, na = 0, nb = 0;
        // Equal lengths are guaranteed by requireDimension on both the query and the stored
        // vectors.
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        // A zero vector scores 0 instead of NaN.
        if (na == 0 || nb == 0) return 0;
        return dot / (Math.sqrt(na) * Math.sqrt(nb));
    }

    static String sha256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            // Lowercase hex, always 64 characters.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 required", e);
        }
    }

    private static String requireText(String value, String field) {
        String s = Objects.requireNonNull(value, field).strip();
        if (s.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return s;
    }
}
