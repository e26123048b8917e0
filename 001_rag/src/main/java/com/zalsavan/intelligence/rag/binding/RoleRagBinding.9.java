/*
 * Binds a role's knowledge sources to searchable indexes: source configurations are merged from
 * the role's declarations and builder input, and loaded snapshots are checked for null documents
 * and duplicate ids. Indexed entries are partitioned by source and fed both to a vector store and
 * to a BM25 keyword index. Requests restricted to some sources are normalized into a sorted key
 * and served by bundles that are built on demand and cached per key; an empty or complete key
 * reuses the base bundle. Backend scope names and owner ids come from length-prefixed SHA-256
 * digests, so differing configurations map to differing strings. Vectors from earlier bindings of
 * the same role class are held softly and bucketed by embedding fingerprint. Retrieval results are
 * re-attributed to their declared origins, and graph retrieval is gated by a read lock and a
 * retired flag.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.intelligence.rag.RAGContext;
import com.zalsavan.intelligence.rag.RAGStrategy;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.memory.advanced.BM25Index;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;

import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

/**
 * All fields are final except the scoped-index cache and indexedDelegate, so concurrent callers
 * contend only on the ConcurrentHashMap of scoped bundles.
 */
public final class RoleRagBinding {

    /**
     * Per-role soft reference to the vectors carried over between successive bindings.
     */
    private static final ClassValue<AtomicReference<SoftReference<VectorCarryOver>>> VECTOR_CARRY_OVER =
            new ClassValue<>() {
                @Override
                protected AtomicReference<SoftReference<VectorCarryOver>> computeValue(Class<?> type) {
                    // Starts empty, so carriedOverVectors returns null for a role class until a
                    // carry-over is stored; the SoftReference lets the garbage collector drop the
                    // cached vectors under memory pressure.
                    return new AtomicReference<>();
                }
            };

    private final Class<?> roleClass;
    private final List<KnowledgeSourceConfig> builderSources;
    private final Set<String> graphHandles;
    /**
     * Empty means role-scoped indexes with stable scope names; non-empty means lifecycle-owned
     * indexes whose scoped builds each get a fresh random candidate in their scope.
     */
    private final String indexOwner;
    /**
     * Fingerprint from embeddingCompatibility(...); it is part of every scope name and is the
     * bucket key in VectorCarryOver.
     */
    private final String embeddingCompatibility;
    /**
     * Maps a scope string to an external vector index; an empty Optional makes buildIndexes fall
     * back to an in-memory VectorMemoryStore.
     */
    private final Function<String, Optional<VectorIndex>> vectorBackendResolver;
    /**
     * Bundle returned for unrestricted requests and for a key naming every source.
     */
    private final IndexBundle allSources;
    /**
     * Precomputed vectors by entry id; buildIndexes stores these directly instead of embedding the
     * content again.
     */
    private final Map<String, float[]> vectorsById;

    /**
     * The per-source partition of the indexed entries, in build order.
     */
    private final Map<String, List<MemoryEntry>> entriesBySource;

    /**
     * Entry id to declared origin; used as the RetrievedDocument source, falling back to the entry
     * id or the delegate's source.
     */
    private final Map<String, String> documentOrigins;
    private final Map<String, Map<String, String>> documentMetadata;
    private final EmbeddingFunction embeddingFunction;
    /**
     * Keyed by normalized source lists; List.equals compares elements in order, which is why
     * normalizeSources sorts before a key is used here.
     */
    private final Map<List<String>, IndexBundle> scopedIndexes = new ConcurrentHashMap<>();
    /**
     * Read by VectorCarryOver.absorb, which takes vectors from this delegate when set rather than
     * from the binding itself.
     */
    private volatile RoleRagBinding indexedDelegate;

    /**
     * Only IllegalArgumentException is converted into a CONFIGURATION RetrievalException; any
     * other runtime exception from the snapshot propagates unchanged.
     */
    private static ChunkingSourceLoader.LoadedSource loadSnapshot(
            SourceLoader loader, KnowledgeSourceConfig source) {
        try {
            return ChunkingSourceLoader.snapshot(loader, source);
        } catch (IllegalArgumentException invalid) {
            throw invalidSourceConfiguration(invalid);
        }
    }

    private static RetrievalException invalidSourceConfiguration(RuntimeException cause) {
        return new RetrievalException(RetrievalException.Reason.CONFIGURATION,
                "Knowledge source configuration or content is invalid", cause);
    }

    /**
     * Collects at most one problem per source name instead of throwing, so the caller decides what
     * to do with each failing source. A source stops at its first null document, null id, null
     * content or repeated id, and its ids are then not registered for the cross-source check.
     * Example: sources a and b are each internally valid and both yield id x, so both map to a
     * duplicate-id error for x.
     */
    private static Map<String, RuntimeException> checkLoaderOutput(
            Class<?> roleClass, Map<String, ChunkingSourceLoader.LoadedSource> snapshots, Set<String> keptIds) {
        Map<String, RuntimeException> problems = new LinkedHashMap<>();
        Map<String, Set<String>> sourcesById = new LinkedHashMap<>();
        snapshots.forEach((name, snapshot) -> {
            Set<String> ids = new LinkedHashSet<>();
            for (ChunkingSourceLoader.LoadedChunk loaded : snapshot.chunks()) {
                SourceLoader.LoadedDocument doc = loaded.document();
                if (doc == null) {
                    problems.put(name, new NullPointerException(
                            "Role " + roleClass.getSimpleName() + " received a null knowledge document"));
                    // This return leaves only the lambda for the current source, acting like a
                    // continue over sources.
                    return;
                }
                if (doc.id() == null) {
                    problems.put(name, new NullPointerException(
                            "Role " + roleClass.getSimpleName() + " received a knowledge document with a null id"));
                    return;
                }
                if (doc.content() == null) {
                    problems.put(name, new NullPointerException("Role " + roleClass.getSimpleName()
                            + " received knowledge document '" + doc.id() + "' with null content"));
                    return;
                }
                // An id counts as a duplicate if it is already in keptIds or if it occurs a second
                // time in this source, in which case add returns false.
                if (keptIds.contains(doc.id()) || !ids.add(doc.id())) {
                    problems.put(name, duplicateDocumentId(roleClass, doc.id()));
                    return;
                }
            }
            // Only reached when every chunk of the source passed, so failed sources never take
            // part in cross-source duplicate detection.
            ids.forEach(id -> sourcesById.computeIfAbsent(id, ignored -> new LinkedHashSet<>()).add(name));
        });
        sourcesById.forEach((id, owners) -> {
            if (owners.size() > 1) {
                // putIfAbsent keeps a problem already recorded for a source, so the earliest error
                // per source is the one reported.
                owners.forEach(name -> problems.putIfAbsent(name, duplicateDocumentId(roleClass, id)));
            }
        });
        return problems;
    }

    private static IllegalArgumentException duplicateDocumentId(Class<?> roleClass, String id) {
        return new IllegalArgumentException("Role " + roleClass.getSimpleName()
                + " received duplicate knowledge document id '" + id + "'");
    }

    /**
     * Produces the cache key: a TreeSet sorts the names and removes repeats, so ["b","a","b"] and
     * ["a","b"] both become ["a","b"]. Null, blank or unknown names throw IllegalArgumentException
     * before requireLoaded runs.
     */
    private List<String> normalizeSources(List<String> requestedSources) {
        Objects.requireNonNull(requestedSources, "requestedSources");
        if (requestedSources.isEmpty()) {
            // An empty request means every source; it still passes through requireLoaded, with the
            // empty key.
            requireLoaded(List.of());
            return List.of();
        }
        TreeSet<String> normalized = new TreeSet<>();
        for (String sourceName : requestedSources) {
            if (sourceName == null || sourceName.isBlank()) {
                throw new IllegalArgumentException("Knowledge search on "
                        + roleClass.getSimpleName() + " must not contain blank source names");
            }
            // Membership is tested against the indexed partitions, so a source with no partition
            // is reported as unknown or disabled.
            if (!entriesBySource.containsKey(sourceName)) {
                throw new IllegalArgumentException("Knowledge search on "
                        + roleClass.getSimpleName() + " references unknown or disabled source '"
                        + sourceName + "'; available sources: " + entriesBySource.keySet());
            }
            normalized.add(sourceName);
        }
        requireLoaded(normalized);
        // Immutable copy, so a key placed in scopedIndexes cannot be changed afterwards.
        return List.copyOf(normalized);
    }

    /**
     * Validates that a declaration names a known, non-blank source.
     */
    private String requireSourceName(String sourceName, String declaration) {
        if (sourceName == null || sourceName.isBlank()) {
            throw new IllegalArgumentException(declaration + " on " + roleClass.getSimpleName()
                    + " must not contain a blank source name");
        }
        // Checked against sourceNames(), and that same set is listed in the error message.
        Set<String> availableSources = sourceNames();
        if (!availableSources.contains(sourceName)) {
            throw new IllegalArgumentException(declaration + " on " + roleClass.getSimpleName()
                    + " references unknown or disabled source '" + sourceName
                    + "'; available sources: " + availableSources);
        }
        return sourceName;
    }

    /**
     * The index set serving requests restricted to {@code sourceKey}. The empty key and the
     * all-sources key resolve to the unrestricted base index set; other keys build on demand
     * and are cached.
     *
     * @param sourceKey a key normalized via {@link #normalizeSources}
     */
    private IndexBundle indexesFor(List<String> sourceKey) {
        if (sourceKey.isEmpty()) {
            return allSources;
        }
        // Keys arrive sorted, so comparing with the sorted set of all partition names detects a
        // request for every source. Example: partitions {b, a} and key [a, b] are served by
        // allSources rather than by a duplicate bundle.
        if (sourceKey.equals(new ArrayList<>(new TreeSet<>(entriesBySource.keySet())))) {
            return allSources;
        }
        IndexBundle cached = scopedIndexes.get(sourceKey);
        if (cached != null) {
            return cached;
        }
        // Built outside the map, so a slow build for one key does not block lookups of other keys.
        IndexBundle created = buildScopedIndexes(sourceKey);
        IndexBundle raced = scopedIndexes.putIfAbsent(sourceKey, created);
        // Two threads may both build the same key; the loser discards its bundle and returns the
        // winner's, so only one bundle per key stays cached.
        if (raced != null) {
            created.discard();
            return raced;
        }
        return created;
    }

    /**
     * Builds indexes for the given source subset, adding entries in the given source order.
     */
    private IndexBundle buildScopedIndexes(List<String> sourceNames) {
        // Entries are concatenated in key order, which is sorted, so insertion order into both
        // indexes is deterministic for a given key.
        List<MemoryEntry> selectedEntries = new ArrayList<>();
        for (String sourceName : sourceNames) {
            selectedEntries.addAll(entriesBySource.get(sourceName));
        }
        // Owned builds get a random candidate so every scoped bundle has its own backend scope;
        // role-scoped builds pass "", which indexScope ignores on that path.
        String candidate = indexOwner.isEmpty() ? "" : UUID.randomUUID().toString();
        String scope = indexScope(indexOwner, roleClass, sourceNames,
                embeddingCompatibility, candidate);
        return buildIndexes(scope, selectedEntries, embeddingFunction,
                vectorBackendResolver, !indexOwner.isEmpty(), vectorsById);
    }

    private static IndexBundle buildIndexes(String scope, List<MemoryEntry> entries,
            EmbeddingFunction embeddingFunction,
            Function<String, Optional<VectorIndex>> vectorBackendResolver,
            boolean lifecycleOwned,
            Map<String, float[]> knownVectors) {
        // A resolved backend is wrapped in SnapshotVectorIndex; when none resolves, the store
        // keeps its vectors in memory and embeds with embeddingFunction.
        VectorMemoryStore vectorStore = vectorBackendResolver.apply(scope)
                .map(index -> new VectorMemoryStore(embeddingFunction,
                        new SnapshotVectorIndex(index)))
                .orElseGet(() -> new VectorMemoryStore(embeddingFunction));
        BM25Index keywordIndex = new BM25Index();
        IndexBundle indexes = new IndexBundle(vectorStore, keywordIndex, lifecycleOwned);
        try {
            // Each entry goes into both indexes in list order; a known vector bypasses embedding
            // for that entry.
            for (MemoryEntry entry : entries) {
                float[] known = knownVectors.get(entry.id());
                if (known != null) {
                    vectorStore.add(entry, known);
                } else {
                    vectorStore.add(entry);
                }
                keywordIndex.add(entry);
            }
            return indexes;
        } catch (RuntimeException failure) {
            if (lifecycleOwned) {
                rollback(indexes, failure);
            }
            throw failure;
        }
    }

    /**
     * Each clear runs in its own try, so a failing vector clear does not stop the keyword clear.
     */
    private static void rollback(IndexBundle indexes, RuntimeException failure) {
        try {
            indexes.vectorStore().clear();
        } catch (RuntimeException cleanupFailure) {
            // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException,
            // hence the identity check.
            if (cleanupFailure != failure) {
                failure.addSuppressed(cleanupFailure);
            }
        }
        try {
            indexes.keywordIndex().clear();
        } catch (RuntimeException cleanupFailure) {
            if (cleanupFailure != failure) {
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    /**
     * One document per entry in the given order, all with score 0.0; the source is the entry's
     * origin, or the entry id when no origin is recorded. The returned list is immutable.
     */
    private static List<RetrievedDocument> buildRetrievedDocuments(
            List<MemoryEntry> entries,
            Map<String, String> documentOrigins,
            Map<String, Map<String, String>> documentMetadata) {
        List<RetrievedDocument> documents = new ArrayList<>(entries.size());
        for (MemoryEntry entry : entries) {
            // Copied, so adding entryId never alters the shared stored metadata.
            Map<String, String> metadata = new LinkedHashMap<>(
                    documentMetadata.getOrDefault(entry.id(), Map.of()));
            // Record the entry id unless the metadata already carries one.
            metadata.putIfAbsent("entryId", entry.id());
            documents.add(new RetrievedDocument(
                    ChunkContext.modelVisibleContent(entry.content(), metadata),
                    documentOrigins.getOrDefault(entry.id(), entry.id()),
                    0.0, metadata));
        }
        return List.copyOf(documents);
    }

    /**
     * Copies each partition's list into an unmodifiable list and keeps source order through the
     * LinkedHashMap.
     */
    private static Map<String, List<MemoryEntry>> immutablePartitions(
            Map<String, List<MemoryEntry>> mutablePartitions) {
        Map<String, List<MemoryEntry>> immutable = new LinkedHashMap<>();
        mutablePartitions.forEach((sourceName, entries) -> immutable.put(sourceName, List.copyOf(entries)));
        return Collections.unmodifiableMap(immutable);
    }

    private static Map<String, Map<String, String>> immutableMetadata(
            Map<String, Map<String, String>> mutableMetadata) {
        Map<String, Map<String, String>> immutable = new LinkedHashMap<>();
        // Map.copyOf throws NullPointerException on null keys or values and does not keep
        // iteration order.
        mutableMetadata.forEach((documentId, metadata) -> immutable.put(documentId, Map.copyOf(metadata)));
        return Collections.unmodifiableMap(immutable);
    }

    /**
     * Attributes the delegate's retrieved documents to their declared sources. A document whose
     * entry id has a known origin gets that origin as its source, and the stored metadata for the
     * entry is merged under the document's own metadata.
     */
    private record SourceAttributingRagStrategy(
            RAGStrategy delegate,
            Map<String, String> documentOrigins,
            Map<String, Map<String, String>> documentMetadata) implements RAGStrategy {

        @Override
        public String name() {
            return delegate.name();
        }

        @Override
        public List<RetrievedDocument> retrieve(String query, RAGContext context) {
            List<RetrievedDocument> retrieved = delegate.retrieve(query, context);
            List<RetrievedDocument> attributed = new ArrayList<>(retrieved.size());
            for (RetrievedDocument document : retrieved) {
                // Without an "entryId" in the metadata, the document source is used as the key.
                String entryId = (String) document.metadata()
                        .getOrDefault("entryId", document.source());
                // When no origin is known for the key, the delegate's own source is kept.
                String origin = documentOrigins.get(entryId);
                // Stored metadata goes in first and the document's metadata is applied over it, so
                // the document wins on conflicts. Example: stored {lang=en} and document
                // {entryId=x, rank=1} give {lang=en, entryId=x, rank=1}.
                Map<String, String> metadata = new LinkedHashMap<>(
                        documentMetadata.getOrDefault(entryId, Map.of()));
                metadata.putAll(document.metadata());
                attributed.add(new RetrievedDocument(
                        ChunkContext.modelVisibleContent(document.content(), metadata),
                        origin == null ? document.source() : origin,
                        document.score(), metadata));
            }
            return List.copyOf(attributed);
        }
    }

    /**
     * Runs each graph retrieval under the lifecycle read lock and rejects it once the corpus has
     * been retired.
     */
    private record GraphLifecycleRagStrategy(
            RAGStrategy delegate,
            ReentrantReadWriteLock lifecycle,
            AtomicBoolean retired) implements RAGStrategy {

        private GraphLifecycleRagStrategy {
            Objects.requireNonNull(delegate, "delegate");
            Objects.requireNonNull(lifecycle, "lifecycle");
            Objects.requireNonNull(retired, "retired");
        }

        @Override
        public String name() {
            return delegate.name();
        }

        @Override
        public List<RetrievedDocument> retrieve(String query, RAGContext context) {
            // Retrievals share the read lock and run concurrently, while a holder of the write
            // lock excludes them all; reading retired under the lock means a flag set under the
            // write lock cannot change during a call.
            ReentrantReadWriteLock.ReadLock read = lifecycle.readLock();
            read.lock();
            try {
                if (retired.get()) {
                    throw new IllegalStateException("Graph corpus is no longer active");
                }
                return delegate.retrieve(query, context);
            } finally {
                read.unlock();
            }
        }
    }

    /**
     * The declared {@code @Knowledge} sources followed by the builder-supplied ones, without GRAPH
     * and MEMORY sources. A builder source with the same name replaces the declared one in place.
     */
    static List<KnowledgeSourceConfig> collectSources(
            Class<?> roleClass, List<KnowledgeSourceConfig> builderSources) {
        // Order of the merge is kept. Unlike graphHandles, this filter does not check enabled, so
        // disabled non-graph sources are still returned.
        return mergedSources(roleClass, builderSources).stream()
                .filter(source -> source.type() != Knowledge.Type.GRAPH
                        && source.type() != Knowledge.Type.MEMORY)
                .toList();
    }

    /**
     * Names of the enabled graph sources from the declarations and the builder sources.
     */
    static Set<String> graphHandles(
            Class<?> roleClass, List<KnowledgeSourceConfig> builderSources) {
        Set<String> handles = new LinkedHashSet<>();
        mergedSources(roleClass, builderSources).stream()
                .filter(source -> source.type() == Knowledge.Type.GRAPH && source.enabled())
                .forEach(source -> handles.add(source.name()));
        return Set.copyOf(handles);
    }

    private static List<KnowledgeSourceConfig> mergedSources(
            Class<?> roleClass, List<KnowledgeSourceConfig> builderSources) {
        List<KnowledgeEntry> declared = KnowledgeDeclarations.declared(roleClass);
        // This check runs before anything is merged, so if it throws, no merged list is produced.
        SequentialRefresh.requireNoneWithBuilderSources(roleClass, declared, builderSources);
        Map<String, KnowledgeSourceConfig> merged = new LinkedHashMap<>();
        // Putting an existing key into a LinkedHashMap keeps its position, so a builder source
        // replaces a declared one in place and new names are appended. Example: declared [a, b]
        // and builder [b', c] give [a, b', c].
        declared.forEach(entry -> merged.put(entry.name(), entry.source()));
        for (KnowledgeSourceConfig source : builderSources) {
            merged.put(source.name(), source);
        }
        return List.copyOf(merged.values());
    }

    /**
     * Index scope key built from the role class name and the source key, or {@code "*"} when no
     * sources are given.
     */
    static String indexScope(Class<?> roleClass, List<String> sourceKey) {
        // A null or empty key becomes "*", and names are joined with NUL characters. Example: role
        // com.x.R with key [a, b] gives "com.x.R\0a\0b\0" without the trailing separator, that is,
        // the role name, a and b joined by NUL.
        String sources = sourceKey == null || sourceKey.isEmpty()
                ? "*" : String.join("\0", sourceKey);
        return roleClass.getName() + "\0" + sources;
    }

    /**
     * Vector store scope. Without an owner, the scope is a digest of the role scope and the
     * embedding compatibility; with an owner, it is a digest of the length-prefixed source names,
     * the owner and the candidate.
     */
    static String indexScope(
            String indexOwner, Class<?> roleClass, List<String> sourceKey,
            String embeddingCompatibility, String candidate) {
        // On the role-scoped path the candidate is ignored, so the same role, sources and
        // compatibility always give the same scope.
        if (indexOwner.isEmpty()) {
            MessageDigest roleDigest = sha256();
            updateDigest(roleDigest, indexScope(roleClass, sourceKey));
            updateDigest(roleDigest, Objects.requireNonNull(embeddingCompatibility, "embeddingCompatibility"));
            return "zalsavan-role-v2-" + embeddingCompatibility + "-s"
                    + HexFormat.of().formatHex(roleDigest.digest());
        }
        MessageDigest digest = sha256();
        // A null key is treated as empty; the count prefix and the per-name length prefixes keep
        // [ab] apart from [a, b].
        List<String> sources = sourceKey == null ? List.of() : List.copyOf(sourceKey);
        updateDigest(digest, Integer.toString(sources.size()));
        sources.forEach(source -> updateDigest(digest, source));
        updateDigest(digest, indexOwner);
        updateDigest(digest, Objects.requireNonNull(candidate, "candidate"));
        return "zalsavan-programmatic-v2-" + Objects.requireNonNull(
                embeddingCompatibility, "embeddingCompatibility")
                + "-o" + HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Owner id derived from the source configurations and the lifecycle id.
     */
    static String programmaticIndexOwner(
            List<KnowledgeSourceConfig> sources, UUID lifecycleId) {
        // The same source configurations with a different lifecycleId give a different owner,
        // because the id is appended after "-l".
        MessageDigest digest = sha256();
        updateSourceIdentity(digest, sources);
        return "zalsavan-owner-v2-" + HexFormat.of().formatHex(digest.digest()) + "-l"
                + Objects.requireNonNull(lifecycleId, "lifecycleId");
    }

    /**
     * Adds a length-prefixed fingerprint of the source configurations to the digest.
     */
    private static void updateSourceIdentity(
            MessageDigest digest, List<KnowledgeSourceConfig> sources) {
        List<KnowledgeSourceConfig> sourceCopy = List.copyOf(
                Objects.requireNonNull(sources, "sources"));
        // Counts prefix each list, so include [x] with exclude [] gives a different digest from
        // include [] with exclude [x]. Every field goes through updateDigest, which throws
        // NullPointerException on a null value.
        updateDigest(digest, Integer.toString(sourceCopy.size()));
        for (KnowledgeSourceConfig source : sourceCopy) {
            Objects.requireNonNull(source, "source");
            updateDigest(digest, source.name());
            updateDigest(digest, source.type().name());
            updateDigest(digest, source.format().name());
            updateDigest(digest, source.path());
            updateDigest(digest, source.connection());
            updateDigest(digest, source.query());
            updateDigest(digest, Boolean.toString(source.enabled()));
            updateDigest(digest, Integer.toString(source.include().size()));
            source.include().forEach(value -> updateDigest(digest, value));
            updateDigest(digest, Integer.toString(source.exclude().size()));
            source.exclude().forEach(value -> updateDigest(digest, value));
            updateDigest(digest, source.unit().name());
            updateDigest(digest, source.chunkContext().name());
            updateDigest(digest, source.chunkContextModel());
            updateDigest(digest, source.select());
        }
    }

    /**
     * Digest of an embedding provider's compatibility: its concrete class, the vector dimension and
     * the provider package's implementation version ("development" when absent).
     */
    static String embeddingCompatibility(EmbeddingFunction embeddingFunction, int dimension) {
        // Zero is accepted; only negative dimensions are rejected.
        if (dimension < 0) {
            throw new IllegalArgumentException("dimension must not be negative");
        }
        // The fingerprint uses the class of the provider returned by
        // EmbeddingFunctionRegistry.unwrap, not the class of the function passed in.
        EmbeddingFunction provider = EmbeddingFunctionRegistry.unwrap(
                Objects.requireNonNull(embeddingFunction, "embeddingFunction"));
        MessageDigest digest = sha256();
        // A fixed leading tag "2" is mixed into the digest ahead of the provider fields.
        updateDigest(digest, "2");
        updateDigest(digest, provider.getClass().getName());
        updateDigest(digest, Integer.toString(dimension));
        Package providerPackage = provider.getClass().getPackage();
        updateDigest(digest, providerPackage != null
                && providerPackage.getImplementationVersion() != null
                ? providerPackage.getImplementationVersion() : "development");
        // Result is "e" followed by 64 hex characters of the SHA-256 digest.
        return "e" + HexFormat.of().formatHex(digest.digest());
    }

    private static VectorCarryOver carriedOverVectors(Class<?> roleClass) {
        SoftReference<VectorCarryOver> reference = VECTOR_CARRY_OVER.get(roleClass).get();
        // Null both when nothing was stored for the role class and when the garbage collector has
        // cleared the soft reference.
        return reference == null ? null : reference.get();
    }

    /**
     * Hex SHA-256 of the length-prefixed content.
     */
    private static String contentHash(String content) {
        // The content is length-prefixed before hashing, so this differs from a plain SHA-256 of
        // its UTF-8 bytes.
        MessageDigest digest = sha256();
        updateDigest(digest, content);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Vectors from earlier bindings, grouped by embedding-compatibility fingerprint and keyed by
     * content hash, so unchanged content can reuse its vector.
     */
    private static final class VectorCarryOver {
        /**
         * Fingerprint to (content hash to vector); a second map records the vector length seen for
         * each fingerprint.
         */
        private final Map<String, Map<String, float[]>> byCompatibility = new HashMap<>();
        private final Map<String, Integer> dimensionByCompatibility = new HashMap<>();

        void absorb(RoleRagBinding binding) {
            if (binding.indexedDelegate != null) {
                binding = binding.indexedDelegate;
            }
            // Returning early avoids creating an empty bucket, which would make isEmpty report
            // false with no vectors stored.
            if (binding.vectorsById.isEmpty()) {
                return;
            }
            Map<String, float[]> bucket = byCompatibility.computeIfAbsent(
                    binding.embeddingCompatibility, ignored -> new HashMap<>());
            // Only entries present in the partitions are taken; vectors in vectorsById without a
            // partition entry are skipped.
            for (List<MemoryEntry> entries : binding.entriesBySource.values()) {
                for (MemoryEntry entry : entries) {
                    float[] vector = binding.vectorsById.get(entry.id());
                    if (vector != null) {
                        // putIfAbsent keeps the first vector stored for identical content, so
                        // earlier absorbed bindings take precedence.
                        bucket.putIfAbsent(contentHash(entry.content()), vector);
                        // The dimension is taken from the first vector seen for a fingerprint and
                        // is needed later to recompute that fingerprint.
                        dimensionByCompatibility.putIfAbsent(
                                binding.embeddingCompatibility, vector.length);
                    }
                }
            }
        }

        boolean isEmpty() {
            return byCompatibility.isEmpty();
        }

        /**
         * The dimension is part of the fingerprint, so the given function is fingerprinted once
         * per stored dimension until one matches; the matching bucket itself is returned, and
         * Map.of() when none match.
         */
        Map<String, float[]> compatibleWith(EmbeddingFunction embeddingFunction) {
            for (Map.Entry<String, Integer> candidate : dimensionByCompatibility.entrySet()) {
                String compatibility = embeddingCompatibility(
                        embeddingFunction, candidate.getValue());
                if (compatibility.equals(candidate.getKey())) {
                    return byCompatibility.get(compatibility);
                }
            }
            return Map.of();
        }
    }

    private static MessageDigest sha256() {
        try {
            // Every Java platform is required to provide SHA-256, so the catch is not expected to
            // run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * Writes a 4-byte big-endian UTF-8 byte length before the bytes, so ("ab","c") and ("a","bc")
     * digest differently. Example: "é" is 2 UTF-8 bytes, giving the prefix 00 00 00 02.
     */
    private static void updateDigest(MessageDigest digest, String value) {
        byte[] bytes = Objects.requireNonNull(value, "value").getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }
}
