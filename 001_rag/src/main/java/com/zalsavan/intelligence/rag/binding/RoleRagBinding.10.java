/*
 * Binds a role class to retrieval indexes and to keys that identify those bindings. BindingKey
 * turns a role's knowledge sources and an optional sequential view into an identity that does not
 * depend on source order. IndexBundle pairs a vector store with a BM25 keyword index and clears
 * them with bookkeeping that makes a retry possible, and RetiredBinding decides whether a replaced
 * binding is closed or abandoned. When a vector-style strategy runs on the built-in hash
 * embedding, warnIfHashEmbedding logs one warning per role class. SnapshotVectorIndex wraps
 * another index so that searches only show entries upserted through it, and it falls back to local
 * cosine ranking when the backend page cannot be used.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Search;
import com.zalsavan.memory.advanced.BM25Index;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeSourceConfig;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RoleRagBinding {
    private static final Logger logger = LoggerFactory.getLogger(RoleRagBinding.class);
    /**
     * ClassValue gives each role class its own lazily created flag, so the hash-embedding warning
     * fires at most once per role class rather than once per process or once per call.
     */
    private static final ClassValue<AtomicBoolean> HASH_EMBEDDING_WARNED = new ClassValue<>() {
        @Override protected AtomicBoolean computeValue(Class<?> type) { return new AtomicBoolean(); }
    };

    private final Class<?> roleClass;
    private final List<KnowledgeSourceConfig> builderSources;
    private final String indexOwner;
    private final EmbeddingFunction embeddingFunction;
    /**
     * Volatile, so a write from one thread is visible to readers on other threads without locking.
     */
    private volatile boolean replaced;

    /**
     * Marker type only; when it is the roleClass, warnIfHashEmbedding stays silent.
     */
    private static final class ConfiguredRetrievalOwner {}

    /** Built-in deterministic bag-of-words hash embedding (no external model/IO). */
    enum HashEmbeddingFunction implements EmbeddingFunction {
        INSTANCE;
        private static final int DIM = 128;
        /**
         * Counts each lower-cased word token into one of 128 slots by its hashCode and then
         * L2-normalizes the result. Tokens that land in the same slot add together. For example,
         * if "hello" and "world" fall in different slots, "Hello, hello world" gives counts 2 and
         * 1, norm sqrt(5), and components of about 0.894 and 0.447.
         */
        @Override public float[] embed(String text) {
            float[] vec = new float[DIM];
            // Null or empty text yields the all-zero vector, which is returned without
            // normalization.
            if (text == null || text.isEmpty()) return vec;
            for (String token : text.toLowerCase(Locale.ROOT).split("\\W+")) {
                // Splitting on non-word runs yields an empty first token when the text starts with
                // punctuation or whitespace, so it is skipped.
                if (token.isEmpty()) continue;
                // floorMod keeps the slot in 0..127 even when hashCode is negative, where % would
                // give a negative index.
                int slot = Math.floorMod(token.hashCode(), DIM);
                vec[slot] += 1.0f;
            }
            double norm = 0;
            for (float v : vec) norm += v * v;
            norm = Math.sqrt(norm);
            // Guards against division by zero, for example when the text is only punctuation and
            // no slot was filled.
            if (norm > 0) {
                for (int i = 0; i < DIM; i++) vec[i] /= (float) norm;
            }
            return vec;
        }
    }

    /**
     * Each check returns early before the per-class flag is touched. Strategies that are not
     * vector-based, a real embedding provider, the internal owner and the acknowledgement property
     * all prevent the warning without using up the one warning allowed for the role.
     */
    private void warnIfHashEmbedding(Search.Strategy requested) {
        if (!usesVectorSimilarity(requested)) return;
        if (embeddingFunction != HashEmbeddingFunction.INSTANCE) return;
        // The framework's own retrieval owner is internal; end users are not warned about it.
        if (roleClass == ConfiguredRetrievalOwner.class) return;
        // A missing property parses as false, so the warning is on by default.
        if (Boolean.parseBoolean(System.getProperty("zalsavan.rag.acknowledgeHashEmbedding"))) return;
        // compareAndSet lets exactly one thread win per role class, so concurrent first calls
        // still log only once.
        if (!HASH_EMBEDDING_WARNED.get(roleClass).compareAndSet(false, true)) return;
        logger.warn("No EmbeddingFunction provider is installed; retrieval is using the "
                + "bundled hash embedding, which ranks by token overlap rather than meaning. "
                + "@Search(strategy = {}) on {} will behave lexically. Install an "
                + "EmbeddingFunction provider, or use strategy = KEYWORD if lexical matching "
                + "is intended. To keep the hash embedding deliberately, set "
                + "-Dtnsai.rag.acknowledgeHashEmbedding=true.",
                requested, roleClass.getSimpleName());
    }

    private static boolean usesVectorSimilarity(Search.Strategy strategy) {
        // The switch expression covers every strategy with no default, so adding a Search.Strategy
        // constant fails compilation until it is classified here.
        return switch (strategy) {
            case SEMANTIC, HYBRID, HIERARCHICAL, TEMPORAL -> true;
            case KEYWORD, MULTI_QUERY, REASONING, GRAPH -> false;
        };
    }

    private static final class IndexBundle {
        private final VectorMemoryStore vectorStore;
        private final BM25Index keywordIndex;
        private final boolean lifecycleOwned;
        private final AtomicBoolean vectorCleared = new AtomicBoolean();
        private final AtomicBoolean keywordCleared = new AtomicBoolean();

        private IndexBundle(VectorMemoryStore vectorStore, BM25Index keywordIndex, boolean lifecycleOwned) {
            this.vectorStore = Objects.requireNonNull(vectorStore, "vectorStore");
            this.keywordIndex = Objects.requireNonNull(keywordIndex, "keywordIndex");
            this.lifecycleOwned = lifecycleOwned;
        }

        VectorMemoryStore vectorStore() {
            return vectorStore;
        }

        BM25Index keywordIndex() {
            return keywordIndex;
        }

        /**
         * Clears each index at most once successfully. The flags let a retry after a failure skip
         * the part that already succeeded. The keyword index is still tried when the vector clear
         * throws. The first failure is rethrown, and a second, distinct failure is attached to it
         * as suppressed.
         */
        void clear() {
            RuntimeException failure = null;
            if (!vectorCleared.get()) {
                try {
                    vectorStore.clear();
                    vectorCleared.set(true);
                } catch (RuntimeException cleanupFailure) {
                    failure = cleanupFailure;
                }
            }
            if (!keywordCleared.get()) {
                try {
                    keywordIndex.clear();
                    keywordCleared.set(true);
                } catch (RuntimeException cleanupFailure) {
                    if (failure == null) {
                        failure = cleanupFailure;
                    } else if (failure != cleanupFailure) {
                        failure.addSuppressed(cleanupFailure);
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }

        /**
         * True only after both clears have succeeded, possibly across several calls to clear.
         */
        boolean cleanupComplete() {
            return vectorCleared.get() && keywordCleared.get();
        }

        /**
         * An owned bundle is fully cleared, with its flags updated. Otherwise only the keyword
         * index is emptied, the vector store is left untouched and the cleared flags are not set.
         */
        void discard() {
            if (lifecycleOwned) {
                clear();
            } else {
                keywordIndex.clear();
            }
        }
    }

    /**
     * Pairs a binding key with a source name; both parts are required to be non-null.
     */
    private record SequentialBindingKey(BindingKey binding, String source) {
        private SequentialBindingKey {
            Objects.requireNonNull(binding, "binding");
            Objects.requireNonNull(source, "source");
        }
    }

    private static final class BindingKey {
        private final Class<?> roleClass;
        private final List<KnowledgeSourceConfig> builderSources;
        private final String indexOwner;
        /**
         * Carries reach entries and action knowledge for sequential views, but neither field is
         * part of equals or hashCode; identity comes from roleClass, indexOwner, sourceIdentity
         * and view.
         */
        private final List<KnowledgeEntry> reach;
        private final Map<String, List<String>> actionKnowledge;
        /**
         * Null means the key has no sequential view. toString shows the view after "SEQUENTIAL"
         * only when it is present.
         */
        private final List<String> view;
        private final Map<String, KnowledgeSourceConfig> sourceIdentity;
        private BindingKey(Class<?> roleClass, List<KnowledgeSourceConfig> builderSources) {
            this(roleClass, builderSources, "");
        }

        private BindingKey(Class<?> roleClass, List<KnowledgeSourceConfig> builderSources,
                           String indexOwner) {
            this(roleClass, builderSources, indexOwner, List.of(), Map.of(), null);
        }

        private BindingKey(Class<?> roleClass, List<KnowledgeSourceConfig> builderSources,
                           String indexOwner,
                           List<KnowledgeEntry> reach,
                           Map<String, List<String>> actionKnowledge,
                           List<String> view) {
            this.roleClass = Objects.requireNonNull(roleClass, "roleClass");
            // Sources are deduplicated by name. With repeated names the last config wins but keeps
            // the first one's position, so builderSources keeps first-seen order.
            var copy = byName(List.copyOf(builderSources));
            this.builderSources = List.copyOf(copy.values());
            this.indexOwner = Objects.requireNonNull(indexOwner, "indexOwner");
            this.reach = List.copyOf(reach);
            // TreeMap sorts actions by name and each name list is copied, so the stored map is
            // immutable and its iteration order does not depend on the caller's map.
            var frozenActionKnowledge = new TreeMap<String, List<String>>();
            Objects.requireNonNull(actionKnowledge, "actionKnowledge")
                    .forEach((action, names) -> frozenActionKnowledge.put(action, List.copyOf(names)));
            this.actionKnowledge = Collections.unmodifiableMap(frozenActionKnowledge);
            this.view = view == null ? null : List.copyOf(view);
            // Sorted by source name, so two keys built from the same sources in a different order
            // compare equal.
            this.sourceIdentity = Collections.unmodifiableMap(new TreeMap<>(copy));
        }

        /**
         * Builds a plain key when reach and action knowledge add nothing, and a key with a view
         * otherwise. The view is the synced name list when SequentialRefresh provides one, or else
         * the sequential list. A neutral view, computed with empty reach and knowledge, is
         * compared with it. A view equal to the neutral one collapses to the plain key unless only
         * the requested view came from the synced path.
         */
        static BindingKey ofView(
                Class<?> roleClass,
                List<KnowledgeSourceConfig> builderSources,
                List<KnowledgeEntry> reachEntries,
                Map<String, List<String>> actionKnowledge) {
            var sources = List.copyOf(builderSources);
            var reach = List.copyOf(reachEntries);
            var knowledge = SequentialRefresh.actionKnowledgeOn(roleClass, actionKnowledge);
            // With no reach and no knowledge, the SequentialRefresh lookups are skipped entirely.
            if (reach.isEmpty() && knowledge.isEmpty()) {
                return new BindingKey(roleClass, sources, "");
            }
            var synced = SequentialRefresh.syncedDatabaseNames(roleClass, sources, reach, knowledge);
            var view = synced.orElseGet(() -> SequentialRefresh.sequentialDatabaseNames(
                    roleClass, sources, reach, knowledge));
            var neutralSynced =
                    SequentialRefresh.syncedDatabaseNames(roleClass, sources, List.of(), Map.of());
            var neutral = neutralSynced.orElseGet(() -> SequentialRefresh.sequentialDatabaseNames(
                    roleClass, sources, List.of(), Map.of()));
            if (view.equals(neutral) && (neutralSynced.isPresent() || synced.isEmpty())) {
                return new BindingKey(roleClass, sources, "");
            }
            return new BindingKey(roleClass, sources, "", reach, knowledge, view);
        }

        private static Map<String, KnowledgeSourceConfig> byName(
                List<KnowledgeSourceConfig> builderSources) {
            Map<String, KnowledgeSourceConfig> byName = new LinkedHashMap<>();
            builderSources.forEach(source -> byName.put(source.name(), source));
            return byName;
        }

        Class<?> roleClass() { return roleClass; }
        List<KnowledgeSourceConfig> builderSources() { return builderSources; }
        String indexOwner() { return indexOwner; }
        List<KnowledgeEntry> reach() { return reach; }
        Map<String, List<String>> actionKnowledge() { return actionKnowledge; }
        List<String> view() { return view; }

        /**
         * Compares the identity fields except the view; equals adds the view check on top of this.
         */
        boolean sameSources(BindingKey other) {
            return roleClass.equals(other.roleClass)
                    && indexOwner.equals(other.indexOwner)
                    && sourceIdentity.equals(other.sourceIdentity);
        }

        @Override public boolean equals(Object other) {
            return this == other || other instanceof BindingKey key
                    && sameSources(key)
                    && Objects.equals(view, key.view);
        }
        /**
         * Hashes exactly the fields that equals compares, which keeps the key usable in hash maps.
         */
        @Override public int hashCode() {
            return Objects.hash(roleClass, indexOwner, sourceIdentity, view);
        }

        @Override
        public String toString() {
            return "BindingKey[" + roleClass.getName() + ", " + sourceIdentity.keySet()
                    + (indexOwner.isEmpty() ? "" : ", " + indexOwner)
                    + (view == null ? "" : ", SEQUENTIAL " + view) + "]";
        }
    }

    private record RetiredBinding(RoleRagBinding binding, boolean destructive) {
        private RetiredBinding {
            Objects.requireNonNull(binding, "binding");
        }

        /**
         * A destructive retirement calls close on the binding; otherwise abandon is called.
         */
        void cleanup() {
            if (destructive) {
                binding.close();
            } else {
                binding.abandon();
            }
        }
    }

    /**
     * Exposes only entries from the local snapshot of upserted entries.
     *
     * <p>Results from the delegate are kept only when they match a snapshot entry. A small
     * over-fetch preserves the local top results when the delegate also returns matches
     * outside the snapshot; otherwise the search falls back to a local cosine comparison.
     */
    static final class SnapshotVectorIndex implements VectorIndex {
        /**
         * Upper bound on how many candidates one search requests from the delegate, however large
         * topK is.
         */
        private static final int MAX_REMOTE_CANDIDATES = 1024;
        private final VectorIndex delegate;
        private final Map<String, MemoryEntry> snapshotEntries = new ConcurrentHashMap<>();
        private final Map<String, float[]> snapshotVectors = new ConcurrentHashMap<>();
        /**
         * Maps the caller's logical id to the content-derived physical id that is stored in the
         * delegate and both snapshot maps.
         */
        private final Map<String, String> physicalIdByLogicalId = new ConcurrentHashMap<>();
        private final AtomicLong localFallbacks = new AtomicLong();

        SnapshotVectorIndex(VectorIndex delegate) {
            this.delegate = Objects.requireNonNull(delegate, "delegate");
        }

        @Override
        public void upsert(String id, MemoryEntry entry, float[] vector) {
            // The physical id changes whenever the content, tier or vector changes, so
            // re-upserting the same logical id with new data removes the stale physical entry
            // everywhere. Identical data produces the same id, and the delegate upsert simply
            // overwrites it.
            String physicalId = snapshotPhysicalId(id, entry, vector);
            String replaced = physicalIdByLogicalId.put(id, physicalId);
            if (replaced != null && !replaced.equals(physicalId)) {
                delegate.remove(replaced);
                snapshotEntries.remove(replaced);
                snapshotVectors.remove(replaced);
            }
            delegate.upsert(
                    physicalId,
                    new MemoryEntry(physicalId, entry.content(), entry.tier()),
                    vector);
            snapshotEntries.put(physicalId, entry);
            // The vector is cloned so that later changes to the caller's array cannot alter local
            // fallback scores.
            snapshotVectors.put(physicalId, vector.clone());
        }

        @Override
        public boolean remove(String id) {
            // An unknown logical id returns false without calling the delegate.
            String physicalId = physicalIdByLogicalId.remove(id);
            if (physicalId == null) {
                return false;
            }
            boolean removed = delegate.remove(physicalId);
            snapshotVectors.remove(physicalId);
            // True if either the snapshot or the delegate held the entry.
            return snapshotEntries.remove(physicalId) != null || removed;
        }

        @Override
        public void clear() {
            delegate.clear();
            snapshotEntries.clear();
            snapshotVectors.clear();
            physicalIdByLogicalId.clear();
        }

        public int size() {
            return snapshotEntries.size();
        }

        @Override
        public List<ScoredEntry> searchByVector(float[] queryVector, int topK) {
            if (topK <= 0 || snapshotEntries.isEmpty()) {
                return List.of();
            }
            // Example: topK 5 with 3 snapshot entries gives expected 3 and candidateLimit max(3,
            // 12) = 12. An expected value of 300 would request 1200, which is capped at 1024. The
            // 4L multiplication is done in long, so it cannot overflow int.
            int expected = Math.min(topK, snapshotEntries.size());
            // One copy is kept for the local fallback, and a further clone is handed to the
            // delegate, so the delegate cannot alter the query used by the fallback.
            float[] querySnapshot = queryVector.clone();
            int candidateLimit = (int) Math.min(
                    MAX_REMOTE_CANDIDATES,
                    Math.max(expected, expected * 4L));
            List<ScoredEntry> candidates = Objects.requireNonNull(
                    delegate.searchByVector(querySnapshot.clone(), candidateLimit),
                    "VectorIndex search returned null");
            Map<String, ScoredEntry> visibleByPhysicalId = new LinkedHashMap<>();
            for (ScoredEntry candidate : candidates) {
                MemoryEntry local = snapshotEntries.get(candidate.entry().id());
                if (belongsToSnapshot(candidate.entry(), local)) {
                    // putIfAbsent keeps the first, highest-ranked occurrence when the delegate
                    // repeats an id, and it drops candidates whose content or tier differ from the
                    // snapshot.
                    visibleByPhysicalId.putIfAbsent(
                            candidate.entry().id(),
                            new ScoredEntry(local, candidate.score()));
                }
            }
            List<ScoredEntry> visible = visibleByPhysicalId.values().stream()
                    .limit(topK)
                    .toList();
            // Fewer results than requested means the backend had no more matches. Either this, or
            // a page with no foreign or repeated entries, makes the filtered list complete when it
            // holds at least expected items.
            boolean completeBackendResult = candidates.size() < candidateLimit;
            boolean cleanRemotePage = visibleByPhysicalId.size() == candidates.size();
            if (visible.size() >= expected && (completeBackendResult || cleanRemotePage)) {
                return visible;
            }
            // A provider page may be dominated by entries outside the snapshot.
            // Fall back to a deterministic local comparison instead.
            return searchLocalSnapshot(querySnapshot, topK);
        }

        long localFallbackCount() {
            return localFallbacks.get();
        }

        private static boolean belongsToSnapshot(MemoryEntry candidate, MemoryEntry expected) {
            return expected != null
                    && expected.content().equals(candidate.content())
                    && expected.tier() == candidate.tier();
        }

        /**
         * Scores every snapshot entry by cosine against its stored vector, sorts by descending
         * score and keeps topK. Each call increments the fallback counter.
         */
        private List<ScoredEntry> searchLocalSnapshot(float[] queryVector, int topK) {
            localFallbacks.incrementAndGet();
            return snapshotEntries.entrySet().stream()
                    .map(entry -> new ScoredEntry(
                            entry.getValue(),
                            cosineSimilarity(queryVector, snapshotVectors.get(entry.getKey()))))
                    .sorted(Comparator.comparingDouble(ScoredEntry::score).reversed())
                    .limit(topK)
                    .toList();
        }

        /**
         * Hashes the logical id, content, tier name and each vector coordinate as four big-endian
         * bytes of its float bits, using the digest from sha256(). The hex digest is prefixed to
         * form the physical id.
         */
        private static String snapshotPhysicalId(String logicalId, MemoryEntry entry, float[] vector) {
            MessageDigest digest = sha256();
            updateDigest(digest, logicalId);
            updateDigest(digest, entry.content());
            updateDigest(digest, entry.tier().name());
            for (float coordinate : vector) {
                int bits = Float.floatToIntBits(coordinate);
                digest.update((byte) (bits >>> 24));
                digest.update((byte) (bits >>> 16));
                digest.update((byte) (bits >>> 8));
                digest.update((byte) bits);
            }
            return "zalsavan-snapshot-v1-" + HexFormat.of().formatHex(digest.digest());
        }

        private static double cosineSimilarity(float[] left, float[] right) {
            if (left.length != right.length) {
                throw new IllegalArgumentException("Vector dimensions must match");
            }
            double dot = 0;
            double leftNorm = 0;
            double rightNorm = 0;
            for (int index = 0; index < left.length; index++) {
                dot += (double) left[index] * right[index];
                leftNorm += (double) left[index] * left[index];
                rightNorm += (double) right[index] * right[index];
            }
            double denominator = Math.sqrt(leftNorm) * Math.sqrt(rightNorm);
            // A zero-length vector on either side scores 0 instead of dividing by zero; mismatched
            // lengths throw instead.
            return denominator == 0.0 ? 0.0 : dot / denominator;
        }
    }
}
