/*
 * Caches one retrieval binding per role class and set of builder sources, and turns a requested
 * search strategy into a strategy object over that binding's source indexes. strategyFor picks the
 * source list, resolves or builds the indexes, optionally wraps the result for source attribution,
 * and always wraps it last in a lease that takes the graph lifecycle read lock. close, abandon and
 * corpus unregistration take the write lock and set the shared retired flag. After that, every
 * leased strategy refuses to run, and retirement waits for retrievals already running. Static
 * per-role-class state holds source invalidation counters and bindings whose cleanup threw, so
 * that cleanup can be retried later.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Search;
import com.zalsavan.intelligence.rag.GraphRAGStrategy;
import com.zalsavan.intelligence.rag.HierarchicalRAGStrategy;
import com.zalsavan.intelligence.rag.HybridRAGStrategy;
import com.zalsavan.intelligence.rag.KeywordRAGStrategy;
import com.zalsavan.intelligence.rag.RAGContext;
import com.zalsavan.intelligence.rag.RAGStrategy;
import com.zalsavan.intelligence.rag.ReasoningRAGStrategy;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.intelligence.rag.TemporalRAGStrategy;
import com.zalsavan.intelligence.rag.TreeNavigator;
import com.zalsavan.intelligence.rag.VectorRAGStrategy;
import com.zalsavan.intelligence.rag.graph.FileGraphCorpus;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyIndex;
import com.zalsavan.intelligence.rag.temporal.TemporalIndex;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;
import java.security.MessageDigest;
import java.time.Clock;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Per-role retrieval state: source indexes, documents by source and the
 * lifecycle of the role's graph corpus.
 */
public final class RoleRagBinding {

    /**
     * Shared bindings keyed by role class and builder sources; cached() tries an exact key first,
     * then falls back to entries with the same sources and a non-null view.
     */
    private static final Map<BindingKey, RoleRagBinding> CACHE = new ConcurrentHashMap<>();
    /**
     * Holds one map per role class, from source name to an invalidation counter;
     * sourceGenerationSnapshot reads these counters and sourceGenerationsCurrent compares against
     * them.
     */
    private static final ClassValue<ConcurrentHashMap<String, AtomicLong>> SOURCE_INVALIDATION_GENERATIONS =
            new ClassValue<ConcurrentHashMap<String, AtomicLong>>() {
                @Override
                protected ConcurrentHashMap<String, AtomicLong> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    /**
     * Holds one queue per role class of bindings whose close or abandon threw;
     * retryRetiredBindings runs their cleanup again and removes those that succeed.
     */
    private static final ClassValue<ConcurrentLinkedQueue<RetiredBinding>> RETIRED_BINDINGS =
            new ClassValue<ConcurrentLinkedQueue<RetiredBinding>>() {
                @Override
                protected ConcurrentLinkedQueue<RetiredBinding> computeValue(Class<?> type) {
                    return new ConcurrentLinkedQueue<>();
                }
            };
    /** Installed once the graph corpus is retired so later index builds fail. */
    private static final Supplier<RoleRagBinding> RETIRED_INITIALIZER = () -> {
        throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED,
                "Knowledge source generation is retired");
    };

    private final Class<?> roleClass;
    private final List<KnowledgeSourceConfig> builderSources;
    /**
     * When every name of a non-empty GRAPH request is in this set, strategyFor resolves with an
     * empty source list instead of normalizing the names.
     */
    private final Set<String> graphHandles;
    /**
     * An empty owner makes abandonOrRetire abandon the binding instead of closing it.
     */
    private final String indexOwner;
    private final FileGraphCorpus.Key graphCorpusKey;
    private final IndexBundle allSources;
    private final Map<String, List<MemoryEntry>> entriesBySource;
    private final Map<String, List<RetrievedDocument>> orderedDocumentsBySource;
    private final Map<String, String> documentOrigins;
    private final Map<String, Map<String, String>> documentMetadata;
    private final HierarchyIndex hierarchyIndex;
    private final TemporalIndex temporalIndex;
    private final EmbeddingFunction embeddingFunction;
    /**
     * Keyed by the resolved source-name list; close drops an entry only when its cleanup threw
     * nothing and reports complete, so failed bundles stay for a later close.
     */
    private final Map<List<String>, IndexBundle> scopedIndexes = new ConcurrentHashMap<>();
    /**
     * Memoized per source list and cleared on every unregistration or takeover, so a later GRAPH
     * request resolves again instead of reusing a stale strategy.
     */
    private final Map<List<String>, RAGStrategy> graphStrategies = new ConcurrentHashMap<>();
    /**
     * The read side covers graph resolution and every leased retrieve; the write side covers
     * close, abandon, unregistration and takeover, so those wait for in-flight retrievals.
     */
    private final ReentrantReadWriteLock graphLifecycleLock = new ReentrantReadWriteLock();
    /**
     * Shared by reference with every lease this binding hands out; the shown code only ever sets
     * it to true.
     */
    private final AtomicBoolean graphRetired = new AtomicBoolean();
    private final RetrievalResultCache resultCache;
    private final int documentCount;
    /**
     * Replaced as a whole through the volatile field; documentCount(String) checks it before
     * looking for documents.
     */
    private volatile Map<String, RetrievalException> failedSources = Map.of();
    private volatile Supplier<RoleRagBinding> indexInitializer;
    private volatile RoleRagBinding indexedDelegate;
    private volatile boolean retired;
    private volatile boolean replaced;
    /**
     * Guards pendingGraphDocuments and the writes of graphCorpusRegistration.
     */
    private final Object corpusLock = new Object();
    /**
     * Taken and nulled under the owner's corpusLock by registerCorpus, so one batch is handed to
     * registration at most once.
     */
    private List<FileGraphCorpus.Document> pendingGraphDocuments;
    private volatile FileGraphCorpus.Registration graphCorpusRegistration;
    private volatile GraphStoreProviderRegistry graphProviders;
    private volatile TreeNavigatorRegistry treeNavigators;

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
        public String name() { return delegate.name(); }

        @Override
        public List<RetrievedDocument> retrieve(String query, RAGContext context) {
            // The lock is held across the delegate call, so a writer cannot retire the corpus
            // mid-retrieval, and checking the flag inside the lock means no retrieval starts after
            // retirement completes.
            var read = lifecycle.readLock();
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
     * destructive chooses close, which clears indexes and collects failures; otherwise abandon,
     * which discards them.
     */
    private record RetiredBinding(RoleRagBinding binding, boolean destructive) {
        private RetiredBinding { Objects.requireNonNull(binding, "binding"); }
        void cleanup() {
            if (destructive) binding.close();
            else binding.abandon();
        }
    }

    /**
     * Records the current counter of each enabled source, creating a zero counter when absent. For
     * example, enabled a at 2 and disabled b give {a=2}. Creating counters here lets
     * sourceGenerationsCurrent read any key from a snapshot.
     */
    private static Map<String, Long> sourceGenerationSnapshot(BindingKey key) {
        var snapshot = new LinkedHashMap<String, Long>();
        var generations = SOURCE_INVALIDATION_GENERATIONS.get(key.roleClass());
        collectSources(key.roleClass(), key.builderSources()).stream()
                .filter(KnowledgeSourceConfig::enabled).map(KnowledgeSourceConfig::name)
                .forEach(source -> snapshot.put(source,
                        generations.computeIfAbsent(source, ignored -> new AtomicLong()).get()));
        return Map.copyOf(snapshot);
    }

    private static void abandonOrRetire(Class<?> roleClass, RoleRagBinding binding) {
        // A non-empty index owner means destructive cleanup. If cleanup throws, the binding is
        // queued for retryRetiredBindings and the failure is still rethrown to the caller.
        var retirement = new RetiredBinding(binding, !binding.indexOwner.isEmpty());
        try {
            retirement.cleanup();
        } catch (RuntimeException failure) {
            RETIRED_BINDINGS.get(roleClass).add(retirement);
            throw failure;
        }
    }

    private static boolean sourceGenerationsCurrent(Class<?> roleClass, Map<String, Long> expected) {
        var current = SOURCE_INVALIDATION_GENERATIONS.get(roleClass);
        // True only when every snapshotted source still has the same counter value; an empty
        // snapshot is always current.
        return expected.entrySet().stream()
                .allMatch(entry -> current.get(entry.getKey()).get() == entry.getValue());
    }

    private static void retryRetiredBindings(Class<?> roleClass) {
        var retired = RETIRED_BINDINGS.get(roleClass);
        RuntimeException aggregate = null;
        // The queue's iterator is weakly consistent, so removing during the loop is allowed.
        // Entries whose cleanup throws stay queued; the first failure is thrown with later
        // distinct ones suppressed.
        for (var retirement : retired) {
            try {
                retirement.cleanup();
                retired.remove(retirement);
            } catch (RuntimeException failure) {
                if (aggregate == null) aggregate = failure;
                else if (aggregate != failure) aggregate.addSuppressed(failure);
            }
        }
        if (aggregate != null) throw aggregate;
    }

    /** Return the strategy for {@code requested} over all sources of this binding. */
    public RAGStrategy strategyFor(Search.Strategy requested) {
        // The empty array becomes an empty source list through the array overload.
        return strategyFor(requested, new String[0]);
    }

    /** Return the strategy for {@code requested} using the given navigator model. */
    public RAGStrategy strategyFor(Search.Strategy requested, String navigatorModel) {
        return strategyFor(requested, List.of(), navigatorModel);
    }

    RAGStrategy strategyFor(Search.Strategy requested, String[] requestedSources) {
        return strategyFor(requested, List.of(requestedSources));
    }

    RAGStrategy strategyFor(Search.Strategy requested, List<String> requestedSources) {
        return strategyFor(requested, requestedSources, "");
    }

    RAGStrategy strategyFor(Search.Strategy requested, List<String> requestedSources,
                            String navigatorModel) {
        Objects.requireNonNull(requested, "requested");
        warnIfHashEmbedding(requested);
        // Example: a GRAPH request for ["g1"] with g1 among graphHandles uses []; a GRAPH request
        // for [] or for names outside graphHandles goes through normalizeSources, like every other
        // strategy.
        List<String> sourceNames = requested == Search.Strategy.GRAPH
                && !requestedSources.isEmpty()
                && graphHandles.containsAll(requestedSources)
                ? List.of() : normalizeSources(requestedSources);
        if (requested == Search.Strategy.GRAPH) {
            // Resolving and caching under the read lock means a strategy cannot be inserted after
            // the write side has marked retirement and cleared the map.
            RAGStrategy graph = withGraphLifecycleRead(() -> graphStrategies.computeIfAbsent(
                    sourceNames, names -> resolveGraph(Set.copyOf(names))));
            // Even a memoized graph strategy gets a fresh lease on each call.
            return withGraphReadLease(graph);
        }
        IndexBundle indexes = indexesFor(sourceNames);
        RAGStrategy strategy = switch (requested) {
            case SEMANTIC -> new VectorRAGStrategy(indexes.vectorStore());
            case KEYWORD -> new KeywordRAGStrategy(indexes.keywordIndex());
            case HYBRID -> {
                // The graph part is added only when tryResolveGraph finds one; otherwise HYBRID
                // runs on keyword and vector indexes alone. Either result is attributed and leased
                // below like every other strategy.
                Optional<GraphRAGStrategy> graph = withGraphLifecycleRead(
                        () -> tryResolveGraph(Set.copyOf(sourceNames)));
                yield graph.isPresent()
                        ? withGraphReadLease(new HybridRAGStrategy(indexes.keywordIndex(),
                        indexes.vectorStore(), graph.get()))
                        : new HybridRAGStrategy(indexes.keywordIndex(),
                        indexes.vectorStore());
            }
            case MULTI_QUERY -> throw new IllegalArgumentException(
                    "MULTI_QUERY requires @Search query-expansion configuration "
                            + "through UnifiedRetrievalRuntime");
            case HIERARCHICAL -> {
                // Validation runs before any strategy is built, so an unusable hierarchy fails
                // here rather than during retrieval.
                hierarchyIndex.validate();
                yield new HierarchicalRAGStrategy(new VectorRAGStrategy(indexes.vectorStore()),
                        hierarchyIndex, Set.copyOf(sourceNames), 3, 0.85);
            }
            case TEMPORAL -> {
                temporalIndex.validate();
                yield new TemporalRAGStrategy(new VectorRAGStrategy(indexes.vectorStore()),
                        temporalIndex, Set.copyOf(sourceNames), Clock.systemUTC(),
                        TemporalRAGStrategy.DEFAULT_HALF_LIFE, 0.8,
                        TemporalRAGStrategy.DEFAULT_MAX_FUTURE_SKEW);
            }
            case REASONING -> {
                hierarchyIndex.validate();
                // The navigator registry is discovered lazily on first use; the model name is
                // passed on stripped.
                TreeNavigator navigator = treeNavigators().resolve(navigatorModel);
                yield new ReasoningRAGStrategy(hierarchyIndex, navigator,
                        navigatorModel.strip(), Set.copyOf(sourceNames), 15, 6);
            }
            case GRAPH -> throw new IllegalStateException(
                    "GRAPH strategy must be resolved through GraphStoreProvider");
        };
        // Attribution wraps only when metadata exists. The lease is applied last, so the
        // retirement check runs before attribution and retrieval.
        var attributed = documentMetadata.isEmpty()
                ? strategy : new SourceAttributingRagStrategy(
                strategy, documentOrigins, documentMetadata);
        return withGraphReadLease(attributed);
    }

    /** Total number of documents held by this binding. */
    public int documentCount() {
        return documentCount;
    }

    /**
     * Return the number of documents held for one source.
     *
     * <p>A recorded failure of that source is rethrown under the source's name.
     */
    public int documentCount(String sourceName) {
        Objects.requireNonNull(sourceName, "sourceName");
        // The failure check comes first, so a failed source is reported even if it has no document
        // list.
        RetrievalException failure = failedSources.get(sourceName);
        if (failure != null) {
            throw namedFailure(sourceName, failure);
        }
        // The ordered map is used whenever it has any entries; otherwise the entry map is used.
        // sourceNames() makes the same choice.
        var documents = orderedDocumentsBySource.isEmpty()
                ? entriesBySource.get(sourceName) : orderedDocumentsBySource.get(sourceName);
        if (documents == null) {
            throw new IllegalArgumentException("Knowledge source '" + sourceName
                    + "' is not held by the binding of " + roleClass.getSimpleName());
        }
        return documents.size();
    }

    Set<String> sourceNames() {
        return orderedDocumentsBySource.isEmpty()
                ? entriesBySource.keySet() : orderedDocumentsBySource.keySet();
    }

    public Class<?> roleClass() {
        return roleClass;
    }

    RetrievalResultCache resultCache() {
        return resultCache;
    }

    EmbeddingFunction embeddingFunction() {
        return embeddingFunction;
    }

    List<KnowledgeSourceConfig> builderSources() {
        return builderSources;
    }

    Map<String, List<MemoryEntry>> entriesBySource() {
        return entriesBySource;
    }

    /** Documents of a SEQUENTIAL source in their stored order. */
    List<RetrievedDocument> orderedDocuments(String source) {
        // The name is validated before lookup; a valid name without ordered documents yields
        // whatever the map returns for a missing key.
        String sourceName = sequentialSource(source);
        return orderedDocumentsBySource.get(sourceName);
    }

    /** True when any retrieval state is held by this binding. */
    boolean hasRetrievalRuntimeState() {
        return allSources != null || !entriesBySource.isEmpty()
                || hierarchyIndex != null || temporalIndex != null
                || embeddingFunction != null || resultCache != null;
    }

    /** Validate a SEQUENTIAL source name. */
    String sequentialSource(String source) {
        return requireSourceName(source, "SEQUENTIAL knowledge");
    }

    Map<String, Map<String, String>> documentMetadata() {
        return documentMetadata;
    }

    Map<String, String> documentOrigins() {
        return documentOrigins;
    }

    static Optional<RoleRagBinding> cached(Class<?> roleClass, List<KnowledgeSourceConfig> builderSources) {
        // Copying the source list makes the key compare by content and stay unaffected by later
        // changes the caller makes to its list.
        var key = new BindingKey(Objects.requireNonNull(roleClass, "roleClass"),
                List.copyOf(Objects.requireNonNull(builderSources, "builderSources")));
        RoleRagBinding exact = CACHE.get(key);
        if (exact != null) {
            return Optional.of(exact);
        }
        // On a miss, the result is the entry with the same sources and the smallest non-null view
        // under compareViews; it is empty if there is none.
        return CACHE.entrySet().stream()
                .filter(entry -> entry.getKey().sameSources(key)
                        && entry.getKey().view() != null)
                .min(Comparator.comparing(entry -> entry.getKey().view(),
                        RoleRagBinding::compareViews))
                .map(Map.Entry::getValue);
    }

    /**
     * Compares element by element, and a shorter prefix sorts first. For example, [a] vs [a,b]
     * gives negative, and [b] vs [a,c] gives positive at the first element.
     */
    private static int compareViews(List<String> left, List<String> right) {
        for (int i = 0; i < Math.min(left.size(), right.size()); i++) {
            int names = left.get(i).compareTo(right.get(i));
            if (names != 0) return names;
        }
        return Integer.compare(left.size(), right.size());
    }

    void close() {
        var lifecycle = graphLifecycleLock.writeLock();
        // The write lock waits for leased retrievals to finish before anything is torn down.
        lifecycle.lock();
        try {
            closeUnderLifecycleLock();
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * Each step runs even if an earlier one threw; the first failure is kept with later ones
     * suppressed and is rethrown only after every bundle and the graph map are handled.
     */
    private void closeUnderLifecycleLock() {
        RuntimeException failure = null;
        if (indexedDelegate != null) {
            try { indexedDelegate.close(); }
            catch (RuntimeException problem) { failure = problem; }
        }
        unregisterGraphCorpusUnderLifecycleLock();
        if (resultCache != null) resultCache.clear();
        IndexBundle indexes = allSources;
        if (indexes != null) failure = cleanup(indexes, failure);
        for (var entry : scopedIndexes.entrySet()) {
            var before = failure;
            failure = cleanup(entry.getValue(), failure);
            // Identity comparison: failure == before means this bundle's clear threw nothing.
            if (failure == before && entry.getValue().cleanupComplete()) {
                scopedIndexes.remove(entry.getKey(), entry.getValue());
            }
        }
        graphStrategies.clear();
        if (failure != null) throw failure;
    }

    /**
     * Returns the aggregate unchanged on success; on failure returns the new exception when none
     * existed, otherwise attaches it as suppressed.
     */
    private static RuntimeException cleanup(IndexBundle indexes,
                                            RuntimeException aggregate) {
        try {
            indexes.clear();
            return aggregate;
        } catch (RuntimeException failure) {
            if (aggregate == null) return failure;
            if (aggregate != failure) aggregate.addSuppressed(failure);
            return aggregate;
        }
    }

    /**
     * Unlike close, bundles are discarded rather than cleared and failures are not collected, so
     * the first exception escapes after the lock is released.
     */
    void abandon() {
        var lifecycle = graphLifecycleLock.writeLock();
        lifecycle.lock();
        try {
            if (indexedDelegate != null) indexedDelegate.abandon();
            unregisterGraphCorpusUnderLifecycleLock();
            if (resultCache != null) resultCache.clear();
            if (allSources != null) allSources.discard();
            scopedIndexes.values().forEach(IndexBundle::discard);
            scopedIndexes.clear();
            graphStrategies.clear();
        } finally {
            lifecycle.unlock();
        }
    }

    private RAGStrategy resolveGraph(Set<String> sourceNames) {
        // The corpus key is entered around resolution and left in finally, even when resolve
        // throws.
        FileGraphCorpus.enter(graphCorpusKey);
        try {
            return graphProviders().resolve(roleClass, sourceNames);
        } finally {
            FileGraphCorpus.leave();
        }
    }

    private Optional<GraphRAGStrategy> tryResolveGraph(Set<String> sourceNames) {
        FileGraphCorpus.enter(graphCorpusKey);
        try {
            return graphProviders().tryResolve(roleClass, sourceNames);
        } finally {
            FileGraphCorpus.leave();
        }
    }

    /**
     * Double-checked lazy discovery: the volatile read avoids locking once set, and the re-check
     * under the monitor makes discovery run at most once per binding.
     */
    private GraphStoreProviderRegistry graphProviders() {
        var providers = graphProviders;
        if (providers != null) return providers;
        synchronized (this) {
            providers = graphProviders;
            if (providers == null) {
                providers = GraphStoreProviderRegistry.discover();
                graphProviders = providers;
            }
            return providers;
        }
    }

    private TreeNavigatorRegistry treeNavigators() {
        var navigators = treeNavigators;
        if (navigators != null) return navigators;
        synchronized (this) {
            navigators = treeNavigators;
            if (navigators == null) {
                navigators = TreeNavigatorRegistry.discover();
                treeNavigators = navigators;
            }
            return navigators;
        }
    }

    static FileGraphCorpus.Key graphCorpusKey(Class<?> roleClass,
                                              List<KnowledgeSourceConfig> builderSources,
                                              String bindingOwner) {
        // The key hashes a fixed tag, the owner and the source identity, so equal inputs give
        // equal keys and a different owner gives a different key.
        var digest = sha256();
        updateDigest(digest, "file-graph-corpus-v2");
        updateDigest(digest, Objects.requireNonNull(bindingOwner, "bindingOwner"));
        updateSourceIdentity(digest, builderSources);
        return new FileGraphCorpus.Key(Objects.requireNonNull(roleClass, "roleClass"),
                List.of(HexFormat.of().formatHex(digest.digest())));
    }

    /**
     * Lock order is this binding's corpusLock, then the target's; in takeOverGraphCorpus both are
     * the same monitor, which Java allows to be re-entered. Nothing is registered when no batch is
     * pending or this binding is marked replaced.
     */
    private void registerCorpus(RoleRagBinding target, boolean superseding) {
        synchronized (corpusLock) {
            List<FileGraphCorpus.Document> documents;
            synchronized (target.corpusLock) {
                documents = target.pendingGraphDocuments;
                target.pendingGraphDocuments = null;
            }
            if (documents == null || replaced) return;
            target.registerGraphCorpus(documents, superseding);
        }
    }

    private void registerGraphCorpus(List<FileGraphCorpus.Document> documents, boolean superseding) {
        synchronized (corpusLock) {
            // Registration becomes a no-op once retired, and a second registration throws instead
            // of overwriting the first.
            if (graphRetired.get()) return;
            if (graphCorpusRegistration != null) {
                throw new IllegalStateException("FILE graph corpus is already registered");
            }
            graphCorpusRegistration = superseding
                    ? FileGraphCorpus.registerOwnedSuperseding(graphCorpusKey, documents)
                    : FileGraphCorpus.registerOwned(graphCorpusKey, documents);
        }
    }

    /**
     * Under the fresh binding's write lock, its pending documents are registered in superseding
     * mode, and memoized graph strategies are dropped so they resolve against the new
     * registration.
     */
    private static void takeOverGraphCorpus(RoleRagBinding fresh) {
        var graph = fresh.graphLifecycleLock.writeLock();
        graph.lock();
        try {
            fresh.registerCorpus(fresh, true);
            fresh.graphStrategies.clear();
        } finally {
            graph.unlock();
        }
    }

    private void unregisterGraphCorpus() {
        var lifecycle = graphLifecycleLock.writeLock();
        lifecycle.lock();
        try {
            unregisterGraphCorpusUnderLifecycleLock();
        } finally {
            lifecycle.unlock();
        }
    }

    private void unregisterGraphCorpusUnderLifecycleLock() {
        // Setting the flag first makes new leases and graph resolutions fail. The initializer is
        // swapped only if one exists, and pending documents are dropped so registerCorpus finds
        // nothing.
        graphRetired.set(true);
        if (indexInitializer != null) indexInitializer = RETIRED_INITIALIZER;
        graphStrategies.clear();
        FileGraphCorpus.Registration registration;
        synchronized (corpusLock) {
            registration = graphCorpusRegistration;
            pendingGraphDocuments = null;
        }
        if (registration != null) {
            // The registration is closed outside corpusLock; the field is nulled only if no other
            // registration replaced it meanwhile.
            registration.close();
            synchronized (corpusLock) {
                if (graphCorpusRegistration == registration) graphCorpusRegistration = null;
            }
        }
    }

    RAGStrategy withGraphReadLease(RAGStrategy delegate) {
        // Every lease shares this binding's lock and flag, so one retirement stops all of them.
        return new GraphLifecycleRagStrategy(delegate, graphLifecycleLock, graphRetired);
    }

    <T> T withGraphLifecycleRead(Supplier<T> operation) {
        Objects.requireNonNull(operation, "operation");
        var lifecycle = graphLifecycleLock.readLock();
        lifecycle.lock();
        try {
            // Checked under the read lock, so a writer that has retired the corpus cannot be raced
            // by a new operation.
            if (graphRetired.get()) {
                throw new IllegalStateException("Graph corpus is no longer active");
            }
            return operation.get();
        } finally {
            lifecycle.unlock();
        }
    }
}
