/*
 * Keeps one retrieval generation per role and declared source set, and hands searches a leased
 * generation that is current for the role's declarations. Sources are loaded through a resolver
 * and a snapshot function into a PriorLoad. Each source's failure is recorded under its own name,
 * so only searches that consult a broken source fail. forSearch moves a pin from a retired
 * generation to the successor cached in CACHE, building one through cachedOrBuild when none is
 * cached. loadedFor then chooses a redeclared, refreshed or reloaded generation. ScopedState keeps
 * a separate set of ranked and sequential generations, source snapshots and cursors per scope, and
 * closes them together.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationToken;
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
import com.zalsavan.intelligence.rag.hierarchy.HierarchyMetadata;
import com.zalsavan.intelligence.rag.temporal.TemporalIndex;
import com.zalsavan.intelligence.rag.temporal.TemporalMetadata;
import com.zalsavan.intelligence.rag.vector.VectorBackends;
import com.zalsavan.memory.advanced.BM25Index;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;
import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgePaths;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUnit;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.SequentialConfig;

import java.lang.ref.SoftReference;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds a role's declared knowledge sources to its retrieval indexes.
 */
public final class RoleRagBinding {

    /**
     * A generation taken out of service and awaiting cleanup.
     *
     * @param binding the retired generation
     * @param destructive {@code true} to close the generation on cleanup,
     *     {@code false} to only abandon it
     */
    private record RetiredBinding(
            RoleRagBinding binding, boolean destructive) {
        /**
         * Rejecting a null binding here means cleanup can always call close or abandon without a
         * null check.
         */
        private RetiredBinding {
            Objects.requireNonNull(binding, "binding");
        }

        void cleanup() {
            if (destructive) {
                binding.close();
            } else {
                binding.abandon();
            }
        }
    }

    /**
     * Pairs a binding key with one source name, so each sequentially read source gets its own
     * generation; record equality compares both parts.
     */
    private record SequentialBindingKey(BindingKey binding, String source) {
        private SequentialBindingKey {
            Objects.requireNonNull(binding, "binding");
            Objects.requireNonNull(source, "source");
        }
    }
    private static final Logger logger = LoggerFactory.getLogger(RoleRagBinding.class);

    private static final String PROGRAMMATIC_SCOPE_PREFIX =
            "zalsavan-programmatic-v2-";

    private static final String PROGRAMMATIC_OWNER_PREFIX =
            "zalsavan-owner-v2-";

    private static final String VECTOR_SCHEMA_VERSION = "2";

    private static final int UNREAD_FILES_NAMED = 10;

    /** Metadata attributing each indexed chunk to its declared source. */
    static final String SOURCE_METADATA_KEY = "zalsavan.source.name";

    /**
     * Holds the current generation for each key; forSearch looks up a retired pin's successor here
     * under the same cacheKey.
     */
    private static final Map<BindingKey, RoleRagBinding> CACHE =
            new ConcurrentHashMap<>();

    /** Passed together with CACHE into cachedOrBuild. */
    private static final Map<BindingKey, Boolean> INITIALIZING =
            new ConcurrentHashMap<>();

    /**
     * The outcome of loading a set of sources: the loaded snapshots and the
     * failures, both by source name.
     */
    private record PriorLoad(
            Map<String, ChunkingSourceLoader.LoadedSource> loaded,
            Map<String, RetrievalException> failed,
            boolean loadsTheRest,
            VectorCarryOver vectors) {

        /**
         * Carries no snapshots, failures or vectors, with loadsTheRest set; the complete factories
         * clear that flag and redeclared keeps it.
         */
        static final PriorLoad NONE = new PriorLoad(
                Map.of(), Map.of(), true, null);

        /**
         * Used by loadSources: no vectors are carried over and loadsTheRest is false.
         */
        static PriorLoad complete(
                Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                Map<String, RetrievalException> failed) {
            return new PriorLoad(loaded, failed, false, null);
        }

        static PriorLoad complete(
                Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                Map<String, RetrievalException> failed,
                VectorCarryOver vectors) {
            return new PriorLoad(loaded, failed, false, vectors);
        }

        /**
         * The only factory besides NONE that sets loadsTheRest while still passing on snapshots,
         * failures and carried-over vectors.
         */
        static PriorLoad redeclared(
                Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                Map<String, RetrievalException> failed,
                VectorCarryOver vectors) {
            return new PriorLoad(loaded, failed, true, vectors);
        }
    }

    /**
     * Loads every declared source through an injectable registry resolver. A
     * disabled source never calls the resolver and a source without a loader
     * is skipped; a source whose load fails records the failure for that
     * exact source while the other snapshots continue.
     */
    private static PriorLoad loadSources(
            List<KnowledgeSourceConfig> sources,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            BiFunction<KnowledgeSourceConfig, SourceLoader,
                    ChunkingSourceLoader.LoadedSource> snapshot) {
        // A repeated source name overwrites the earlier entry, and a name can land in both maps if
        // its duplicates load differently.
        Map<String, ChunkingSourceLoader.LoadedSource> loaded =
                new LinkedHashMap<>();
        Map<String, RetrievalException> failed = new LinkedHashMap<>();
        for (KnowledgeSourceConfig source : sources) {
            // A disabled source ends up in neither map, so loadFailure can never report it.
            if (!source.enabled()) {
                continue;
            }
            Optional<SourceLoader> loader =
                    loaderResolver.apply(source.type());
            if (loader.isEmpty()) {
                continue; // an optional absent loader, not a loading failure
            }
            // A cancellation or Error thrown from sourceFailure escapes this loop and discards the
            // maps built so far, so no partial PriorLoad is returned.
            try {
                loaded.put(source.name(), snapshot.apply(source, loader.get()));
            } catch (RuntimeException problem) {
                failed.put(source.name(), sourceFailure(problem));
            }
        }
        // Map.copyOf yields immutable maps whose iteration order is unspecified, so the insertion
        // order above is not kept. It also rejects a null key or value, and that exception is
        // thrown outside the per-source catch.
        return PriorLoad.complete(Map.copyOf(loaded), Map.copyOf(failed));
    }

    /**
     * Rethrows cancellation and errors; turns any other failure into a
     * retrieval fault recorded for the source.
     */
    private static RetrievalException sourceFailure(RuntimeException problem) {
        // Checked first, so an interrupted load is never recorded as a source fault. For example,
        // a RuntimeException whose cause is an InterruptedException is rethrown unchanged.
        if (abortsLoad(problem)) {
            throw problem;
        }
        // Tested before the RetrievalException case, so a RetrievalException caused by a
        // SecurityException still becomes this fixed CONFIGURATION fault, with the original kept
        // as cause.
        if (inCauseChain(problem,
                link -> link instanceof SecurityException
                        || link instanceof com.zalsavan.security.SecurityException)) {
            return new RetrievalException(
                    RetrievalException.Reason.CONFIGURATION,
                    "Knowledge source access was denied",
                    problem);
        }
        // An existing retrieval fault keeps its own reason and message.
        if (problem instanceof RetrievalException failure) {
            return failure;
        }
        if (problem instanceof IllegalArgumentException invalid) {
            return invalidSourceConfiguration(invalid);
        }
        // The message names only the exception's simple class and omits its text; the full
        // exception stays available as the cause.
        return new RetrievalException(RetrievalException.Reason.SOURCE_LOADING,
                "Knowledge source could not be loaded: "
                        + problem.getClass().getSimpleName(),
                problem);
    }

    /**
     * An Error anywhere in the cause chain aborts the load, even when it is wrapped in a
     * RuntimeException.
     */
    private static boolean abortsLoad(Throwable problem) {
        return cancelsLoad(problem)
                || inCauseChain(problem, link -> link instanceof Error);
    }

    private static boolean cancelsLoad(Throwable problem) {
        // isInterrupted does not clear the flag. Any failure thrown while the thread is
        // interrupted therefore counts as cancellation, even if the failure itself is unrelated.
        return Thread.currentThread().isInterrupted()
                || inCauseChain(problem, link -> link instanceof CancellationException
                        || link instanceof com.zalsavan.cancellation.CancellationException
                        || link instanceof InterruptedException
                        || link instanceof ClosedByInterruptException);
    }

    private static boolean inCauseChain(
            Throwable problem, Predicate<Throwable> matches) {
        // The loop tests at most 33 links (depth 0 through 32). A self-cause ends the walk at
        // once, and the depth bound ends longer cycles such as A→B→A.
        int depth = 0;
        for (Throwable link = problem;
                link != null && depth <= 32;
                link = link.getCause() == link ? null : link.getCause(),
                depth++) {
            if (matches.test(link)) {
                return true;
            }
        }
        return false;
    }

    private static final class ScopedState implements AutoCloseable {

        /**
         * Random per scope and mixed into the index owner, so two scopes with the same role and
         * sources get distinct keys and never share generations.
         */
        private final UUID lifecycleId = UUID.randomUUID();
        private final Map<BindingKey, RoleRagBinding> ranked =
                new ConcurrentHashMap<>();
        private final Map<SequentialBindingKey, RoleRagBinding> sequential =
                new ConcurrentHashMap<>();
        /**
         * Keyed by the whole config, so the ranked and sequential generations of one scope share a
         * single load of each source. close clears these snapshots without closing them.
         */
        private final Map<KnowledgeSourceConfig,
                ChunkingSourceLoader.LoadedSource> sourceSnapshots =
                        new ConcurrentHashMap<>();
        private final SequentialCursorRegistry cursors =
                new SequentialCursorRegistry();
        /**
         * Serialises building sequential generations with creating cursor readers.
         */
        private final ReentrantLock sequentialLock = new ReentrantLock();

        private RoleRagBinding ranked(Class<?> roleClass,
                List<KnowledgeSourceConfig> builderSources,
                Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
                BiFunction<BindingKey, PriorLoad, RoleRagBinding> builder) {
            // Copying fixes the key against later changes to the caller's list; List.copyOf also
            // rejects null elements.
            List<KnowledgeSourceConfig> sourceCopy =
                    List.copyOf(Objects.requireNonNull(builderSources,
                            "builderSources"));
            BindingKey key = new BindingKey(
                    Objects.requireNonNull(roleClass, "roleClass"),
                    sourceCopy,
                    programmaticIndexOwner(
                            collectSources(roleClass, sourceCopy),
                            lifecycleId));
            // The build, including source loading, runs inside computeIfAbsent, so concurrent
            // callers for the same key wait and it runs at most once while the entry is held. If
            // the builder throws, nothing is stored and the next call retries.
            return ranked.computeIfAbsent(key,
                    ignored -> builder.apply(key,
                            captureSources(key, loaderResolver)));
        }

        private PriorLoad captureSources(BindingKey key,
                Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver) {
            // Sources that KnowledgePresence marks as skipped are dropped before loading, so they
            // appear as neither loaded nor failed.
            return loadSources(
                    collectSources(key.roleClass(), key.builderSources()).stream()
                            .filter(source -> !KnowledgePresence.skipped(
                                    key.roleClass(), source))
                            .toList(),
                    loaderResolver, this::snapshot);
        }

        private ChunkingSourceLoader.LoadedSource snapshot(
                KnowledgeSourceConfig source, SourceLoader loader) {
            // A snapshot that throws is not stored, so the next binding built in this scope
            // retries that source.
            return sourceSnapshots.computeIfAbsent(source,
                    ignored -> loadSnapshot(loader, source));
        }

        /** Returns a sequential reader for the target over this scope's binding. */
        private SequentialUnitReader sequential(Object target,
                SequentialConfig config,
                List<KnowledgeSourceConfig> builderSources,
                CancellationToken cancellation) {
            // The arguments are checked before the lock is taken, so a bad call never waits for
            // it.
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(config, "config");
            Objects.requireNonNull(cancellation, "cancellation");
            acquireSequentialLock(sequentialLock, cancellation);
            try {
                // Checked again after acquiring the lock, because the token may have been
                // cancelled while this thread waited.
                cancellation.throwIfCancelled();
                // The generation is keyed on the target's runtime class, not on a declared type.
                RoleRagBinding binding = scopedSequentialBinding(
                        target.getClass(), builderSources, config.source());
                // The reader is created inside the same critical section that built or found the
                // binding.
                return cursors.reader(target, binding, config);
            } finally {
                sequentialLock.unlock();
            }
        }

        /** Returns the sequential binding under the sequential lock. */
        private RoleRagBinding sequentialGeneration(Class<?> roleClass,
                List<KnowledgeSourceConfig> builderSources, String source) {
            // With CancellationToken.none() this internal path waits for the lock without any
            // cancellation.
            acquireSequentialLock(sequentialLock, CancellationToken.none());
            try {
                return scopedSequentialBinding(roleClass, builderSources,
                        source);
            } finally {
                sequentialLock.unlock();
            }
        }

        private RoleRagBinding scopedSequentialBinding(Class<?> roleClass,
                List<KnowledgeSourceConfig> builderSources, String source) {
            SequentialBindingKey key = sequentialKey(roleClass, builderSources,
                    source);
            // Always resolves loaders through SourceLoaderRegistry::find; ranked generations
            // instead use the resolver the caller supplies.
            return sequential.computeIfAbsent(key, ignored -> buildSequential(
                    key, SourceLoaderRegistry::find, this::snapshot));
        }

        @Override
        public void close() {
            // Cursors are dropped before their bindings are closed.
            cursors.clear();
            // Every binding gets a close attempt. The first failure is thrown at the end, and
            // later failures are attached to it as suppressed.
            RuntimeException problem = null;
            for (RoleRagBinding binding : ranked.values()) {
                try {
                    binding.close();
                } catch (RuntimeException failure) {
                    if (problem == null) {
                        problem = failure;
                    } else {
                        problem.addSuppressed(failure);
                    }
                }
            }
            for (RoleRagBinding binding : sequential.values()) {
                try {
                    binding.close();
                } catch (RuntimeException failure) {
                    if (problem == null) {
                        problem = failure;
                    } else {
                        problem.addSuppressed(failure);
                    }
                }
            }
            // The maps are cleared even when some closes failed, so a second close finds nothing
            // left to close.
            ranked.clear();
            sequential.clear();
            sourceSnapshots.clear();
            if (problem != null) {
                throw problem;
            }
        }
    }

    /**
     * Each role class maps to its own sequential generations; ClassValue ties each map's lifetime
     * to its Class.
     */
    private static final ClassValue<ConcurrentHashMap<SequentialBindingKey,
            RoleRagBinding>> SEQUENTIAL_BINDINGS =
            new ClassValue<>() {

                @Override
                protected ConcurrentHashMap<SequentialBindingKey,
                        RoleRagBinding> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    /** Weakly held roles that have been given a lifecycle lock. */
    private static final Set<Class<?>> KNOWN_ROLES =
            Collections.synchronizedSet(Collections.newSetFromMap(
                    new WeakHashMap<>()));

    /** Per-role lock for lifecycle transitions. */
    private static final ClassValue<ReentrantLock> ROLE_LIFECYCLE_LOCKS =
            new ClassValue<>() {

                @Override
                protected ReentrantLock computeValue(Class<?> type) {
                    // The role is recorded only when its lock is first computed. The weak set lets
                    // unloaded classes drop out.
                    KNOWN_ROLES.add(type);
                    return new ReentrantLock();
                }
            };

    /** Per-role invalidation counter. */
    private static final ClassValue<AtomicLong> INVALIDATION_GENERATIONS =
            new ClassValue<>() {

                @Override
                protected AtomicLong computeValue(Class<?> type) {
                    // Every role's counter starts at zero.
                    return new AtomicLong();
                }
            };

    /** Per-source invalidation counters. */
    private static final ClassValue<ConcurrentHashMap<String, AtomicLong>>
            SOURCE_INVALIDATION_GENERATIONS =
            new ClassValue<>() {

                @Override
                protected ConcurrentHashMap<String, AtomicLong> computeValue(
                        Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    /** Per-role generations awaiting cleanup. */
    private static final ClassValue<ConcurrentLinkedQueue<RetiredBinding>>
            RETIRED_BINDINGS =
            new ClassValue<>() {

                @Override
                protected ConcurrentLinkedQueue<RetiredBinding> computeValue(
                        Class<?> type) {
                    return new ConcurrentLinkedQueue<>();
                }
            };

    /** Back-off before a failed source is loaded again. */
    static final Duration FAILED_SOURCE_BACKOFF = Duration.ofSeconds(30);

    /** Passes a sync makes before it gives up on a binding that is replaced on each one. */
    static final int SYNC_PASSES = 8;

    /**
     * Initial declaredEpoch, so the first loadedFor on a refreshing generation compares
     * declarations unless the epoch itself equals -1.
     */
    private static final long UNSTAMPED = -1L;

    /** Lease count of a released generation; its sign makes later leases fail. */
    private static final int RELEASED = Integer.MIN_VALUE;

    /**
     * Calling it never returns a generation; it always throws ENGINE_CLOSED.
     */
    private static final Supplier<RoleRagBinding> RETIRED_INITIALIZER = () -> {
        throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED,
                "Knowledge source generation is retired");
    };

    private enum GraphMode {
        OWNED,
        SUPERSEDING,
        HANDOVER
    }

    /**
     * Soft reference per role, so the collector may reclaim carried-over vectors under memory
     * pressure; the AtomicReference allows swapping it atomically.
     */
    private static final ClassValue<AtomicReference<SoftReference<VectorCarryOver>>>
            VECTOR_CARRY_OVER =
            new ClassValue<>() {

                @Override
                protected AtomicReference<SoftReference<VectorCarryOver>> computeValue(
                        Class<?> type) {
                    return new AtomicReference<>();
                }
            };

    /** Whether the hash-embedding warning was already given for a role. */
    private static final ClassValue<AtomicBoolean> HASH_EMBEDDING_WARNED =
            new ClassValue<>() {

                // Setting this once per role limits the warning to a single time.
                @Override
                protected AtomicBoolean computeValue(Class<?> type) {
                    return new AtomicBoolean();
                }
            };

    /** Property that acknowledges the use of hash embeddings. */
    static final String ACKNOWLEDGE_HASH_EMBEDDING_PROPERTY =
            "zalsavan.rag.acknowledgeHashEmbedding";

    //
    // Declarations this generation was built from.
    //

    private final Class<?> roleClass;
    private final List<KnowledgeSourceConfig> builderSources;
    private final Set<String> graphHandles;
    private final String indexOwner;
    private final FileGraphCorpus.Key graphCorpusKey;
    private final String embeddingCompatibility;
    private final Function<String, Optional<VectorIndex>> vectorBackendResolver;

    //
    // Materialized retrieval state of this generation.
    //

    /** Index over all sources. */
    private final IndexBundle allSources;

    private final Map<String, float[]> vectorsById;
    private final Map<String, List<MemoryEntry>> entriesBySource;
    private final Map<String, List<RetrievedDocument>> orderedDocumentsBySource;
    private final Map<String, String> documentOrigins;
    private final Map<String, Map<String, String>> documentMetadata;
    private final HierarchyIndex hierarchyIndex;
    private final TemporalIndex temporalIndex;
    private final EmbeddingFunction embeddingFunction;

    /** Indexes memoized per source set. */
    private final Map<List<String>, IndexBundle> scopedIndexes =
            new ConcurrentHashMap<>();

    /** Graph strategies memoized per source set. */
    private final Map<List<String>, RAGStrategy> graphStrategies =
            new ConcurrentHashMap<>();

    /** Guards graph queries against the graph's retirement. */
    private final ReentrantReadWriteLock graphLifecycleLock =
            new ReentrantReadWriteLock();

    /** Set once the graph is retired. */
    private final AtomicBoolean graphRetired = new AtomicBoolean();

    /** Retrieval-result memo of this generation. */
    private final RetrievalResultCache resultCache;

    private final int documentCount;

    /** Loaded source snapshots by source name. */
    private volatile Map<String, ChunkingSourceLoader.LoadedSource> sourceSnapshots = Map.of();

    /** When each source was last checked for a refresh. */
    private volatile Map<String, Instant> refreshChecked = Map.of();

    /** Last refresh failure per source. */
    private volatile Map<String, RetrievalException> refreshFailures =
            Map.of();

    /** Fault in the declarations, if any. */
    private volatile String declarationsFault;

    /** Sources that failed to load, by source name. */
    private volatile Map<String, RetrievalException> failedSources = Map.of();

    private volatile Supplier<RoleRagBinding> indexInitializer;
    private volatile RoleRagBinding indexedDelegate;

    /** Searches holding this generation, or {@link #RELEASED}. */
    private final AtomicInteger leases = new AtomicInteger();

    /**
     * Read by forSearch to redirect a pin to the cached successor, and by reloadDue to refuse
     * reloads.
     */
    private volatile boolean retired;
    private volatile boolean replaced;

    /** Guards the pending graph documents. */
    private final Object corpusLock = new Object();
    private List<FileGraphCorpus.Document> pendingGraphDocuments;

    //
    // Reload state. One reload at a time.
    //

    private final ReentrantLock reloadLock = new ReentrantLock();
    /**
     * Null when the generation is not cached; reloadDue then returns false without touching
     * reloadClock.
     */
    private BindingKey cacheKey;
    /**
     * rebuild, reloadLoaders and reloadClock are handed to cachedOrBuild when a retired pin has no
     * cached successor.
     */
    private BiFunction<GraphMode, PriorLoad, RoleRagBinding> rebuild;
    private Function<Knowledge.Type, Optional<SourceLoader>> reloadLoaders;
    private Clock reloadClock;

    /** When the last load was attempted. */
    private volatile Instant lastLoadAttempt;

    private volatile FileManifest sequentialManifest;

    /** Declared sources this generation was built from. */
    private volatile List<KnowledgeSourceConfig> boundSources = List.of();

    /** Declaration epoch last found to match {@link #boundSources}. */
    private volatile long declaredEpoch = UNSTAMPED;

    /**
     * forSearch gives up after three refused leases; retries caused by a pin changing concurrently
     * do not count.
     */
    private static final int LEASE_ATTEMPTS = 3;

    private volatile FileGraphCorpus.Registration graphCorpusRegistration;

    private volatile GraphStoreProviderRegistry graphProviders;
    private volatile TreeNavigatorRegistry treeNavigators;

    /**
     * Throws when a source the search will consult failed to load.
     *
     * @param names source names, or empty for the full index
     */
    void requireLoaded(Collection<String> names) {
        RetrievalException failure = loadFailure(names);
        if (failure != null) {
            throw failure;
        }
    }

    private RetrievalException loadFailure(Collection<String> names) {
        // Reads the volatile field once, so one lookup sees a consistent map.
        return loadFailure(names, failedSources);
    }

    private RetrievalException loadFailure(Collection<String> names,
            Map<String, RetrievalException> failures) {
        if (failures.isEmpty()) {
            return null;
        }
        // Empty names means the whole index, so any recorded failure is reported. Otherwise names
        // are sorted so the same failure is always reported first: with b and a both failed, a is
        // reported.
        for (String name : names.isEmpty()
                ? failures.keySet()
                : new TreeSet<>(names)) {
            RetrievalException failure = failures.get(name);
            if (failure != null) {
                return namedFailure(name, failure);
            }
        }
        return null;
    }

    private RetrievalException namedFailure(String name,
            RetrievalException recorded) {
        // For example, a recorded "Knowledge source could not be loaded: IllegalStateException"
        // for source docs on role SupportRole gains " (source 'docs' on SupportRole)".
        String message = recorded.getMessage()
                + " (source '" + name + "' on "
                + roleClass.getSimpleName() + ")";
        // A CONFIGURATION fault is unwrapped to its own cause to avoid a double wrapper. A new
        // exception is built on each call, so its stack trace belongs to the searching caller.
        Throwable cause = recorded.reason()
                == RetrievalException.Reason.CONFIGURATION
                        && recorded.getCause() != null
                                ? recorded.getCause()
                                : recorded;
        return new RetrievalException(recorded.reason(), message, cause);
    }

    /**
     * The generation to search for the given names: a successor built for
     * changed declarations, a refreshed generation, or a reload when a
     * searched source failed and the back-off has passed. Otherwise the load
     * failure is thrown.
     */
    RoleRagBinding loadedFor(Collection<String> names) {
        // Declarations are re-collected only for a refreshing generation whose epoch moved;
        // otherwise declared stays null and the generation counts as built.
        long epoch = ClassConfig.declarationEpoch();
        List<KnowledgeSourceConfig> declared =
                refreshes() && epoch != declaredEpoch
                        ? collectSources(roleClass, cacheKey.builderSources())
                        : null;
        boolean asBuilt = declared == null || declared.equals(boundSources);
        if (declared != null && asBuilt) {
            declaredEpoch = epoch; // declarations still match what was built
        }
        // If redeclared returns this generation, asBuilt stays false. Then a failure-free search
        // gets this generation without a refresh, and a failed one throws without a reload.
        if (!asBuilt) {
            RoleRagBinding redeclared = redeclared(declared);
            if (redeclared != this) {
                return searchOn(redeclared, names);
            }
        }
        RetrievalException failure = loadFailure(names);
        if (failure == null) {
            // Only a generation whose declarations match is refreshed.
            return asBuilt ? refreshed(names) : this;
        }
        // Re-read a broken source only over a set that matches what was built.
        if (asBuilt && reloadDue() && reloadLock.tryLock()) {
            try {
                return reload(names, failure);
            } finally {
                reloadLock.unlock();
            }
        }
        throw failure;
    }

    /**
     * Resolves a pinned generation to a leased generation ready to search,
     * moving the pin to the cached successor of a retired generation.
     */
    static RoleRagBinding forSearch(AtomicReference<RoleRagBinding> pin,
            Collection<String> names) {
        int refused = 0;
        while (refused < LEASE_ATTEMPTS) {
            RoleRagBinding pinned = pin.get();
            // A released pin is searched directly without taking a lease, but only if no other
            // thread has moved the pin meanwhile.
            if (pinned.released()) {
                if (pin.get() == pinned) {
                    return pinned.loadedFor(names);
                }
                // The pin changed under us, so loop again; this does not count as a refusal.
                continue;
            }
            // A retired pin looks for its successor under the same key.
            RoleRagBinding current = pinned.retired
                    ? CACHE.get(pinned.cacheKey) : pinned;
            if (current == null) {
                try {
                    current = cachedOrBuild(pinned.cacheKey, CACHE,
                            INITIALIZING, pinned.reloadClock,
                            pinned.reloadLoaders, pinned.rebuild);
                } catch (RetrievalException building) {
                    // Only PROVIDER_UNAVAILABLE falls back to searching the retired pinned
                    // generation; every other build fault is thrown.
                    if (building.reason()
                            != RetrievalException.Reason.PROVIDER_UNAVAILABLE) {
                        throw building;
                    }
                    if (!pinned.tryLease()) {
                        refused++;
                        continue;
                    }
                    return searchOn(pinned, names);
                }
            }
            if (current == pinned) {
                if (!pinned.tryLease()) {
                    refused++;
                    continue;
                }
                // The generation was retired between the check and the lease, so the lease is
                // returned and the loop resolves the successor.
                if (pinned.retired && !pinned.released()) {
                    pinned.release();
                    continue;
                }
                return searchOn(pinned, names);
            }
            // The successor is leased before the pin is swapped, so it cannot be released in
            // between.
            if (!current.tryLease()) {
                refused++;
                continue;
            }
            if (current.retired) {
                current.release();
                refused++;
                continue;
            }
            // On success this lease becomes the pin's own hold, and the hold the pin had on the
            // old generation is returned. The next pass then leases the successor again for the
            // search.
            if (pin.compareAndSet(pinned, current)) {
                pinned.release();
                continue;
            }
            // Another thread moved the pin first, so this lease is returned and the loop retries
            // without counting a refusal.
            current.release();
        }
        throw new RetrievalException(
                RetrievalException.Reason.ENGINE_CLOSED,
                "Knowledge generation on "
                        + pin.get().roleClass.getName()
                        + " was released or replaced each time a search"
                        + " leased it");
    }

    /**
     * Takes over the caller's lease: it is returned when the search moves elsewhere or fails, and
     * kept otherwise.
     */
    private static RoleRagBinding searchOn(RoleRagBinding leased,
            Collection<String> names) {
        try {
            RoleRagBinding loaded = leased.loadedFor(names);
            if (loaded != leased) {
                leased.release(); // the search moved to another generation
            }
            return loaded;
        } catch (RuntimeException | Error failure) {
            // Also catches Error, so no failure path can leak a lease.
            leased.release();
            throw failure;
        }
    }

    /**
     * Whether a reload may run now: the generation is cached, live, not
     * released, and {@link #FAILED_SOURCE_BACKOFF} has passed since the last
     * load attempt.
     */
    private boolean reloadDue() {
        // cacheKey is tested first, so reloadClock is only read for a cached generation. Example:
        // with the last attempt at t=100s, a call at t=129s is not due because 129 is before 130,
        // while a call at t=130s is due.
        return cacheKey != null
                && !retired
                && leases.get() >= 0
                && !reloadClock.instant()
                        .isBefore(lastLoadAttempt.plus(FAILED_SOURCE_BACKOFF));
    }

    private void markLoaded() {
        // Uses the same clock as reloadDue, so the back-off is measured consistently.
        lastLoadAttempt = reloadClock.instant();
    }

    /*
     * Recovers a role's knowledge binding after load failures, refreshes sources that are due, and
     * rebuilds it for changed declarations, always by building a new binding and swapping it into the
     * static CACHE under the same key. Each path first checks, under the role's lifecycle lock, that
     * this binding is still cached and not retired, and records the invalidation and source
     * generations. It then loads and rebuilds without the lock, and publish takes the lock again to
     * check that nothing moved before replacing the entry. A build that loses this race is discarded.
     * Per-role ClassValue state (invalidation counters and softly held vector carry-overs) and the
     * reload wiring copied into each successor link one binding to the next.
     */

    /** A failure naming the files that could not be read; two are the same failure when they name the same files. */
    private static final class UnreadFiles extends RuntimeException {
        /**
         * Sorted and without duplicates, so Arrays.equals in sameFailure compares sets of paths.
         * For example, [b, a, a] is stored as [a, b].
         */
        private final String[] paths;

        UnreadFiles(String message, List<String> paths) {
            // Uses the Throwable constructor that disables suppression and leaves the stack trace
            // unwritable, so only the message and paths carry information.
            super(message, null, false, false);
            this.paths = new TreeSet<>(paths).toArray(String[]::new);
        }
    }


    /**
     * Loads the failed sources again and, when any of them loads, publishes a rebuilt binding in place of this one.
     * Throws {@code failure} when this binding is no longer the cached one, and the load failure for {@code names}
     * when nothing could be loaded.
     */
    private RoleRagBinding reload(Collection<String> names, RetrievalException failure) {
        // The lifecycle lock is only held to read what the publish below checks again.
        Class<?> role = roleClass;
        // All bindings of the role share this lock. It is held only for the check and snapshot
        // here, and publish repeats the check under it.
        ReentrantLock lifecycle = roleLifecycleLock(role);
        final Map<String, Long> sourceGenerations;
        final long generation;
        lifecycle.lock();
        try {
            // A binding that was already replaced or retired cannot recover anything, so the
            // caller's original failure is thrown unchanged.
            if (CACHE.get(cacheKey) != this || retired) {
                throw failure;
            }
            // These two snapshots are what publish compares against. An invalidation or source
            // change during the unlocked load below makes publish return false.
            sourceGenerations = sourceGenerationSnapshot(cacheKey);
            generation = INVALIDATION_GENERATIONS.get(role).get();
        } finally {
            lifecycle.unlock();
        }

        // Runs outside the lock and touches only sources recorded as failed and still bound and
        // enabled.
        PriorLoad retried = loadFailedSources();
        RoleRagBinding fresh = null;
        VectorCarryOver carryOver = null;
        // A rebuild is attempted only if at least one retried source now loads. Otherwise nothing
        // changed and the failure is recorded again.
        if (!retried.loaded().isEmpty()) {
            // The carry-over is filled from this binding, passed to the rebuild, and, if the
            // publish succeeds, stored per role.
            carryOver = new VectorCarryOver();
            carryOver.absorb(this);
            fresh = buildWithRecovered(retried, carryOver);
            // The rebuild runs unlocked: a build whose sources differ from this binding's is dropped.
            if (fresh != null && !fresh.boundSources.equals(boundSources)) {
                abandonOrRetire(role, fresh);
                throw failure;
            }
        }
        // Nothing new loaded, or no build came back. The failures of this attempt are merged into
        // this binding's record before the caller gets the failure for its names.
        if (fresh == null) {
            recordAttempt(retried.failed());
            throw loadFailure(names);
        }
        // There is no recordAttempt here because the failures travel to fresh through the
        // PriorLoad. This only logs how they compare with the ones already recorded.
        logFailedAgain(retried.failed());

        // If another thread invalidated or replaced the binding meanwhile, the build is discarded
        // and the caller is answered by whichever binding is now cached.
        if (!publish(fresh, generation, sourceGenerations, carryOver)) {
            abandonOrRetire(role, fresh);
            return loadedOnWinner(names, failure);
        }

        // fresh holds the lease taken in publish. Unless fresh is returned to the caller, the
        // finally gives that lease back with release.
        boolean handedOver = false;
        try {
            takeOverGraphCorpus(fresh);
            logger.info("Knowledge on {} was loaded again for a call naming '{}': reloaded {}, still not loaded {}",
                    role.getSimpleName(), triggerSource(names), retried.loaded().keySet(),
                    describeFailures(fresh.failedSources));
            // fresh is already published, yet the source this caller named may still be failing.
            // The caller then gets that failure while other callers keep the recovered sources.
            RetrievalException still = fresh.loadFailure(names);
            if (still != null) {
                throw still; // this caller asked about one of the sources that is still unloadable
            }
            handedOver = true;
            return fresh;
        } finally {
            if (!handedOver) {
                fresh.release();
            }
        }
    }

    /** Re-reads every failed source that is enabled and still bound. Sources that still fail keep their recorded failure
     *  unless the new attempt produced one of its own. */
    private PriorLoad loadFailedSources() {
        // Only enabled sources with a recorded failure are retried. Sources that already load are
        // left to their snapshots.
        List<KnowledgeSourceConfig> failed = new ArrayList<>();
        for (KnowledgeSourceConfig source : boundSources) {
            if (source.enabled() && failedSources.containsKey(source.name())) {
                failed.add(source);
            }
        }
        PriorLoad retried;
        try {
            // A loader that throws, rather than reporting a failure, goes through reloadFailed,
            // which records an attempt with no new failures and rethrows.
            retried = withLoaderOutputChecked(loadSources(failed, reloadLoaders,
                      (failedSource, loader) -> loadSnapshot(loader, failedSource)));
        } catch (RuntimeException | Error problem) {
            throw reloadFailed(problem, Map.of());
        }
        // New failures win. For example, with recorded {a: e1, b: e2}, if a now loads and b fails
        // with e3, the result is {b: e3}. If b produced no new failure it would keep e2, and a
        // drops out.
        Map<String, RetrievalException> stillFailing = new TreeMap<>(retried.failed());
        failedSources.forEach((name, previous) -> {
            if (!retried.loaded().containsKey(name)) {
                stillFailing.putIfAbsent(name, previous);
            }
        });
        // complete, so the build gets no leave to load any other source.
        return PriorLoad.complete(retried.loaded(), Collections.unmodifiableMap(stillFailing));
    }

    /** Moves every loaded source whose output fails the loader checks over to the failures. */
    private PriorLoad withLoaderOutputChecked(PriorLoad retried) {
        if (retried.loaded().isEmpty()) {
            return retried;
        }
        // Collects the document ids already present in this binding's snapshots, so
        // checkLoaderOutput can judge the new loads against them.
        Set<String> keptIds = new HashSet<>();
        sourceSnapshots.values().forEach(snapshot -> snapshot.chunks()
                .forEach(chunk -> keptIds.add(chunk.document().id())));
        Map<String, RuntimeException> invalid = checkLoaderOutput(roleClass, retried.loaded(), keptIds);
        if (invalid.isEmpty()) {
            return retried;
        }
        Map<String, ChunkingSourceLoader.LoadedSource> loaded = new LinkedHashMap<>(retried.loaded());
        Map<String, RetrievalException> stillFailing = new TreeMap<>(retried.failed());
        // Each rejected source is removed from the loads, and its failure is replaced by the
        // configuration failure, even if the retry reported one already.
        invalid.forEach((name, problem) -> {
            loaded.remove(name);
            stillFailing.put(name, invalidSourceConfiguration(problem));
        });
        return PriorLoad.complete(Map.copyOf(loaded),
                Collections.unmodifiableMap(stillFailing));
    }

    /** Rebuilds the corpus from the kept snapshots and the freshly loaded ones. */
    private RoleRagBinding buildWithRecovered(PriorLoad retried, VectorCarryOver carryOver) {
        Map<String, ChunkingSourceLoader.LoadedSource> loaded = new LinkedHashMap<>(sourceSnapshots);
        loaded.putAll(retried.loaded());
        try {
            // HANDOVER with a complete PriorLoad. The build uses exactly these snapshots and
            // failures and loads nothing else.
            return rebuild.apply(GraphMode.HANDOVER,
                    PriorLoad.complete(Map.copyOf(loaded), retried.failed(), carryOver));
        } catch (RuntimeException | Error problem) {
            // reloadFailed throws an Error itself and hands back any other problem, which is
            // thrown here.
            throw reloadFailed(problem, retried.failed());
        }
    }

    /** Records the attempt and logs the problem; an {@link Error} is rethrown, anything else is returned for the
     *  caller to throw. */
    private RuntimeException reloadFailed(Throwable problem, Map<String, RetrievalException> seen) {
        // The attempt is recorded even when it failed outright, so the binding is marked loaded
        // and its failures grow by whatever was seen.
        recordAttempt(seen);
        if (cancelsLoad(problem)) {
            logger.debug("Loading knowledge on {} again was cancelled",
                    roleClass.getSimpleName());
        } else {
            logger.warn("Knowledge on {} could not be loaded again: {}", roleClass.getSimpleName(), problem.toString());
        }
        if (problem instanceof Error error) {
            throw error;
        }
        // Callers pass only a RuntimeException or an Error, and Errors were thrown above, so this
        // cast holds.
        return (RuntimeException) problem;
    }

    /** Adds the failures of this attempt to the recorded ones and marks the binding as loaded. */
    private void recordAttempt(Map<String, RetrievalException> seen) {
        // Logging runs before the merge, so each new failure is compared with the one recorded
        // before this attempt. In the other order, every failure would look repeated.
        logFailedAgain(seen);
        Map<String, RetrievalException> recorded = new TreeMap<>(failedSources);
        // A source that fails again has its recorded failure replaced by the newer one.
        recorded.putAll(seen);
        failedSources = Collections.unmodifiableMap(recorded);
        markLoaded();
    }

    /** A source failing the same way as recorded is logged at debug, any other failure at warn. */
    private void logFailedAgain(Map<String, RetrievalException> failures) {
        failures.forEach((name, failure) -> {
            RetrievalException recorded = failedSources.get(name);
            if (recorded != null && sameFailure(recorded, failure)) {
                logger.debug("Knowledge '{}' on {} still could not be loaded: {}",
                        name, roleClass.getSimpleName(), detail(failure));
            } else {
                logger.warn("Knowledge '{}' on {} could not be loaded again: {}",
                        name, roleClass.getSimpleName(), detail(failure));
            }
        });
    }

    /** Whether two failures have the same reason and the same innermost cause type; unread files must name the same
     *  paths, and the message is compared when either has no cause or the reason is CONFIGURATION. */
    static boolean sameFailure(RetrievalException recorded, RetrievalException failure) {
        // A different reason always counts as a different failure, whatever the causes say.
        if (recorded.reason() != failure.reason()) {
            return false;
        }
        Throwable was = innermost(recorded);
        Throwable now = innermost(failure);
        if (was.getClass() != now.getClass()) {
            return false;
        }
        // Both innermost causes have the same class here, so the cast is sound. Unread files are
        // judged only by their sorted paths, never by the message.
        if (was instanceof UnreadFiles wasUnread) {
            return Arrays.equals(wasUnread.paths, ((UnreadFiles) now).paths);
        }
        // When both failures have a cause and the reason is not CONFIGURATION, the message is
        // ignored. For example, two IO reasons whose innermost causes share a class but differ in
        // message count as the same. If either lacks a cause, the messages must match.
        boolean messageIsIdentity = recorded.getCause() == null || failure.getCause() == null
                || failure.reason() == RetrievalException.Reason.CONFIGURATION;
        return !messageIsIdentity || Objects.equals(was.getMessage(), now.getMessage());
    }

    /** The innermost cause's message, or its class name when it has none. */
    private static String detail(Throwable failure) {
        Throwable inner = innermost(failure);
        return inner.getMessage() == null ? inner.getClass().getSimpleName() : inner.getMessage();
    }

    /** The innermost cause, walking at most 32 levels so a cause cycle cannot hang. */
    private static Throwable innermost(Throwable failure) {
        Throwable inner = failure;
        // Stops at a null cause, at a throwable that is its own cause, or after 32 steps. A chain
        // A→B→C yields C, and a cycle A→B→A stops after the 32nd step.
        for (int depth = 0; depth < 32 && inner.getCause() != null && inner.getCause() != inner; depth++) {
            inner = inner.getCause();
        }
        return inner;
    }

    /** Replaces this binding with {@code fresh} in the cache. False when the invalidation generation, the source
     *  generations or the cached binding changed since the build began, or this binding was retired. */
    private boolean publish(RoleRagBinding fresh, long generation, Map<String, Long> sourceGenerations,
                            VectorCarryOver carryOver) {
        ReentrantLock lifecycle = roleLifecycleLock(roleClass);
        lifecycle.lock();
        try {
            // Any of these means the build began from a state that is no longer current, so the
            // caller must discard fresh instead of publishing it.
            if (INVALIDATION_GENERATIONS.get(roleClass).get() != generation
                    || !sourceGenerationsCurrent(roleClass, sourceGenerations)
                    || CACHE.get(cacheKey) != this || retired) {
                return false;
            }

            // The wiring is copied before the cache swap, so the successor can reload, refresh and
            // redeclare as soon as it becomes visible.
            fresh.cacheKey = cacheKey;
            fresh.rebuild = rebuild;
            fresh.reloadLoaders = reloadLoaders;
            fresh.reloadClock = reloadClock;
            fresh.markLoaded();
            // Refresh timing and failures move over only for sources whose declaration did not
            // change.
            carryRefreshState(fresh);
            // This lease is the one handed to the caller that triggered the rebuild. reload and
            // redeclare release it on any path that does not return fresh.
            fresh.tryLease();
            synchronized (corpusLock) {
                replaced = true;
            }
            // The checks above ran under the lifecycle lock, so the entry is still this and the
            // replace succeeds.
            CACHE.replace(cacheKey, this, fresh);
            retireDeferred(this);
            // An empty carry-over never replaces the vectors stored by an earlier publish.
            if (!carryOver.isEmpty()) { VECTOR_CARRY_OVER.get(roleClass).set(new SoftReference<>(carryOver)); }
            return true;
        } finally {
            lifecycle.unlock();
        }
    }

    /** Leases the binding that won the publish race, if it can answer for {@code names}; otherwise throws. */
    private RoleRagBinding loadedOnWinner(Collection<String> names, RetrievalException failure) {
        // Only a different binding that accepts a lease can answer. If it still cannot load one of
        // the names, its lease is released and its own failure is thrown.
        RoleRagBinding winner = CACHE.get(cacheKey);
        if (winner != null && winner != this && winner.tryLease()) {
            RetrievalException still = winner.loadFailure(names);
            if (still != null) {
                winner.release();
                throw still;
            }
            return winner;
        }
        // No usable winner, such as an emptied entry or a winner already refusing leases, so the
        // caller's original failure stands.
        throw failure;
    }

    /** Hands the refresh state of every unchanged, loaded source over to {@code fresh}. */
    private void carryRefreshState(RoleRagBinding fresh) {
        // Every loaded source of fresh starts with fresh's load time. Unchanged sources then keep
        // their older check. For example, a source checked at T here and loaded again at T+5 keeps
        // T, so its interval keeps counting from T.
        Map<String, Instant> checked = new HashMap<>(checkedAt(fresh.sourceSnapshots.keySet(), fresh.lastLoadAttempt));
        Map<String, RetrievalException> failures = new TreeMap<>();
        Map<String, KnowledgeSourceConfig> bound = byName(boundSources);
        for (KnowledgeSourceConfig source : fresh.boundSources) {
            String name = source.name();
            // A source counts as unchanged only when fresh loaded it and its declaration equals
            // the one bound here. Changed or new sources start fresh.
            if (fresh.sourceSnapshots.containsKey(name) && source.equals(bound.get(name))) {
                Instant at = refreshChecked.get(name);
                if (at != null) {
                    checked.put(name, at);
                }
                RetrievalException failure = refreshFailures.get(name);
                if (failure != null) {
                    failures.put(name, failure);
                }
            }
        }
        fresh.refreshChecked = Map.copyOf(checked);
        fresh.refreshFailures = Collections.unmodifiableMap(failures);
        // Passed on so the successor knows whether a declarations fault was already reported.
        fresh.declarationsFault = declarationsFault;
    }

    /**
     * Gives every name the same instant and returns an unmodifiable copy.
     */
    private static Map<String, Instant> checkedAt(Set<String> names, Instant at) {
        Map<String, Instant> checked = new HashMap<>();
        names.forEach(name -> checked.put(name, at));
        return Map.copyOf(checked);
    }

    /** Refreshes the due sources when no other refresh is running; a fault in the declarations is logged and the
     *  binding keeps its content. */
    private RoleRagBinding refreshed(Collection<String> names) {
        // Only a cached, unretired binding with a non-negative lease count and its own index, with
        // at least one enabled source declaring an interval, is refreshed.
        if (refreshes() && anyRefresh()) {
            List<KnowledgeSourceConfig> due = dueRefreshes(names, false);
            // tryLock, so a caller never waits behind a refresh or redeclaration that is already
            // running. It just keeps the current binding.
            if (!due.isEmpty() && reloadLock.tryLock()) {
                try {
                    // A null result means this binding was no longer cached, so the caller keeps
                    // using it.
                    RoleRagBinding refreshed = refresh(due, false, new SyncTally());
                    return refreshed == null ? this : refreshed;
                } catch (RuntimeException problem) {
                    // Any problem that does not come from the declarations is rethrown from here
                    // and leaves through the finally, which releases the lock.
                    RuntimeException unreadable = unreadDeclarations(cacheKey, problem);
                    if (firstDeclarationsFault(unreadable)) {
                        logger.warn("Knowledge on {} was not refreshed: its declarations {}; it keeps its content: {}",
                                roleClass.getSimpleName(), declarationsFaultText(unreadable), unreadable.getMessage());
                    } else {
                        logger.debug("Knowledge on {} still was not refreshed: its declarations still {}: {}",
                                roleClass.getSimpleName(), declarationsStillFaultText(unreadable), unreadable.getMessage());
                    }
                    return this;
                } finally {
                    reloadLock.unlock();
                }
            }
            return this;
        }
        return this;
    }

    private boolean refreshes() {
        // An empty indexOwner means this binding owns its index. Bindings that borrow another's
        // index are never refreshed.
        return cacheKey != null && !retired && leases.get() >= 0 && indexOwner.isEmpty();
    }

    /** Whether any enabled source declares a refresh interval. */
    private boolean anyRefresh() {
        for (KnowledgeSourceConfig source : boundSources) {
            if (source.enabled() && source.refresh().isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * If two sources share a name, the later one wins.
     */
    private static Map<String, KnowledgeSourceConfig> byName(List<KnowledgeSourceConfig> sources) {
        Map<String, KnowledgeSourceConfig> named = new HashMap<>();
        sources.forEach(source -> named.put(source.name(), source));
        return named;
    }

    /** Rebuilds for changed declarations unless a reload is already running. */
    private RoleRagBinding redeclared(List<KnowledgeSourceConfig> declared) {
        // Someone else is already reloading, so the redeclaration is skipped and the current
        // binding is kept.
        if (!reloadLock.tryLock()) {
            return this;
        }
        try {
            // Empty names makes the tally count every redeclared source, and this tally is then
            // discarded.
            RoleRagBinding fresh = redeclare(declared, List.of(), new SyncTally());
            return fresh == null ? this : fresh;
        } finally {
            reloadLock.unlock();
        }
    }

    /**
     * Rebuilds the binding for {@code declared}, keeping the snapshots and failures of unchanged sources. Returns
     * {@code null} when this binding is no longer the cached one, and this binding when the rebuild could not be
     * published.
     */
    private RoleRagBinding redeclare(List<KnowledgeSourceConfig> declared, Collection<String> names, SyncTally tally) {
        Class<?> role = roleClass;
        ReentrantLock lifecycle = roleLifecycleLock(role);
        final Map<String, Long> sourceGenerations;
        final long generation;
        lifecycle.lock();
        try {
            // Unlike reload, a binding that is no longer cached is reported by null instead of an
            // exception.
            if (CACHE.get(cacheKey) != this || retired) {
                return null;
            }
            sourceGenerations = sourceGenerationSnapshot(cacheKey);
            generation = INVALIDATION_GENERATIONS.get(role).get();
        } finally {
            lifecycle.unlock();
        }
        Map<String, KnowledgeSourceConfig> bound = byName(boundSources);

        // Unchanged sources keep their content and their recorded failures; changed ones are loaded by the rebuild.
        Map<String, ChunkingSourceLoader.LoadedSource> kept = new LinkedHashMap<>();
        Map<String, RetrievalException> keptFailures = new HashMap<>();
        Set<String> redeclaredNames = new TreeSet<>();
        for (KnowledgeSourceConfig source : declared) {
            String name = source.name();
            // A new name or a changed declaration is left out of kept, so redeclared lets the
            // build load it. Only enabled ones are reported as loaded again.
            if (!source.equals(bound.get(name))) {
                if (source.enabled()) { // a disabled source is not reported as loaded again
                    redeclaredNames.add(name);
                }
                continue;
            }
            // An unchanged source keeps its snapshot and its recorded failure. A source no longer
            // declared loses both.
            ChunkingSourceLoader.LoadedSource snapshot = sourceSnapshots.get(name);
            if (snapshot != null) {
                kept.put(name, snapshot);
            }
            RetrievalException failure = failedSources.get(name);
            if (failure != null) {
                keptFailures.put(name, failure);
            }
        }
        VectorCarryOver carryOver = new VectorCarryOver();
        carryOver.absorb(this);

        // loadsTheRest is true here, so the build loads every declared source missing from kept.
        RoleRagBinding fresh = rebuild.apply(GraphMode.HANDOVER,
                PriorLoad.redeclared(Map.copyOf(kept), Map.copyOf(keptFailures), carryOver));

        // The && short-circuits, so publish is attempted only when the build bound exactly the
        // declared sources.
        if (fresh.boundSources.equals(declared) && publish(fresh, generation, sourceGenerations, carryOver)) {
            boolean handedOver = false;
            try {
                takeOverGraphCorpus(fresh);
                logger.info(
                        "Knowledge on {} was built again for its changed declarations: loaded again {}, not loaded {}",
                        role.getSimpleName(), redeclaredNames, describeFailures(fresh.failedSources));
                // Reports only the redeclared names the caller asked about, or all of them when
                // names is empty. For example, redeclared {a, b} with names [b] reports [b].
                tally.changed(redeclaredNames.stream().filter(each -> names.isEmpty() || names.contains(each)).toList());
                handedOver = true;
                return fresh;
            } finally {
                if (!handedOver) {
                    fresh.release();
                }
            }
        } else {
            // Either the build bound other sources or the publish lost. In both cases fresh is
            // discarded and this binding stays.
            abandonOrRetire(role, fresh);
            return this;
        }
    }

    /**
     * The enabled sources among {@code names} (all when empty) that are due for a refresh and can be read again.
     * With {@code anyInterval} every such source is due. SEQUENTIAL DATABASE sources are left out; when the
     * declarations cannot be read to tell which those are, nothing is due.
     */
    private List<KnowledgeSourceConfig> dueRefreshes(Collection<String> names, boolean anyInterval) {
        Instant now = reloadClock.instant();
        List<KnowledgeSourceConfig> due = new ArrayList<>();
        Set<String> sequential = null;
        for (KnowledgeSourceConfig source : boundSources) {
            // Eligible means enabled, named by the caller or named is empty, and either declaring
            // an interval or under anyInterval.
            if (source.enabled() && (anyInterval || source.refresh().isPresent())
                    && (names.isEmpty() || names.contains(source.name()))) {
                ChunkingSourceLoader.LoadedSource snapshot = sourceSnapshots.get(source.name());
                Instant checked = refreshChecked.get(source.name());
                // Without a snapshot nothing can be reread, and without a recorded check the
                // source is never due by interval. orElseThrow is reached only when anyInterval is
                // false, and then an interval is present.
                if (snapshot != null && (anyInterval
                        || checked != null && !notDue(checked, now, source.refresh().orElseThrow()))
                        && rereadable(source, snapshot)) {
                    if (source.type() == Knowledge.Type.DATABASE) {
                        // The sequential names are worked out lazily, at most once per call, and
                        // only when a DATABASE source reaches this point.
                        if (sequential == null) {
                            try {
                                // An uncached binding reads its own builder sources with no reach
                                // or action knowledge. A cached one reads the full declaration
                                // from its key.
                                sequential = cacheKey == null
                                        ? SequentialRefresh.sequentialNames(roleClass, builderSources, List.of(),
                                        Map.of())
                                        : SequentialRefresh.sequentialNames(roleClass, cacheKey.builderSources(),
                                        cacheKey.reach(), cacheKey.actionKnowledge());
                                // A successful read clears the recorded fault.
                                declarationsFault = null;
                            } catch (RuntimeException unreadable) {
                                // Only an interval refresh absorbs a declarations fault. Under
                                // anyInterval, or for any other problem, the exception propagates.
                                if (!anyInterval && declarationsFault(unreadable)) {
                                    if (firstDeclarationsFault(unreadable)) {
                                        logger.warn("Knowledge on {} was not refreshed: its declarations {}, so which of its DATABASE sources is SEQUENTIAL is unknown; it keeps its content: {}",
                                                roleClass.getSimpleName(), declarationsFaultText(unreadable),
                                                unreadable.getMessage());
                                    } else {
                                        logger.debug("Knowledge on {} still was not refreshed: its declarations still {}: {}",
                                                roleClass.getSimpleName(), declarationsStillFaultText(unreadable),
                                                unreadable.getMessage());
                                    }
                                    // Because it is unknown which sources are sequential, nothing
                                    // is refreshed, not even sources already collected as due.
                                    return List.of();
                                }
                                throw unreadable;
                            }
                        }
                        // Sources named SEQUENTIAL are left out of the refresh.
                        if (sequential.contains(source.name())) {
                            continue;
                        }
                    }
                    due.add(source);
                }
            }
        }
        return due;
    }

    /** Whether a source can be read again: a FILE source needs a manifest and a local file loader, a DATABASE source
     *  any loader. */
    private boolean rereadable(KnowledgeSourceConfig source, ChunkingSourceLoader.LoadedSource snapshot) {
        // FILE needs a manifest from the earlier load and a local file loader, DATABASE needs any
        // loader, and every other type is never reread.
        SourceLoader loader = reloadLoaders.apply(source.type()).orElse(null);
        return switch (source.type()) {
            case FILE -> snapshot.manifest() != null && loader instanceof LocalFileSourceLoader;
            case DATABASE -> loader != null;
            default -> false;
        };
    }

    /** Whether a problem means the declarations could not be read or refuse their sources. */
    private static boolean declarationsFault(RuntimeException problem) {
        // A cancellation never counts, even when it is wrapped as one of these types.
        return !cancelsLoad(problem) && (problem instanceof IllegalStateException
                || problem instanceof RetrievalException failure
                && failure.reason() == RetrievalException.Reason.CONFIGURATION);
    }

    /**
     * Wording for the first report. The repeated report below words the same two cases for a fault
     * that persists.
     */
    private static String declarationsFaultText(RuntimeException fault) {
        return fault instanceof RetrievalException ? "refuse its sources" : "no longer read";
    }

    private static String declarationsStillFaultText(RuntimeException fault) {
        return fault instanceof RetrievalException ? "refuse its sources" : "do not read";
    }

    /** Returns the fault the declarations raise when read again, if {@code problem} is a declarations fault and they
     *  do raise one; otherwise rethrows {@code problem}. */
    private static RuntimeException unreadDeclarations(BindingKey key, RuntimeException problem) {
        // A problem that is not a declarations fault is rethrown unchanged.
        if (!declarationsFault(problem)) {
            throw problem;
        }
        try {
            // The declarations are read again. If that raises a declarations fault, that fault is
            // returned and reported in place of problem.
            collectSources(key.roleClass(), key.builderSources());
        } catch (RuntimeException unreadable) {
            if (declarationsFault(unreadable)) {
                return unreadable;
            }
            // An unrelated failure while rereading stays visible as suppressed on the original
            // problem.
            problem.addSuppressed(unreadable);
        }
        // The declarations read fine or failed for another reason, so the original problem is
        // rethrown for the caller.
        throw problem;
    }

    /*
     * Keeps one role's knowledge binding: the loaded snapshot of each source, the bookkeeping for
     * refreshing them, and a lease count that controls when a replaced binding is cleaned up. Bindings
     * are cached by key, and only the cached, unretired binding may refresh. refresh re-reads the due
     * sources outside the role lifecycle lock and records check times and failures; when content
     * changed, it rebuilds a fresh binding with carried-over vectors and publishes it. A retired
     * binding is cleaned up once its lease count drains to zero and is swapped to Integer.MIN_VALUE,
     * under the role lifecycle lock. A read-write gate orders building the indexed delegate against
     * direct retrieval, and both are refused once graphRetired is set.
     */

    /**
     * Whether a fault is new and should be logged, per the rule in
     * {@link #declarationsFault}.
     */
    private boolean firstDeclarationsFault(RuntimeException fault) {
        // String.valueOf turns a null message into the text "null", so two faults without a
        // message count as the same fault.
        var message = String.valueOf(fault.getMessage());
        if (message.equals(declarationsFault)) {
            return false;
        }
        declarationsFault = message;
        return true;
    }

    /**
     * Books a refusal of the declarations as a failed sync of the named source,
     * or of every source when none is named. Any other failure is rethrown.
     */
    private void declarationsFailedSync(String source, RuntimeException problem, SyncTally tally) {
        // Only faults accepted by declarationsFault are booked here; every other failure leaves
        // the method unchanged.
        if (!declarationsFault(problem)) {
            throw problem;
        }
        Set<String> failed = new TreeSet<>();
        // A null source selects every source name; otherwise only the one equal to it.
        sourceNames().stream()
                .filter(name -> source == null || name.equals(source))
                .forEach(failed::add);
        // When no name matches, nothing is tallied or logged, and the remembered fault is left
        // unchanged.
        if (failed.isEmpty()) {
            return;
        }
        tally.failed(failed);
        if (firstDeclarationsFault(problem)) {
            logger.warn("Knowledge {} on {} was not synced: its declarations {}; it keeps its content: {}",
                    failed, roleClass.getSimpleName(), declarationsFaultText(problem), problem.getMessage());
        } else {
            logger.debug("Knowledge {} on {} was not synced: its declarations still {}: {}",
                    failed, roleClass.getSimpleName(), declarationsStillFaultText(problem), problem.getMessage());
        }
    }

    /**
     * True while less than the interval has passed: checked at 100 s, now at 104 s, with a 5 s
     * interval, gives 4 < 5, so not due; at exactly 105 s it is due.
     */
    private static boolean notDue(Instant checked, Instant now, Duration interval) {
        return Duration.between(checked, now).compareTo(interval) < 0;
    }

    /**
     * Returns null when this binding is no longer the cached, unretired one; this binding when
     * nothing changed or the rebuild was refused; otherwise the published fresh binding.
     */
    private RoleRagBinding refresh(List<KnowledgeSourceConfig> due, boolean fullRead, SyncTally tally) {
        var role = roleClass;
        var lifecycle = roleLifecycleLock(role);
        Map<String, Long> sourceGenerations;
        long generation;
        lifecycle.lock();
        try {
            // Only the binding that is still cached and not retired refreshes.
            if (CACHE.get(cacheKey) != this || retired) {
                return null;
            }
            // Both generations are taken together under the lock, so publish can compare them with
            // what holds after the sources were read.
            sourceGenerations = sourceGenerationSnapshot(cacheKey);
            generation = INVALIDATION_GENERATIONS.get(role).get();
        } finally {
            lifecycle.unlock();
        }
        // Sources are re-read without holding the role lifecycle lock.
        var checks = refreshChecked;
        // The old check map is kept in checks so that the changed sources can be put back to their
        // earlier times if their new content is not kept.
        var snapshot = new HashMap<>(checks);
        var now = reloadClock.instant();
        var current = new LinkedHashMap<>(sourceSnapshots);
        var changed = new LinkedHashMap<String, ChunkingSourceLoader.LoadedSource>();
        var failures = new TreeMap<String, RetrievalException>();
        // Changed sources of which some files could not be read.
        var partial = new TreeMap<String, RetrievalException>();
        // Sources found current: the unchanged ones, later joined by the changed ones.
        var verified = new HashSet<String>();
        for (var source : due) {
            var sourceLoader = reloadLoaders.apply(source.type()).orElseThrow();
            var prior = current.get(source.name());
            RetrievalException incomplete = null;
            ChunkingSourceLoader.LoadedSource refreshed;
            ChunkingSourceLoader.LoadedSource kept;
            try {
                // A FILE source reconciles against its prior manifest, and kept takes the new
                // manifest even when no file changed, so the next reconciliation starts from it.
                if (sourceLoader instanceof LocalFileSourceLoader fileLoader) {
                    var reconciled = fileLoader.reconcileSource(source, prior.manifest());
                    refreshed = refreshedSnapshot(reconciled);
                    kept = prior.withManifest(reconciled.manifest());
                    incomplete = unreadFiles(reconciled);
                } else {
                    // Other loaders re-read rows; refreshed is non-null only when the read reports
                    // a change.
                    var read = refreshedRows(sourceLoader, source, prior, fullRead);
                    refreshed = read.changed() ? read.source() : null;
                    kept = read.source();
                }
            } catch (RuntimeException | Error failed) {
                // A failed source still gets the current time, so it is not read again until its
                // interval has passed.
                snapshot.put(source.name(), now);
                // An aborting failure ends the whole refresh. Unless it is a cancellation, the
                // progress so far is saved first: the changed sources get their earlier check
                // times back, since their new content is dropped. A cancellation is rethrown
                // without saving anything.
                if (abortsLoad(failed)) {
                    if (!cancelsLoad(failed)) {
                        refreshChecked = Map.copyOf(restored(snapshot, changed.keySet(), checks));
                        sourceSnapshots = Map.copyOf(current);
                        recordRefreshChecks(verified, failures);
                    }
                    throw failed;
                }
                // A failure that does not abort is booked for this source only, and the loop goes
                // on with the next one.
                failures.put(source.name(), sourceFailure((RuntimeException) failed));
                continue;
            }
            snapshot.put(source.name(), now);
            // No new content: the kept snapshot, with its updated FILE manifest, goes into
            // current. The source counts as verified only if every file was read.
            if (refreshed == null) {
                current.put(source.name(), kept);
                if (incomplete == null) {
                    verified.add(source.name());
                } else {
                    failures.put(source.name(), incomplete);
                }
                continue;
            }
            // Changed content is held apart from current until the loader output has been checked.
            changed.put(source.name(), refreshed);
            if (incomplete != null) {
                partial.put(source.name(), incomplete);
            }
        }
        // Check times are published for every due source, changed ones included.
        refreshChecked = Map.copyOf(snapshot);
        if (!changed.isEmpty()) {
            // Chunk ids of the sources that did not change, against which the
            // changed sources' output is checked.
            var knownToTheIndex = new HashSet<String>();
            current.forEach((name, loaded) -> {
                if (!changed.containsKey(name)) {
                    loaded.chunks().forEach(row -> knownToTheIndex.add(row.document().id()));
                }
            });
            // Each source named by the check is moved out of changed and partial and booked as an
            // invalid configuration, so its previous content stays.
            checkLoaderOutput(roleClass, changed, knownToTheIndex).forEach((name, problem) -> {
                changed.remove(name);
                partial.remove(name);
                failures.put(name, invalidSourceConfiguration(problem));
            });
        }
        // Only unchanged and kept snapshots are stored here; the changed ones are added to current
        // just below, for the rebuild.
        sourceSnapshots = Map.copyOf(current);
        recordRefreshChecks(verified, failures);
        tally.unchanged(verified);
        tally.failed(failures.keySet());
        if (changed.isEmpty()) {
            return this;
        }
        verified.addAll(changed.keySet());
        current.putAll(changed);
        var carryOver = new VectorCarryOver();
        // The vectors of this binding are gathered so that the rebuild can reuse them.
        carryOver.absorb(this);
        RoleRagBinding fresh;
        try {
            // complete means the rebuild loads no further sources; the failed sources are taken
            // over from this binding as they are.
            fresh = rebuild.apply(GraphMode.HANDOVER, PriorLoad.complete(Map.copyOf(current), failedSources, carryOver));
        } catch (RuntimeException | Error problem) {
            // A cancelled rebuild forgets the checks of the changed sources.
            if (cancelsLoad(problem)) {
                restoreChecks(changed.keySet(), checks);
                throw problem;
            }
            if (abortsLoad(problem)) {
                throw problem;
            }
            // Every changed source is booked with the same rebuild failure and keeps its old
            // content; its check time stays at now, so it is retried after its interval.
            var rejected = new TreeMap<String, RetrievalException>();
            var failure = sourceFailure((RuntimeException) problem);
            changed.keySet().forEach(name -> rejected.put(name, failure));
            recordRefreshChecks(Set.of(), rejected);
            tally.failed(rejected.keySet());
            return this;
        }
        // A continuation bound to other sources than this binding is discarded.
        if (!fresh.boundSources.equals(boundSources)) {
            // The changed sources get their earlier check times back, so their new content is read
            // again instead of waiting an interval.
            restoreChecks(changed.keySet(), checks);
            abandonOrRetire(role, fresh);
            return this;
        }
        // Changed sources read in full count as succeeded; partly read ones as failed.
        var read = new HashSet<>(changed.keySet());
        read.removeAll(partial.keySet());
        recordRefreshChecks(read, partial);
        failures.putAll(partial);
        tally.failed(partial.keySet());
        tally.changed(changed.keySet());
        // When publish refuses, the fresh binding is discarded and callers keep this one.
        if (!publish(fresh, generation, sourceGenerations, carryOver)) {
            abandonOrRetire(role, fresh);
            return this;
        }
        // If the takeover or the log throws, one lease is dropped from the fresh binding before
        // the exception leaves.
        boolean published = false;
        try {
            takeOverGraphCorpus(fresh);
            logger.info("Knowledge on {} was refreshed: {} changed, {} unchanged, {} kept after a failed check",
                    role.getSimpleName(), changed.keySet(),
                    new TreeSet<>(verified).stream().filter(name -> !changed.containsKey(name)).toList(),
                    failures.keySet());
            published = true;
            return fresh;
        } finally {
            if (!published) {
                fresh.release();
            }
        }
    }

    private void restoreChecks(Set<String> names, Map<String, Instant> checks) {
        refreshChecked = Map.copyOf(restored(refreshChecked, names, checks));
    }

    /**
     * For each name the earlier time is put back, or the entry is removed if there was none: with
     * names {a} and an earlier a at time T1, a is restored to T1; if a had no earlier time, it is
     * dropped.
     */
    private static Map<String, Instant> restored(Map<String, Instant> checks, Set<String> names,
            Map<String, Instant> priorChecks) {
        var restored = new HashMap<>(checks);
        names.forEach(name -> {
            var was = priorChecks.get(name);
            if (was == null) {
                restored.remove(name);
            } else {
                restored.put(name, was);
            }
        });
        return restored;
    }

    /**
     * Remembers why each source failed to reload, warning only when that reason
     * differs from the previous attempt.
     */
    private void recordRefreshChecks(Set<String> succeeded,
            Map<String, RetrievalException> failures) {
        // A source that fails again for the same reason, as judged by sameFailure, is logged at
        // debug level; a new or changed reason is warned about.
        failures.forEach((name, failure) -> {
            var previousFailure = refreshFailures.get(name);
            if (previousFailure != null && sameFailure(previousFailure, failure)) {
                logger.debug(
                        "Knowledge '{}' on {} still could not be refreshed; it keeps its previous content: {}",
                        name, roleClass.getSimpleName(), detail(failure));
            } else {
                logger.warn(
                        "Knowledge '{}' on {} could not be refreshed; it keeps its previous content and"
                                + " is checked again after its interval: {}",
                        name, roleClass.getSimpleName(), detail(failure));
            }
        });
        // Successes clear old failures before the new ones are added, so a source both succeeded
        // and failed ends up failed; the TreeMap keeps names sorted.
        var recorded = new TreeMap<String, RetrievalException>(refreshFailures);
        succeeded.forEach(recorded::remove);
        recorded.putAll(failures);
        refreshFailures = Collections.unmodifiableMap(recorded);
    }

    /**
     * The new snapshot of a reconciled FILE source, or null when no file changed
     * or was removed.
     */
    private static ChunkingSourceLoader.LoadedSource refreshedSnapshot(FileSourceReconciler.Reconciled reconciled) {
        // The interrupt is checked before the result is used, and turned into a cancellation
        // rather than a partial snapshot.
        if (Thread.currentThread().isInterrupted()) {
            throw new com.zalsavan.cancellation.CancellationException("FILE knowledge refresh was interrupted");
        }
        if (reconciled.aborted()) {
            throw new RetrievalException(RetrievalException.Reason.SOURCE_LOADING,
                    "FILE knowledge source could not be read");
        }
        return unchanged(reconciled) ? null : LocalFileSourceLoader.loaded(reconciled);
    }

    private static ChunkingSourceLoader.Reread refreshedRows(SourceLoader loader, KnowledgeSourceConfig source,
            ChunkingSourceLoader.LoadedSource previous, boolean fullRead) {
        ChunkingSourceLoader.Reread reread;
        try {
            // An IllegalArgumentException from the re-read becomes an invalid-configuration
            // failure, so the loop books it against this source.
            reread = ChunkingSourceLoader.reread(loader, source, previous, fullRead);
        } catch (IllegalArgumentException invalid) {
            throw invalidSourceConfiguration(invalid);
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new com.zalsavan.cancellation.CancellationException(String.valueOf(source.type())
                    + " knowledge refresh was interrupted");
        }
        return reread;
    }

    private static boolean unchanged(FileSourceReconciler.Reconciled reconciled) {
        return reconciled.changedFiles().isEmpty() && reconciled.removedFiles().isEmpty();
    }

    /**
     * The failure naming the files a reconciliation could not read, or null when
     * every file was read. At most ten paths are named in the message.
     */
    static RetrievalException unreadFiles(FileSourceReconciler.Reconciled reconciled) {
        List<String> paths = reconciled.failedPaths();
        if (paths.isEmpty()) {
            return null;
        }
        // With 13 unread paths, 10 are named and ", and 3 more" is appended, and the message
        // begins "13 file(s)".
        int named = Math.min(paths.size(), UNREAD_FILES_NAMED);
        String more = paths.size() > named ? ", and " + (paths.size() - named) + " more" : "";
        String message = paths.size()
                + " file(s) of the FILE knowledge source could not be read; one read before keeps its previous content: "
                + String.join(", ", paths.subList(0, named)) + more;
        return new RetrievalException(RetrievalException.Reason.SOURCE_LOADING, message,
                new UnreadFiles(message, paths));
    }

    /**
     * The first of the given names, in name order, that is a failed source, or
     * else the first failed source overall.
     */
    private String triggerSource(Collection<String> names) {
        for (String name : new TreeSet<>(names)) {
            if (failedSources.containsKey(name)) {
                return name;
            }
        }
        return failedSources.keySet().iterator().next();
    }

    private static Map<String, String> describeFailures(Map<String, RetrievalException> failures) {
        // A LinkedHashMap keeps the order in which the failures were given.
        var causes = new LinkedHashMap<String, String>();
        failures.forEach((name, failure) -> causes.put(name, detail(failure)));
        return causes;
    }

    boolean tryLease() {
        int current;
        // A compare-and-set loop: it retries under contention and refuses as soon as the count is
        // negative.
        do {
            current = leases.get();
            if (current < 0) {
                return false;
            }
        } while (!leases.compareAndSet(current, current + 1));
        return true;
    }

    void release() {
        int current;
        do {
            current = leases.get();
            // At zero or below nothing happens, so an extra release never drives the count
            // negative or undoes the released mark.
            if (current <= 0) {
                return;
            }
        } while (!leases.compareAndSet(current, current - 1));
        // Only the release that takes the count from 1 to 0 on a retired binding can win the swap
        // from 0 to MIN_VALUE, so cleanup runs once. A lease taken in between makes the swap fail
        // and leaves cleanup to that lease's release.
        if (current == 1 && retired && leases.compareAndSet(0, RELEASED)) {
            releaseRetired(this);
        }
    }

    /**
     * Leases the binding the supplier returns, retrying up to three times when
     * the binding turns out to be retired.
     *
     * @param binding the lookup of the current binding
     */
    static RoleRagBinding leaseCurrent(Supplier<RoleRagBinding> binding, Class<?> role) {
        // Each attempt asks the supplier again, so a binding replaced meanwhile is picked up. A
        // retired binding that was leased is given back before the next try.
        for (int attempt = 0; attempt < 3; attempt++) {
            var current = binding.get();
            if (current.tryLease()) {
                if (!current.retired || current.released()) {
                    return current;
                }
                current.release();
            }
        }
        throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED,
                "Knowledge on " + role.getName() + " was released each time it was bound");
    }

    /**
     * Leases a binding once no reload holds its reload lock, retrying up to three
     * times when the binding was retired meanwhile.
     */
    static RoleRagBinding leaseSettled(Supplier<RoleRagBinding> binding, Class<?> role) {
        for (int attempt = 0; attempt < 3; attempt++) {
            var current = leaseCurrent(binding, role);
            // Locking and unlocking at once waits until any reload holding the lock has finished;
            // the retired flag is checked only after that.
            current.reloadLock.lock();
            current.reloadLock.unlock();
            if (!current.retired) {
                return current;
            }
            current.release();
        }
        throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED,
                "Knowledge on " + role.getName() + " was released or replaced each time it was bound");
    }

    int leaseCount() {
        // Can be Integer.MIN_VALUE once the binding has been released.
        return leases.get();
    }

    boolean released() {
        return leases.get() == RELEASED;
    }

    private static void retireDeferred(RoleRagBinding binding) {
        // Cleanup runs at once only when no lease is held; otherwise the last release triggers it.
        binding.retired = true;
        if (binding.leases.compareAndSet(0, RELEASED)) {
            releaseRetired(binding);
        }
    }

    /**
     * Cleans up a drained binding under the role lifecycle lock. It stays in the
     * role's retired queue when its cleanup fails, so it is retried later.
     */
    private static void releaseRetired(RoleRagBinding binding) {
        var lifecycle = roleLifecycleLock(binding.roleClass);
        lifecycle.lock();
        try {
            var retired = RETIRED_BINDINGS.get(binding.roleClass);
            // The entry is queued before cleanup, so that a failing cleanup leaves it queued for a
            // later retry.
            var retirement = new RetiredBinding(binding, !binding.indexOwner.isEmpty());
            retired.add(retirement);
            try {
                retirement.cleanup();
                retired.remove(retirement);
            } catch (RuntimeException failure) {
                logger.warn("Cleanup of a replaced knowledge binding for {} failed; it is retried on the next build: {}",
                        binding.roleClass.getSimpleName(), failure.getMessage());
            }
        } finally {
            lifecycle.unlock();
        }
    }

    /**
     * Retires a binding, queueing it for cleanup only when no lease holds it; a
     * leased binding is released when its last lease is.
     */
    private static void retireUnlessLeased(RoleRagBinding binding,
            ConcurrentLinkedQueue<RetiredBinding> retired) {
        // Unlike retireDeferred, cleanup is not run here; the binding is only added to the given
        // queue.
        binding.retired = true;
        if (binding.leases.compareAndSet(0, RELEASED)) {
            retired.add(new RetiredBinding(binding, !binding.indexOwner.isEmpty()));
        }
    }

    /**
     * The indexed delegate, built once on first use under the exclusive side of
     * the generation gate; this binding itself when there is nothing to build.
     */
    RoleRagBinding indexed() {
        // Fast path: once built, the delegate is returned without taking the gate.
        var delegate = indexedDelegate;
        if (delegate != null) {
            return delegate;
        }
        var initializer = indexInitializer;
        if (initializer == null) {
            // The initializer may have run between the two reads.
            delegate = indexedDelegate;
            return delegate != null ? delegate : this;
        }
        var lock = graphLifecycleLock.writeLock();
        lock.lock();
        try {
            // The generation is checked under the write lock, so no delegate is built for a
            // retired generation.
            if (graphRetired.get()) {
                throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED,
                        "Knowledge source generation is retired");
            }
            // Checked again because another thread may have built the delegate while this one
            // waited for the lock.
            if (indexedDelegate == null) {
                indexedDelegate = initializer.get();
                // Clearing the initializer sends later callers to the fast path and lets it be
                // collected.
                indexInitializer = null;
            }
            return indexedDelegate;
        } finally {
            lock.unlock();
        }
    }

    void requireActiveGeneration() {
        if (graphRetired.get()) {
            throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED,
                    "Knowledge source generation is retired");
        }
    }

    /**
     * Direct retrieval, under the shared side of the generation gate.
     */
    Optional<List<RetrievedDocument>> directDocuments(List<String> requestedSources,
            Map<String,
            String> filters) {
        // Many direct retrievals may hold the read side together; they wait only while the
        // delegate is being built, and the generation is checked after the lock is taken.
        var lease = graphLifecycleLock.readLock();
        lease.lock();
        try {
            requireActiveGeneration();
            return directDocumentsUnderLease(requestedSources, filters);
        } finally {
            lease.unlock();
        }
    }

    /*
     * Binds a role class to the knowledge sources it declares and keeps built bindings keyed by a
     * BindingKey made from the role and its sources. Every factory overload checks its inputs, builds
     * a key, and either calls cachedOrBuild with the static CACHE and INITIALIZING maps or asks a
     * KnowledgeScope's ScopedState while holding a lease on that scope. Each factory passes a build
     * lambda that chooses the embedding function, the loader resolver and the vector backend resolver.
     * Public entry points call indexed() on the generation they get back, while the generation*
     * methods return it without that call. Path overlays map caller-supplied paths onto declarations
     * before any build.
     */

    /**
     * Deterministic hashing embedding: token-hash features L2-normalized.
     * Similar text → similar vectors; scores order by actual token overlap.
     */
    enum HashEmbeddingFunction implements EmbeddingFunction {
        INSTANCE;

        /**
         * Number of hash buckets; distinct tokens whose hashes fall in the same bucket add to the
         * same component.
         */
        private static final int DIM = 128;

        /**
         * Lowercases the text, splits it on runs of non-word characters, adds one to bucket
         * floorMod(hash, 128) for each token, then scales the vector to unit length. Example: "a b
         * a" with a and b in different buckets gives counts 2 and 1, norm sqrt(5) ≈ 2.236, so
         * components ≈ 0.894 and 0.447. Null or empty text returns the all-zero vector.
         */
        @Override
        public float[] embed(String text) {
            float[] vec = new float[DIM];
            if (text == null || text.isEmpty()) return vec;
            // Locale.ROOT keeps the lowercasing independent of the default locale. A leading
            // delimiter makes split return an empty first token, which the next line skips.
            for (String token : text.toLowerCase(Locale.ROOT).split("\\W+")) {
                if (token.isEmpty()) continue;
                // floorMod rather than % because hashCode may be negative; floorMod(-5, 128) is
                // 123, a valid index.
                int slot = Math.floorMod(token.hashCode(), DIM);
                vec[slot] += 1f;
            }
            double norm = 0;
            for (float v : vec) norm += v * v;
            norm = Math.sqrt(norm);
            // Text with no word characters, such as "!!!", leaves every bucket at zero, so this
            // guard skips a division by zero and the zero vector is returned.
            if (norm > 0) {
                for (int i = 0; i < DIM; i++) vec[i] /= (float) norm;
            }
            return vec;
        }
    }

    /**
     * Returns whole original documents in place of chunks, or an empty Optional when any selected
     * source cannot be served that way. The result is all or nothing: one unsuitable source or one
     * partly admitted original voids the whole answer.
     */
    private Optional<List<RetrievedDocument>> directDocumentsUnderLease(
            List<String> requestedSources, Map<String, String> filters) {
        List<String> selected = normalizeSources(requestedSources);
        // An empty request, after normalization, means every source this binding knows.
        Set<String> names = selected.isEmpty() ? sourceNames() : Set.copyOf(selected);
        Map<String, KnowledgeSourceConfig> declarations = new LinkedHashMap<>();
        // Declarations are rebuilt from the role and builder sources; when two share a name, the
        // later one replaces the earlier in the map.
        collectSources(roleClass, builderSources)
                .forEach(source -> declarations.put(source.name(), source));
        List<RetrievedDocument> originals = new ArrayList<>();
        // Names are visited in sorted order, so the returned list is the same for the same inputs.
        for (String name : names.stream().sorted().toList()) {
            KnowledgeSourceConfig source = declarations.get(name);
            ChunkingSourceLoader.LoadedSource snapshot = sourceSnapshots.get(name);
            // A source qualifies only if a snapshot exists and holds complete originals, it adds
            // no chunk context, its unit is AUTO or DOCUMENT, and its type is FILE or URL. While
            // sourceSnapshots is still the empty default, any named source fails here.
            if (snapshot == null
                    || !snapshot.completeOriginals()
                    || source.chunkContext() != ChunkContext.NONE
                    || (source.unit() != KnowledgeUnit.AUTO
                            && source.unit() != KnowledgeUnit.DOCUMENT)
                    || (source.type() != Knowledge.Type.FILE
                            && source.type() != Knowledge.Type.URL)) {
                return Optional.empty();
            }
            for (ChunkingSourceLoader.Original original : snapshot.originals()) {
                // Counts the original's chunks whose stored metadata matches every filter exactly.
                // A chunk with no metadata entry is never admitted. With no filters, allMatch over
                // an empty stream is true, so every chunk that has metadata counts.
                long admitted = original.chunkIds().stream().filter(id -> {
                    Map<String, String> idMetadata = documentMetadata.get(id);
                    return idMetadata != null && filters.entrySet().stream()
                            .allMatch(filter ->
                                    filter.getValue().equals(idMetadata.get(filter.getKey())));
                }).count();
                // Example with three chunks: none admitted skips this original, all three admitted
                // keeps it, two admitted makes the whole call return empty.
                if (admitted == 0) continue;
                if (admitted != original.chunkIds().size()) {
                    // Partial overlap cannot be represented as one original
                    // without forging full-document authority.
                    return Optional.empty();
                }
                SourceLoader.LoadedDocument document = original.document().document();
                // A copy, so the overlay below does not change the snapshot's metadata. The puts
                // that follow replace any original values under the same keys.
                Map<String, String> metadata =
                        new LinkedHashMap<>(original.document().metadata());
                metadata.put(SOURCE_METADATA_KEY, name);
                metadata.put(HierarchyMetadata.SOURCE, name);
                metadata.put(TemporalMetadata.SOURCE, name);
                metadata.put("entryId", document.id());
                metadata.put("selection", "DIRECT");
                // Filters are checked again against the document-level metadata after the overlay.
                // For example, a filter selection=RANKED now fails against DIRECT, and that voids
                // the whole result.
                boolean authorized = filters.entrySet().stream().allMatch(filter ->
                        filter.getValue().equals(metadata.get(filter.getKey())));
                if (!authorized) return Optional.empty();
                // Score is 0 because these documents are selected directly, not ranked.
                originals.add(new RetrievedDocument(document.content(), document.origin(),
                        0d, metadata));
            }
        }
        // When no original passes the filters, this is an empty list inside a present Optional,
        // which differs from the empty Optional returned for an unsuitable source.
        return Optional.of(List.copyOf(originals));
    }

    // ── indices ───────────────────────────────────────────────────────────

    private RoleRagBinding(Class<?> roleClass,
                           List<KnowledgeSourceConfig> builderSources,
                           String indexOwner,
                           String embeddingCompatibility,
                           Function<String, Optional<VectorIndex>> vectorBackendResolver,
                           IndexBundle allSources,
                           Map<String, float[]> vectorsById,
                           Map<String, List<MemoryEntry>> entriesBySource,
                           Map<String, List<RetrievedDocument>> orderedDocumentsBySource,
                           Map<String, String> documentOrigins,
                           Map<String, Map<String, String>> documentMetadata,
                           HierarchyIndex hierarchyIndex,
                           TemporalIndex temporalIndex,
                           EmbeddingFunction embeddingFunction,
                           RetrievalResultCache resultCache,
                           int documentCount) {
        // builderSources is copied before graphHandles and graphCorpusKey are computed from it, so
        // a later change to the caller's list cannot alter them.
        this.roleClass = roleClass;
        this.builderSources = List.copyOf(builderSources);
        this.graphHandles = graphHandles(roleClass, this.builderSources);
        // The null checks here fail fast with the parameter's name in the NullPointerException.
        this.vectorsById = Map.copyOf(Objects.requireNonNull(vectorsById, "vectorsById"));
        this.indexOwner = Objects.requireNonNull(indexOwner, "indexOwner");
        this.graphCorpusKey = graphCorpusKey(roleClass,
                collectSources(roleClass, this.builderSources),
                this.indexOwner.isEmpty() ? "" : this.indexOwner);
        this.embeddingCompatibility = Objects.requireNonNull(
                embeddingCompatibility, "embeddingCompatibility");
        this.vectorBackendResolver = Objects.requireNonNull(
                vectorBackendResolver, "vectorBackendResolver");
        this.allSources = allSources;
        // These maps and indexes are stored as passed, unlike the copied builderSources,
        // vectorsById, documentOrigins and documentMetadata.
        this.entriesBySource = entriesBySource;
        this.orderedDocumentsBySource = orderedDocumentsBySource;
        this.documentOrigins = Map.copyOf(documentOrigins);
        this.documentMetadata = immutableMetadata(documentMetadata);
        this.hierarchyIndex = hierarchyIndex;
        this.temporalIndex = temporalIndex;
        this.embeddingFunction = embeddingFunction;
        this.resultCache = resultCache;
        this.documentCount = documentCount;
    }

    // ── core ──────────────────────────────────────────────────────────────

    /** Binds a role to its declared knowledge with no builder-supplied sources. */
    public static RoleRagBinding forRole(Class<?> roleClass) {
        // Delegates to the list overload, so it shares CACHE and the indexed() step.
        return forRole(roleClass, List.of());
    }

    /**
     * Binds a role to the knowledge its {@code @Knowledge} declarations name, with each
     * named source located at the path the caller resolved for it.
     *
     * @param roleClass      the class whose {@code @Knowledge} becomes the index
     * @param resolvedPaths  source name to path
     * @throws IllegalArgumentException for an entry naming no declared source
     */
    public static RoleRagBinding forRole(Class<?> roleClass, Map<String, Path> resolvedPaths) {
        // Sources are located first, so an entry that names no declaration throws before any
        // binding is built. The located list then goes through DefaultRetrievalSpi.beyondHost
        // before the list overload.
        return forRole(roleClass,
                DefaultRetrievalSpi.beyondHost(
                        roleClass, locateDeclaredSources(roleClass, resolvedPaths)));
    }

    /**
     * Locates a role's declared sources at the paths the caller supplies.
     *
     * <p>An entry naming no declared source is an authoring fault, not a skip.
     */
    public static List<KnowledgeSourceConfig> locateDeclaredSources(Class<?> roleClass,
                                                                    Map<String, Path> resolvedPaths) {
        Objects.requireNonNull(roleClass, "roleClass");
        Objects.requireNonNull(resolvedPaths, "resolvedPaths");
        // Declarations are keyed by name; when a name repeats, the last declaration wins.
        Map<String, KnowledgeSourceConfig> declared = new LinkedHashMap<>();
        KnowledgeDeclarations.declared(roleClass)
                .forEach(decl -> declared.put(decl.name(), decl.source()));
        // Output follows the iteration order of resolvedPaths and is immutable. An empty map
        // yields an empty list.
        List<KnowledgeSourceConfig> located = new ArrayList<>(resolvedPaths.size());
        for (Map.Entry<String, Path> entry : resolvedPaths.entrySet()) {
            KnowledgeSourceConfig source = declared.get(entry.getKey());
            if (source == null) {
                // The message lists every declared name so the author can correct the misspelled
                // key.
                throw new IllegalArgumentException("No @Knowledge named '"
                        + entry.getKey() + "' is declared on " + roleClass.getName()
                        + "; declared sources: " + declared.keySet());
            }
            located.add(located(source, entry.getValue()));
        }
        return List.copyOf(located);
    }

    /**
     * Overlays a configured path onto a declaration. A non-blank FILE path is resolved
     * against the base directory and kept only when it differs from the declared path.
     */
    static KnowledgeSourceConfig located(KnowledgeSourceConfig decl, Path resolved) {
        // A null path fails here with a message naming the source.
        String requested = Objects.requireNonNull(resolved,
                "path for source '" + decl.name() + "'").toString();
        // Only non-blank FILE paths are resolved. A blank FILE path, and any path of another type,
        // is stored verbatim through withPath.
        if (decl.type() == Knowledge.Type.FILE && !requested.isBlank()) {
            // With no base directory configured, resolution proceeds with a null base.
            Path base = ClassConfig.baseDirectory().orElse(null);
            Path candidate = KnowledgePaths.resolve(requested.strip(), base);
            // A caller may supply the same path the declaration already names.
            // Compare resolved paths, not spelling; only a different path overrides.
            return candidate.equals(declaredPath(decl, base))
                    ? decl : decl.withPath(candidate.toString());
        }
        return decl.withPath(requested);
    }

    /**
     * Returns null for a blank or unparsable declared path. candidate.equals(null) is then false,
     * so the caller's path always overrides in that case.
     */
    private static Path declaredPath(KnowledgeSourceConfig source, Path basePath) {
        String declared = source.path().strip();
        if (declared.isEmpty()) return null;
        try {
            return KnowledgePaths.resolve(declared, basePath);
        } catch (InvalidPathException unparsable) {
            return null;
        }
    }

    private static void warnRestatedPath(Class<?> roleClass, KnowledgeSourceConfig decl) {
        logger.warn(
                "Knowledge '{}' on {} is WHEN_CONFIGURED and its configured path "
                        + "resolves to {}, the path its @Knowledge names, so it is not "
                        + "configured and holds no unit",
                decl.name(), roleClass.getSimpleName(),
                KnowledgePaths.resolve(decl.path()));
    }

    public static RoleRagBinding forRole(Class<?> roleClass, List<KnowledgeSourceConfig> builderSources) {
        // The key holds a copy of the caller's list, so later changes to that list cannot change
        // the key. This overload uses the system UTC clock.
        BindingKey key = new BindingKey(Objects.requireNonNull(roleClass, "roleClass"),
                List.copyOf(Objects.requireNonNull(builderSources, "builderSources")));
        return generationForRole(key, Clock.systemUTC()).indexed();
    }

    /**
     * Package-private variant that returns the generation without calling indexed(), for callers
     * that supply their own clock.
     */
    static RoleRagBinding generationForRole(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            Clock clock) {
        return generationForRole(new BindingKey(Objects.requireNonNull(roleClass, "roleClass"),
                List.copyOf(Objects.requireNonNull(builderSources, "builderSources"))),
                Objects.requireNonNull(clock, "clock"));
    }

    private static RoleRagBinding generationForRole(BindingKey key, Clock clock) {
        // The build uses the embedding function found by EmbeddingFunctionRegistry.discover, given
        // HashEmbeddingFunction.INSTANCE, plus registry loaders, defaultVectorBackends(key), a
        // false context flag, and the prior generation and mode that cachedOrBuild hands over.
        return cachedOrBuild(key, CACHE, INITIALIZING, clock, SourceLoaderRegistry::find,
                (mode, prior) -> build(key, clock,
                        EmbeddingFunctionRegistry.discover(HashEmbeddingFunction.INSTANCE),
                        SourceLoaderRegistry::find, defaultVectorBackends(key), false, prior, mode));
    }

    /**
     * Scoped form of {@link #forRole(Class, List)}: the binding is resolved through the
     * scope's state while a lease on the scope is held. The caller's scope is not closed.
     */
    static RoleRagBinding forRole(
            Class<?> roleClass, List<KnowledgeSourceConfig> builderSources, KnowledgeScope scope) {
        // A null scope fails before any lease is taken.
        Objects.requireNonNull(scope, "scope");
        // The lease covers both ranked and indexed(), and try-with-resources releases it even when
        // either throws. Bindings made here live in the scope's ScopedState, not in CACHE, and use
        // VectorBackends::configuredManaged for vector backends.
        try (KnowledgeScope.Lease ignored = scope.acquire()) {
            return scope.state(ScopedState.class, ScopedState::new).ranked(
                    roleClass, builderSources, SourceLoaderRegistry::find,
                    (key, prior) -> build(key, Clock.systemUTC(),
                            EmbeddingFunctionRegistry.discover(HashEmbeddingFunction.INSTANCE),
                            SourceLoaderRegistry::find, VectorBackends::configuredManaged, false,
                            prior)).indexed();
        }
    }

    /**
     * Context-relative binding: sources resolve through the loaders and vector backends
     * the caller supplies rather than the process-wide registries.
     */
    static RoleRagBinding forRoleForContext(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            Function<String, Optional<VectorIndex>> vectorBackendResolver) {
        // Same as the reach overload with no reach entries.
        return forRoleForContext(roleClass, builderSources, List.of(), clock, loaderResolver,
                vectorBackendResolver);
    }

    /** Binds one role against one runtime reach snapshot. */
    static RoleRagBinding forRoleForContext(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            List<KnowledgeEntry> reachEntries,
            Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            Function<String, Optional<VectorIndex>> vectorBackendResolver) {
        // Same as the full overload with no action-owned knowledge.
        return forRoleForContext(roleClass, builderSources, reachEntries, Map.of(), clock,
                loaderResolver, vectorBackendResolver);
    }

    /** Binds role plus the selected action-owned knowledge under one key. */
    static RoleRagBinding forRoleForContext(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            List<KnowledgeEntry> reachEntries,
            Map<String, List<String>> actionKnowledge,
            Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            Function<String, Optional<VectorIndex>> vectorBackendResolver) {
        // ofView puts the reach entries and action knowledge into the key, so views of one role
        // with different reach or actions do not share a cache entry. The true flag marks a
        // context-relative build, and the caller's clock is used both for cachedOrBuild and for
        // build.
        BindingKey key = BindingKey.ofView(roleClass, builderSources, reachEntries,
                actionKnowledge);
        return cachedOrBuild(key, CACHE, INITIALIZING, clock, loaderResolver,
                (mode, prior) -> build(key, clock,
                        EmbeddingFunctionRegistry.discover(HashEmbeddingFunction.INSTANCE),
                        loaderResolver, vectorBackendResolver, true, prior, mode));
    }

    /** Scoped, context-relative binding using the caller's loader and vector backend resolvers. */
    static RoleRagBinding forRoleForContext(
            Class<?> roleClass, List<KnowledgeSourceConfig> builderSources, Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            Function<String, Optional<VectorIndex>> vectorBackendResolver,
            KnowledgeScope scope) {
        Objects.requireNonNull(scope, "scope");
        // generationForContext takes its own lease and releases it on return. This outer lease
        // keeps the scope held through the indexed() call that follows.
        try (KnowledgeScope.Lease ignored = scope.acquire()) {
            return generationForContext(roleClass, builderSources, clock, loaderResolver,
                    vectorBackendResolver, scope).indexed();
        }
    }

    static RoleRagBinding generationForContext(
            Class<?> roleClass, List<KnowledgeSourceConfig> builderSources, Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            Function<String, Optional<VectorIndex>> vectorBackendResolver,
            KnowledgeScope scope) {
        Objects.requireNonNull(scope, "scope");
        try (KnowledgeScope.Lease ignored = scope.acquire()) {
            // Returns the ranked generation without indexed(). The build receives the caller's
            // loader and vector backend resolvers and the context flag true.
            return scope.state(ScopedState.class, ScopedState::new).ranked(
                    roleClass, builderSources, loaderResolver,
                    (key, prior) -> build(key, clock,
                            EmbeddingFunctionRegistry.discover(HashEmbeddingFunction.INSTANCE),
                            loaderResolver, vectorBackendResolver, true, prior));
        }
    }

    static RoleRagBinding forRole(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            Clock clock,
            EmbeddingFunction embeddingFunction) {
        // The key is built before clock and embeddingFunction are checked, so a null role or
        // source list is reported first. The key holds only the role and sources, not the
        // embedding function.
        BindingKey key = new BindingKey(Objects.requireNonNull(roleClass, "roleClass"),
                List.copyOf(Objects.requireNonNull(builderSources, "builderSources")));
        Objects.requireNonNull(clock, "clock");
        Objects.requireNonNull(embeddingFunction, "embeddingFunction");
        return cachedOrBuild(key, CACHE, INITIALIZING, clock, SourceLoaderRegistry::find,
                (mode, prior) -> build(key, clock, embeddingFunction,
                        SourceLoaderRegistry::find, defaultVectorBackends(key), false, prior, mode))
                .indexed();
    }

    static RoleRagBinding forRole(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            Clock clock,
            EmbeddingFunction embeddingFunction,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver) {
        // Like the overload above, but the caller's loader resolver is used both by cachedOrBuild
        // and by the build, while vector backends still come from defaultVectorBackends(key).
        BindingKey key = new BindingKey(Objects.requireNonNull(roleClass, "roleClass"),
                List.copyOf(Objects.requireNonNull(builderSources, "builderSources")));
        Objects.requireNonNull(clock, "clock");
        Objects.requireNonNull(embeddingFunction, "embeddingFunction");
        Objects.requireNonNull(loaderResolver, "loaderResolver");
        return cachedOrBuild(key, CACHE, INITIALIZING, clock, loaderResolver,
                (mode, prior) -> build(key, clock, embeddingFunction, loaderResolver,
                        defaultVectorBackends(key), false, prior, mode)).indexed();
    }

    static RoleRagBinding forRole(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            Clock clock,
            EmbeddingFunction embeddingFunction,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            Function<String, Optional<VectorIndex>> vectorBackendResolver) {
        // Every resolver is supplied by the caller and checked for null. The build still passes
        // false for the context flag, as the role-only factories do.
        BindingKey key = new BindingKey(Objects.requireNonNull(roleClass, "roleClass"),
                List.copyOf(Objects.requireNonNull(builderSources, "builderSources")));
        Objects.requireNonNull(clock, "clock");
        Objects.requireNonNull(embeddingFunction, "embeddingFunction");
        Objects.requireNonNull(loaderResolver, "loaderResolver");
        Objects.requireNonNull(vectorBackendResolver, "vectorBackendResolver");
        return cachedOrBuild(key, CACHE, INITIALIZING, clock, loaderResolver,
                (mode, prior) -> build(key, clock, embeddingFunction, loaderResolver,
                        vectorBackendResolver, false, prior, mode)).indexed();
    }

    /*
     * Keeps per-role knowledge bindings in two forms: one cached binding per key, and sequential
     * bindings per role, builder sources and source name that back sequential unit readers. The cached
     * binding is built once per key, with a per-key marker that turns away concurrent builds and a
     * rebuild whenever an invalidation or source change races the build. Sequential bindings live in a
     * per-role map guarded by the role's lifecycle lock. Opening a reader builds a missing binding; a
     * held one is first synced with its declaration and local files under the binding's own reload
     * lock. A changed result is published by compare-and-replace, which invalidates cursors so readers
     * restart, and every outcome is counted on a SyncTally.
     */

    private static RoleRagBinding cachedOrBuild(
            BindingKey key,
            Map<BindingKey, RoleRagBinding> cache,
            Map<BindingKey, Boolean> initializing,
            Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            BiFunction<GraphMode, PriorLoad, RoleRagBinding> builder
    ) {
        var cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        // Taken before the build, so a source change made during the build shows up as stale at
        // the check below.
        var sourceGenerations = sourceGenerationSnapshot(key);
        var retiring = roleLifecycleLock(key.roleClass());
        // Retired bindings left queued by earlier failures are retried under the lifecycle lock; a
        // repeat failure is only logged and does not block the build.
        retiring.lock();
        try {
            retryRetiredBindings(key.roleClass());
        } catch (RuntimeException failure) {
            logger.warn("Cleanup of a retired knowledge binding for {} failed again; it stays queued: {}",
                    key.roleClass().getSimpleName(), failure.getMessage());
        } finally {
            retiring.unlock();
        }
        // A second caller for the same key is rejected with PROVIDER_UNAVAILABLE rather than made
        // to wait, which also stops a build from re-entering itself.
        if (initializing.putIfAbsent(key, Boolean.TRUE) != null) {
            throw new RetrievalException(
                    RetrievalException.Reason.PROVIDER_UNAVAILABLE,
                    "RoleRagBinding initialization is already in progress for " + key.roleClass().getName());
        }
        try {
            // Checked again after claiming the marker, since another thread may have published
            // between the first lookup and the claim.
            cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
            var invalidations = INVALIDATION_GENERATIONS.get(key.roleClass());
            var generation = invalidations.get();
            RoleRagBinding created;
            RoleRagBinding raced;
            // Build again until no invalidation raced the build.
            while (true) {
                // Each pass wires the new binding with this call's builder, loaders and clock, so
                // later reloads reuse them.
                created = builder.apply(GraphMode.SUPERSEDING, PriorLoad.NONE);
                created.cacheKey = key;
                created.rebuild = builder;
                created.reloadLoaders = loaderResolver;
                created.reloadClock = clock;
                created.markLoaded();
                // Every loaded source is stamped with the binding's last load attempt, so the
                // first refresh interval counts from the load.
                created.refreshChecked = checkedAt(created.sourceSnapshots.keySet(), created.lastLoadAttempt);
                var lifecycle = roleLifecycleLock(key.roleClass());
                lifecycle.lock();
                try {
                    // Checked under the lifecycle lock so no invalidation can slip in between the
                    // check and the cache insert.
                    var stale = invalidations.get() != generation
                            || !sourceGenerationsCurrent(key.roleClass(), sourceGenerations);
                    // putIfAbsent keeps a binding another thread cached first; that winner comes
                    // back as raced.
                    raced = stale ? null : cache.putIfAbsent(key, created);
                    if (!stale) {
                        break;
                    }
                } finally {
                    lifecycle.unlock();
                }
                // A stale build is abandoned or retired, and the counters are read again. For
                // example, generation 3 is read, an invalidation moves it to 4 mid-build, the
                // build is dropped and the next pass builds against 4.
                abandonOrRetire(key.roleClass(), created);
                generation = invalidations.get();
                sourceGenerations = sourceGenerationSnapshot(key);
            }
            // Having lost the race, this build is discarded and the winner returned, so every
            // caller shares one binding per key.
            if (raced != null) {
                abandonOrRetire(key.roleClass(), created);
                return raced;
            }
            return created;
        } finally {
            // The marker is removed even when the builder throws, so a later call can try again.
            initializing.remove(key);
        }
    }

    static SequentialUnitReader openSequential(
            Object target,
            SequentialConfig config,
            List<KnowledgeSourceConfig> builderSources
    ) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(config, "config");
        return openSequential(target, config, builderSources,
                CancellationToken.none());
    }

    static SequentialUnitReader openSequential(
            Object target,
            SequentialConfig config,
            List<KnowledgeSourceConfig> builderSources,
            CancellationToken cancellation
    ) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(cancellation, "cancellation");
        // Uses the registry's loaders and the system UTC clock for both building and later syncs.
        return openSequential(target, config, sequentialKey(target.getClass(),
                        builderSources, config.source()),
                RoleRagBinding::builtWithRegistry, SourceLoaderRegistry::find, cancellation);
    }

    static RoleRagBinding sequentialGeneration(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            String source,
            KnowledgeScope scope
    ) {
        Objects.requireNonNull(roleClass, "roleClass");
        if (scope != null) {
            // The scope lease is held while the shared state is fetched and used. No sync happens
            // on this path.
            try (var ignored = scope.acquire()) {
                return scope.state(
                        ScopedState.class, ScopedState::new)
                        .sequentialGeneration(roleClass, builderSources, source);
            }
        }
        var lock = roleLifecycleLock(roleClass);
        // Returns the held binding or builds one, without syncing it against its declaration or
        // files.
        acquireSequentialLock(lock, CancellationToken.none());
        try {
            return sequentialBinding(roleClass, builderSources, source);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the sequential binding for the source, first syncing a binding
     * that was already held with its declaration and files, waiting for its
     * reload lock.
     */
    static RoleRagBinding preflightSequentialGeneration(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            String source,
            KnowledgeScope scope
    ) {
        Objects.requireNonNull(roleClass, "roleClass");
        if (scope != null) {
            return sequentialGeneration(roleClass, builderSources,
                    source, scope);
        }
        var key = sequentialKey(roleClass, builderSources, source);
        var lock = roleLifecycleLock(roleClass);
        acquireSequentialLock(lock, CancellationToken.none());
        try {
            // Checked before computeIfAbsent, so a binding built here is returned as is; only one
            // that was already held is synced.
            var held = SEQUENTIAL_BINDINGS.get(roleClass).containsKey(key);
            var binding = SEQUENTIAL_BINDINGS.get(roleClass)
                    .computeIfAbsent(key, RoleRagBinding::builtWithRegistry);
            if (!held) {
                return binding;
            }
        } finally {
            lock.unlock();
        }
        // Syncs outside the lifecycle lock, waiting for the binding's reload lock and reconciling
        // only when the refresh interval is due; the tally is thrown away.
        refreshedSequential(key, null, false, true, new SyncTally(), CancellationToken.none());
        // Looked up again because the sync may have replaced or dropped the binding;
        // computeIfAbsent rebuilds a dropped one.
        acquireSequentialLock(lock, CancellationToken.none());
        try {
            return SEQUENTIAL_BINDINGS.get(roleClass)
                    .computeIfAbsent(key, RoleRagBinding::builtWithRegistry);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The caller holds the role's lifecycle lock.
     */
    private static RoleRagBinding sequentialBinding(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            String source
    ) {
        return SEQUENTIAL_BINDINGS.get(roleClass).computeIfAbsent(
                sequentialKey(roleClass, builderSources, source),
                RoleRagBinding::builtWithRegistry);
    }

    private static RoleRagBinding builtWithRegistry(
            SequentialBindingKey key
    ) {
        // Every source is stamped as checked at build time, so the first refresh interval counts
        // from now.
        return checkedNow(buildSequential(key,
                        SourceLoaderRegistry::find), Clock.systemUTC(),
                SourceLoaderRegistry::find);
    }

    /**
     * Opens a sequential reader through the scope's shared state, holding a
     * lease on the scope while it opens.
     */
    static SequentialUnitReader openSequential(
            Object target,
            SequentialConfig config,
            List<KnowledgeSourceConfig> builderSources,
            CancellationToken cancellation,
            KnowledgeScope scope
    ) {
        Objects.requireNonNull(scope, "scope");
        try (var ignored = scope.acquire()) {
            // Cancellation is checked only once the lease is held.
            cancellation.throwIfCancelled();
            return scope.state(ScopedState.class, ScopedState::new)
                    .sequential(target, config, builderSources, cancellation);
        }
    }

    static SequentialUnitReader openSequential(
            Object target,
            SequentialConfig config,
            List<KnowledgeSourceConfig> builderSources,
            Clock clock,
            EmbeddingFunction embeddingFunction,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver
    ) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(clock, "clock");
        Objects.requireNonNull(embeddingFunction, "embeddingFunction");
        Objects.requireNonNull(loaderResolver, "loaderResolver");
        var key = sequentialKey(target.getClass(), builderSources,
                config.source());
        // The builder uses the given clock and resolver, both for the build and for later syncs of
        // this binding.
        return openSequential(target, config, key,
                ignored -> checkedNow(buildSequential(key, loaderResolver),
                        clock, loaderResolver), loaderResolver, CancellationToken.none());
    }

    private static SequentialUnitReader openSequential(
            Object target,
            SequentialConfig config,
            SequentialBindingKey key,
            Function<SequentialBindingKey, RoleRagBinding> built,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            CancellationToken cancellation
    ) {
        var roleClass = key.binding().roleClass();
        var lock = roleLifecycleLock(roleClass);
        acquireSequentialLock(lock, cancellation);
        try {
            cancellation.throwIfCancelled();
            // A binding built on this call goes straight to a reader; only one already held is
            // synced first.
            var held = SEQUENTIAL_BINDINGS.get(roleClass).containsKey(key);
            var binding = SEQUENTIAL_BINDINGS.get(roleClass).computeIfAbsent(key, built);
            if (!held) {
                return SequentialCursorRegistry.INSTANCE.reader(target, binding, config);
            }
        } finally {
            lock.unlock();
        }
        // Synced with tryLock on the reload lock, so a sync already running elsewhere is not
        // waited for. The refresh runs only when its interval is due.
        refreshedSequential(key, loaderResolver, false, false, new SyncTally(), cancellation);
        acquireSequentialLock(lock, cancellation);
        try {
            cancellation.throwIfCancelled();
            // The lock is taken again and the binding re-read, since the sync may have replaced or
            // dropped it.
            var binding = SEQUENTIAL_BINDINGS.get(roleClass).computeIfAbsent(key, built);
            return SequentialCursorRegistry.INSTANCE.reader(target, binding, config);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the same instance after setting its clock and loaders and stamping every document
     * source as checked at the clock's current instant.
     */
    private static RoleRagBinding checkedNow(
            RoleRagBinding holding,
            Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver
    ) {
        holding.reloadClock = clock;
        holding.reloadLoaders = loaderResolver;
        holding.refreshChecked = checkedAt(holding.orderedDocumentsBySource.keySet(), clock.instant());
        return holding;
    }

    private static void refreshedSequential(
            SequentialBindingKey key,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            boolean anyInterval,
            boolean waits,
            SyncTally tally,
            CancellationToken cancellation
    ) {
        // Only the waiting path loops; it repeats when the held binding was replaced between the
        // lookup and taking its reload lock.
        var entries = SEQUENTIAL_BINDINGS.get(key.binding().roleClass());
        // Retries while the held binding is replaced under us, giving up after eight passes.
        for (var pass = 1; ; pass++) {
            cancellation.throwIfCancelled();
            var holding = entries.get(key);
            if (holding == null) {
                return;
            }
            // Uses the resolver given, else the one the binding was built with, else the registry.
            Function<Knowledge.Type, Optional<SourceLoader>> loaders = loaderResolver == null
                    ? holding.reloadLoaders == null ? SourceLoaderRegistry::find
                                                    : holding.reloadLoaders
                    : loaderResolver;
            // After SYNC_PASSES replaced passes the sync gives up. It counts the source as failed only
            // for any-interval syncs that would have had work to do.
            if (pass > SYNC_PASSES) {
                if (anyInterval && listedBySync(key, holding, loaders)) {
                    tally.failed(Set.of(key.source()));
                    logger.warn("Sequential knowledge '{}' on {} was not synced: its held binding was replaced on each of {} passes; it may not hold what its files and declaration make",
                            key.source(), key.binding().roleClass().getSimpleName(), SYNC_PASSES);
                }
                return;
            }
            // Without waits, a binding whose reload lock is busy is left to the thread already
            // syncing it.
            if (waits) {
                holding.reloadLock.lock();
            } else if (!holding.reloadLock.tryLock()) {
                return;
            }
            try {
                // Identity check under the reload lock, since the binding may have been replaced
                // after the map lookup.
                if (entries.get(key) != holding) {
                    if (waits) {
                        continue;
                    }
                    return;
                }
                refreshedSequential(key, holding, loaders, anyInterval, tally, cancellation);
                return;
            } finally {
                holding.reloadLock.unlock();
            }
        }
    }

    /**
     * Tells whether a sync of the held binding would have had work: true when declarations cannot
     * be read, false when the source is no longer declared and enabled, otherwise true if its
     * declaration changed or it holds a manifest reconciled by a local file loader.
     */
    private static boolean listedBySync(
            SequentialBindingKey key, RoleRagBinding holding,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver) {
        KnowledgeSourceConfig source;
        try {
            source = collectSources(key.binding().roleClass(), key.binding().builderSources()).stream()
                    .filter(candidate -> candidate.enabled() && candidate.name().equals(key.source()))
                    .findFirst().orElse(null);
        } catch (RuntimeException problem) {
            // Only failures that declarationsFault recognises count as work; any other failure
            // propagates.
            if (!declarationsFault(problem)) {
                throw problem;
            }
            return true;
        }
        if (source == null) {
            return false;
        }
        // The && binds before ||: a changed declaration alone is enough, otherwise both a manifest
        // and a local file loader are needed.
        return !holding.boundSources.equals(List.of(source)) || holding.sequentialManifest != null
                && loaderResolver.apply(source.type()).orElse(null) instanceof LocalFileSourceLoader;
    }

    private static void refreshedSequential(
            SequentialBindingKey key,
            RoleRagBinding holding,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            boolean anyInterval,
            SyncTally tally,
            CancellationToken cancellation
    ) {
        var roleClass = key.binding().roleClass();
        KnowledgeSourceConfig source;
        try {
            source = collectSources(roleClass, key.binding().builderSources()).stream()
                    .filter(candidate -> candidate.enabled()
                            && candidate.name().equals(key.source()))
                    .findFirst().orElse(null);
        } catch (RuntimeException problem) {
            // Only any-interval syncs absorb a declaration failure, recording it on the binding
            // and tally; others rethrow.
            if (!anyInterval) {
                throw problem;
            }
            holding.declarationsFailedSync(key.source(), problem, tally);
            return;
        }
        if (source == null) {
            // The source was removed or disabled, so the binding is dropped instead of rebuilt.
            droppedSequential(key, holding, anyInterval, cancellation);
            return;
        }
        // A changed declaration rebuilds the whole binding, keeping the old clock and loaders. A
        // build failure that does not abort the load is counted as failed, and the previous units
        // stay.
        if (!holding.boundSources.equals(List.of(source))) {
            RoleRagBinding fresh;
            try {
                fresh = checkedNow(buildSequential(key, loaderResolver),
                        holding.reloadClock, holding.reloadLoaders);
            } catch (RuntimeException problem) {
                if (!anyInterval || abortsLoad(problem)) {
                    throw problem;
                }
                logger.warn("Sequential knowledge '{}' on {} could not be built for its changed declaration; it keeps its previous units: {}",
                        source.name(), roleClass.getSimpleName(), detail(sourceFailure(problem)));
                tally.failed(Set.of(source.name()));
                return;
            }
            cancellation.throwIfCancelled();
            if (publishSequential(key, holding, fresh, anyInterval, cancellation)) {
                tally.changed(Set.of(source.name()));
                logger.info("Sequential knowledge '{}' on {} was built again for its changed declaration; its readers start again at the first unit",
                        source.name(), roleClass.getSimpleName());
            }
            return;
        }
        var manifest = holding.sequentialManifest;
        if (manifest == null) {
            return;
        }
        var checked = holding.refreshChecked.get(key.source());
        var now = holding.reloadClock.instant();
        // Unless every interval is forced, reconcile only when the source has a refresh interval,
        // a known last check, and notDue does not hold for that interval.
        if (!anyInterval && (source.refresh().isEmpty()
                || checked == null
                || notDue(checked, now, source.refresh().orElseThrow()))) {
            return;
        }
        // Only a local file loader can reconcile against the manifest; any other loader leaves the
        // binding unchanged.
        if (!(loaderResolver.apply(source.type()).orElse(null)
                instanceof LocalFileSourceLoader loader)) {
            return;
        }
        // A one-entry map that replaces refreshChecked as a whole on every path that stamps.
        var stamped = Map.of(source.name(), now);
        FileSourceReconciler.Reconciled reconciled;
        ChunkingSourceLoader.LoadedSource next;
        try {
            reconciled = loader.reconcileSource(source, manifest);
            next = refreshedSnapshot(reconciled);
        } catch (RuntimeException | Error problem) {
            // Aborting problems are rethrown. The check is still stamped unless the problem is a
            // cancellation, so a cancelled check is tried again at once.
            if (abortsLoad(problem)) {
                if (!cancelsLoad(problem)) {
                    holding.refreshChecked = stamped;
                }
                throw problem;
            }
            var failure = sourceFailure((RuntimeException) problem);
            // An ordinary failure is stamped too, so it is retried only when the next interval
            // comes due.
            holding.refreshChecked = stamped;
            holding.recordRefreshChecks(Set.of(), Map.of(source.name(), failure));
            tally.failed(Set.of(source.name()));
            return;
        }
        cancellation.throwIfCancelled();
        // A null unreadFiles means every file was read, so the source counts as read; otherwise it
        // counts as unread with that failure.
        var unreadFiles = unreadFiles(reconciled);
        var read = unreadFiles == null ? Set.of(source.name()) : Set.<String>of();
        var unread = unreadFiles == null
                ? Map.<String, RetrievalException>of() : Map.of(source.name(), unreadFiles);
        // Nothing changed: keep the binding, adopt the new manifest, and record the check.
        if (unchanged(reconciled)) {
            holding.refreshChecked = stamped;
            holding.sequentialManifest = reconciled.manifest();
            holding.recordRefreshChecks(read, unread);
            tally.unchanged(read);
            tally.failed(unread.keySet());
            return;
        }
        RoleRagBinding fresh;
        try {
            // Rebuilds with the reconciled snapshot supplied as the loader's output, so the files
            // are not read again.
            fresh = buildSequential(key, loaderResolver,
                    (ignored, unused) -> next);
        } catch (RuntimeException | Error problem) {
            if (abortsLoad(problem)) {
                if (!cancelsLoad(problem)) {
                    holding.refreshChecked = stamped;
                }
                throw problem;
            }
            holding.refreshChecked = stamped;
            holding.recordRefreshChecks(Set.of(),
                    Map.of(source.name(), sourceFailure((RuntimeException) problem)));
            tally.failed(Set.of(source.name()));
            return;
        }
        // The declaration changed under the reconcile, so nothing is published or stamped here.
        if (!fresh.boundSources.equals(holding.boundSources)) {
            return;
        }
        // The fresh binding takes over the clock, loaders, failure records and declarations fault,
        // so replacing it loses none of them.
        holding.recordRefreshChecks(read, unread);
        fresh.sequentialManifest = next.manifest();
        fresh.reloadClock = holding.reloadClock;
        fresh.reloadLoaders = holding.reloadLoaders;
        fresh.refreshChecked = stamped;
        fresh.refreshFailures = holding.refreshFailures;
        fresh.declarationsFault = holding.declarationsFault;
        if (!publishSequential(key, holding, fresh, anyInterval, cancellation)) {
            return;
        }
        tally.changed(Set.of(source.name()));
        tally.failed(unread.keySet());
        logger.info("Sequential knowledge '{}' on {} was refreshed; its readers start again at the first unit",
                source.name(), roleClass.getSimpleName());
    }

    private static boolean publishSequential(
            SequentialBindingKey key,
            RoleRagBinding holding,
            RoleRagBinding fresh,
            boolean anyInterval,
            CancellationToken cancellation
    ) {
        var roleClass = key.binding().roleClass();
        var lock = roleLifecycleLock(roleClass);
        lockForRefresh(lock, anyInterval, cancellation);
        try {
            cancellation.throwIfCancelled();
            // Compare-and-replace: publishes only if the binding being synced is still the one
            // held, and returns false otherwise.
            if (!SEQUENTIAL_BINDINGS.get(roleClass).replace(key, holding, fresh)) {
                return false;
            }
            // Cursors on the old binding are invalidated so its readers start again at the first
            // unit.
            SequentialCursorRegistry.INSTANCE.invalidate(roleClass,
                    key.source(), holding.builderSources());
            return true;
        } finally {
            lock.unlock();
        }
    }

    private static void droppedSequential(
            SequentialBindingKey key,
            RoleRagBinding holding,
            boolean anyInterval,
            CancellationToken cancellation
    ) {
        var roleClass = key.binding().roleClass();
        var lock = roleLifecycleLock(roleClass);
        lockForRefresh(lock, anyInterval, cancellation);
        try {
            cancellation.throwIfCancelled();
            // Removes the entry only if it still maps to the binding that was synced.
            if (SEQUENTIAL_BINDINGS.get(roleClass).remove(key, holding)) {
                SequentialCursorRegistry.INSTANCE.invalidate(roleClass,
                        key.source(), holding.builderSources());
            }
        } finally {
            lock.unlock();
        }
    }

    private static void lockForRefresh(
            ReentrantLock lock,
            boolean anyInterval,
            CancellationToken cancellation
    ) {
        // Any-interval syncs wait for the lock without checking cancellation; other syncs acquire
        // it through acquireSequentialLock with the cancellation token.
        if (anyInterval) {
            lock.lock();
        } else {
            acquireSequentialLock(lock, cancellation);
        }
    }

    /*
     * Keeps a process-wide cache of role knowledge bindings, keyed by role class and source list, and
     * coordinates their invalidation and resynchronisation. Per-role state lives in ClassValue slots:
     * a lifecycle lock, invalidation generation counters, a queue of retired bindings, a softly held
     * vector carry-over and a warning flag. invalidate removes a role's cached bindings under the role
     * lock, retires them and gathers their vectors into the carry-over. sync walks the role's cached
     * and sequential entries and checks each against freshly read declarations. It records per source
     * whether it changed, stayed unchanged or failed. Programmatic source lists get a private owner
     * class and an index owner derived from a random UUID.
     */

    /** Owner class for bindings built from programmatic source lists. */
    private static final class ConfiguredRetrievalOwner {}

    /**
     * Polls in 50 ms slices instead of calling lock(), so the token gets a chance to abort through
     * throwIfCancelled after each failed attempt. The lock is held on return only when tryLock
     * succeeded.
     */
    private static void acquireSequentialLock(ReentrantLock lock, CancellationToken cancellation) {
        try {
            while (!lock.tryLock(50, TimeUnit.MILLISECONDS)) {
                cancellation.throwIfCancelled();
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and lets a cancellation win. Otherwise the interruption
            // is reported as an IllegalStateException.
            Thread.currentThread().interrupt();
            cancellation.throwIfCancelled();
            throw new IllegalStateException("interrupted while opening sequential reader", interrupted);
        }
    }

    private static ReentrantLock roleLifecycleLock(Class<?> roleClass) {
        return ROLE_LIFECYCLE_LOCKS.get(roleClass);
    }

    /**
     * Copies the roles under the set's monitor, then invalidates them outside it. Holding the
     * monitor for the whole reset would block every thread that registers a new role.
     */
    static void resetAll() {
        List<Class<?>> roles;
        synchronized (KNOWN_ROLES) {
            roles = new ArrayList<>(KNOWN_ROLES);
        }
        for (Class<?> roleClass : roles) {
            invalidate(roleClass);
            // Calls the class-wide forget overload, in addition to the keyed forget that
            // invalidate performs.
            FileGraphCorpus.forget(roleClass);
        }
    }

    /**
     * Sequential readers share the role's lifecycle lock, so opening one is serialised against
     * invalidate for the same role.
     */
    private static ReentrantLock sequentialLock(Class<?> roleClass) {
        return roleLifecycleLock(roleClass);
    }

    /**
     * Rebuilds the key through sequentialKey, so the lookup succeeds only when the binding was
     * registered under an identical role, template and stripped source. If nothing is registered,
     * requireNonNull throws NullPointerException with the given message.
     */
    static RoleRagBinding existingSequentialBinding(
            Class<?> roleClass, String source, List<KnowledgeSourceConfig> builderSources) {
        return Objects.requireNonNull(
                SEQUENTIAL_BINDINGS.get(roleClass).get(
                        sequentialKey(roleClass, builderSources, source)),
                "sequential binding has not been opened");
    }

    private static SequentialBindingKey sequentialKey(
            Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources,
            String source) {
        // Stripping makes " docs " and "docs" select the same binding.
        String sequentialSource = Objects.requireNonNull(source, "source").strip();
        // The template keeps only the configs whose name equals the source exactly. An unmatched
        // name yields an empty template, which still forms a valid key.
        List<KnowledgeSourceConfig> sequentialTemplate =
                sequentialSourceOverrides(
                        Objects.requireNonNull(builderSources, "builderSources"), sequentialSource);
        BindingKey binding = new BindingKey(
                Objects.requireNonNull(roleClass, "roleClass"),
                sequentialTemplate);
        return new SequentialBindingKey(binding, sequentialSource);
    }

    private static List<KnowledgeSourceConfig> sequentialSourceOverrides(
            List<KnowledgeSourceConfig> builderSources, String sequentialSource) {
        return builderSources.stream()
                .filter(candidate -> sequentialSource.equals(candidate.name()))
                .toList();
    }

    /**
     * Every programmatic overload copies the list and derives its index owner from a new random
     * UUID.
     */
    static RoleRagBinding forSources(List<KnowledgeSourceConfig> sources, Clock clock) {
        BindingKey key = programmaticKey(sources);
        return build(key, Objects.requireNonNull(clock, "clock"));
    }

    static RoleRagBinding forSources(
            List<KnowledgeSourceConfig> sources, Clock clock,
            EmbeddingFunction embeddingFunction) {
        BindingKey key = programmaticKey(sources);
        return build(key, Objects.requireNonNull(clock, "clock"),
                Objects.requireNonNull(embeddingFunction, "embeddingFunction"));
    }

    static RoleRagBinding forSources(
            List<KnowledgeSourceConfig> sources, Clock clock,
            EmbeddingFunction embeddingFunction,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver) {
        BindingKey key = programmaticKey(sources);
        return build(key, Objects.requireNonNull(clock, "clock"),
                Objects.requireNonNull(embeddingFunction, "embeddingFunction"),
                Objects.requireNonNull(loaderResolver, "loaderResolver"));
    }

    static RoleRagBinding forSources(
            List<KnowledgeSourceConfig> sources, Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver) {
        // Without an explicit embedding function, one is discovered from the registry, with the
        // hash embedding as the fallback.
        BindingKey key = programmaticKey(sources);
        return build(key, Objects.requireNonNull(clock, "clock"),
                EmbeddingFunctionRegistry.discover(HashEmbeddingFunction.INSTANCE),
                Objects.requireNonNull(loaderResolver, "loaderResolver"));
    }

    static RoleRagBinding forSources(
            List<KnowledgeSourceConfig> sources, Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            Function<String, Optional<VectorIndex>> vectorBackendResolver) {
        return build(programmaticKey(sources), Objects.requireNonNull(clock, "clock"),
                EmbeddingFunctionRegistry.discover(HashEmbeddingFunction.INSTANCE),
                Objects.requireNonNull(loaderResolver, "loaderResolver"),
                Objects.requireNonNull(vectorBackendResolver, "vectorBackendResolver"));
    }

    /**
     * Copying first means later changes to the caller's list do not reach the key. List.copyOf
     * also throws on null elements.
     */
    private static BindingKey programmaticKey(List<KnowledgeSourceConfig> sources) {
        List<KnowledgeSourceConfig> sourceCopy =
                List.copyOf(Objects.requireNonNull(sources, "sources"));
        return new BindingKey(ConfiguredRetrievalOwner.class, sourceCopy,
                programmaticIndexOwner(sourceCopy, UUID.randomUUID()));
    }

    /**
     * The whole body runs under the role lifecycle lock, so other invalidations and sequential
     * opens of the same role cannot interleave with the removal and carry-over.
     */
    public static void invalidate(Class<?> roleClass) {
        Objects.requireNonNull(roleClass, "roleClass");
        ReentrantLock lock = roleLifecycleLock(roleClass);
        lock.lock();
        try {
            INVALIDATION_GENERATIONS.get(roleClass).incrementAndGet();
            SequentialCursorRegistry.INSTANCE.invalidate(roleClass);
            SEQUENTIAL_BINDINGS.get(roleClass).clear();
            HASH_EMBEDDING_WARNED.remove(roleClass);
            var retired = RETIRED_BINDINGS.get(roleClass);
            VectorCarryOver carryOver = new VectorCarryOver();
            // ConcurrentHashMap.forEach tolerates removal during traversal. remove(key, binding)
            // succeeds only while the entry still maps to this binding, so a binding installed
            // concurrently is neither retired nor absorbed.
            CACHE.forEach((key, binding) -> {
                if (key.roleClass().equals(roleClass) && CACHE.remove(key, binding)) {
                    retireUnlessLeased(binding, retired);
                    carryOver.absorb(binding);
                }
            });
            // Replaces any earlier carry-over. When nothing was absorbed, the slot is cleared
            // instead of holding an empty carry-over.
            VECTOR_CARRY_OVER.get(roleClass).set(
                    carryOver.isEmpty() ? null : new SoftReference<>(carryOver));
            // Runs after the new entries are queued, so earlier leftovers and the bindings just
            // displaced are both retried.
            retryRetiredBindings(roleClass);
            ChunkContextGeneratorRegistry.invalidate();
            // Drop the memoized graph corpus of this role as well.
            FileGraphCorpus.forget(new FileGraphCorpus.Key(roleClass, List.of()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Narrower than the whole-role invalidate: only this source's generation is bumped, and only
     * cached bindings that name the source are removed. The embedding warning, the chunk context
     * registry and the graph corpus are left untouched.
     */
    public static void invalidate(Class<?> roleClass, String sourceName) {
        Objects.requireNonNull(roleClass, "roleClass");
        ReentrantLock lock = roleLifecycleLock(roleClass);
        lock.lock();
        try {
            // Validated under the lock, so the known sources cannot change between the check and
            // the removals. An unknown name throws before any state changes.
            String source = requireKnownSource(roleClass, sourceName);
            SOURCE_INVALIDATION_GENERATIONS.get(roleClass)
                    .computeIfAbsent(source, ignored -> new AtomicLong())
                    .incrementAndGet();
            SequentialCursorRegistry.INSTANCE.invalidate(roleClass, source);
            // Drops every sequential binding that reads this source, whichever template opened it.
            SEQUENTIAL_BINDINGS.get(roleClass).keySet()
                    .removeIf(key -> key.source().equals(source));
            var retired = RETIRED_BINDINGS.get(roleClass);
            VectorCarryOver carryOver = new VectorCarryOver();
            CACHE.forEach((key, binding) -> {
                if (key.roleClass().equals(roleClass)
                        && binding.sourceNames().contains(source)
                        && CACHE.remove(key, binding)) {
                    retireUnlessLeased(binding, retired);
                    carryOver.absorb(binding);
                }
            });
            VECTOR_CARRY_OVER.get(roleClass).set(
                    carryOver.isEmpty() ? null : new SoftReference<>(carryOver));
            retryRetiredBindings(roleClass);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Whole-role sync takes no lifecycle lock. Each cached entry is guarded by its own lease and
     * reload lock instead.
     */
    public static SyncResult sync(Class<?> roleClass) {
        Objects.requireNonNull(roleClass, "roleClass");
        return synced(roleClass, null);
    }

    public static SyncResult sync(Class<?> roleClass, String sourceName) {
        Objects.requireNonNull(roleClass, "roleClass");
        // The lock covers only validation, and the sync itself runs after it is released. A source
        // invalidated in between is then simply absent from the cache.
        ReentrantLock lock = roleLifecycleLock(roleClass);
        lock.lock();
        try {
            requireKnownSource(roleClass, sourceName);
        } finally {
            lock.unlock();
        }
        return synced(roleClass, sourceName);
    }

    /** How a sync pass treated each source it named. */
    public record SyncResult(List<String> changed, List<String> unchanged, List<String> failed) {
        /**
         * The copies make the result immutable and reject null lists or elements.
         */
        public SyncResult {
            changed = List.copyOf(changed);
            unchanged = List.copyOf(unchanged);
            failed = List.copyOf(failed);
        }
    }

    private static SyncResult synced(Class<?> roleClass, String source) {
        SyncTally tally = new SyncTally();
        // Takes a snapshot of the role's keys. Entries added during the sync are not visited, and
        // entries removed meanwhile are skipped because syncCached finds no binding.
        List<BindingKey> keys =
                CACHE.keySet().stream()
                        .filter(key -> key.roleClass().equals(roleClass)).toList();
        for (BindingKey key : keys) {
            syncCached(key, source, tally);
        }
        // Iterates a copy so that refreshes may change the sequential map without disturbing the
        // loop. When a source is named, readers of other sources are skipped.
        for (SequentialBindingKey key : List.copyOf(SEQUENTIAL_BINDINGS.get(roleClass).keySet())) {
            if (source != null && !key.source().equals(source)) {
                continue;
            }
            refreshedSequential(key, null, true, true, tally, CancellationToken.none());
        }
        return tally.result();
    }

    private static void syncCached(
            BindingKey key, String source, SyncTally tally) {
        // The cached entry is verified again while it keeps changing, for at most eight passes.
        int pass = 1;
        // Each pass re-reads the entry, because a redeclare or refresh may replace it. The loop
        // ends through a return, and the ninth pass only reports failure.
        while (true) {
            RoleRagBinding binding = CACHE.get(key);
            if (binding == null) {
                return; // uncached bindings rebuild on their next retrieval
            }
            if (pass > SYNC_PASSES) {
                // Giving up still reports the sources this binding holds as failed.
                if (binding.cacheKey != null && binding.indexOwner.isEmpty()) {
                    binding.syncGivenUp(source == null ? List.of() : List.of(source), tally);
                }
                return;
            }
            // A binding that cannot be leased is not touched. If the cache still maps the key to
            // it, the sync stops for this key; otherwise the next pass handles the replacement.
            if (binding.tryLease()) {
                try {
                    if (binding.cacheKey == null || !binding.indexOwner.isEmpty()) {
                        // Superseded handle, or a binding whose index has another owner.
                        return;
                    }
                    List<KnowledgeSourceConfig> declared;
                    try {
                        // Declarations are read fresh for comparison with what the binding bound.
                        // A read failure is reported and ends the work on this key.
                        declared = collectSources(binding.roleClass, key.builderSources());
                    } catch (RuntimeException problem) {
                        binding.declarationsFailedSync(source, problem, tally);
                        return;
                    }
                    // List equality depends on order, so the same configs in a different order
                    // count as changed and lead to a redeclare.
                    boolean asBuilt = declared.equals(binding.boundSources);
                    // When nothing changed and the binding neither holds nor failed the named
                    // source, there is nothing to do. Example: syncing "faq" against a binding
                    // bound only to "docs" returns here.
                    if (asBuilt && source != null && !binding.sourceNames().contains(source)
                            && !binding.failedSources.containsKey(source)) {
                        return; // this entry does not name the source synced
                    }
                    binding.reloadLock.lock();
                    try {
                        // A binding rebound or replaced between verify and act is verified again.
                        if (CACHE.get(key) == binding && !binding.retired) {
                            // An empty list stands for every source of the binding.
                            Collection<String> names = source == null ? List.of() : List.of(source);
                            if (!asBuilt) {
                                RoleRagBinding rebuilt;
                                try {
                                    // A result distinct from this binding is released here, and
                                    // the loop continues so the next pass verifies whatever now
                                    // sits under the key.
                                    rebuilt = binding.redeclare(declared, names, tally);
                                } catch (RuntimeException problem) {
                                    binding.declarationsFailedSync(source,
                                            unreadDeclarations(key, problem), tally);
                                    return;
                                }
                                if (rebuilt != null && rebuilt != binding) {
                                    rebuilt.release();
                                }
                                // The redeclared entry is verified on the next pass.
                            } else {
                                List<KnowledgeSourceConfig> due;
                                try {
                                    // Asks which of the named sources need reloading, or which of
                                    // all sources when names is empty. The flag is the same one
                                    // syncGivenUp passes.
                                    due = binding.dueRefreshes(names, true);
                                } catch (RuntimeException problem) {
                                    binding.declarationsFailedSync(source, problem, tally);
                                    return;
                                }
                                RoleRagBinding fresh;
                                try {
                                    // With nothing due, the binding is kept as it is. Otherwise
                                    // refresh may record outcomes in the tally.
                                    fresh = due.isEmpty()
                                            ? binding : binding.refresh(due, true, tally);
                                } catch (RuntimeException problem) {
                                    binding.declarationsFailedSync(
                                            source, unreadDeclarations(key, problem), tally);
                                    return;
                                }
                                // A null result falls through to another pass. A non-null one ends
                                // this key after its load failures are reported.
                                if (fresh != null) {
                                    if (fresh != binding) {
                                        fresh.release();
                                    }
                                    // Sources that failed to load are reported as failed.
                                    fresh.failedSources.keySet().stream()
                                            .filter(name -> names.isEmpty() || names.contains(name))
                                            .forEach(name -> tally.failed(Set.of(name)));
                                    return;
                                }
                            }
                        }
                    } finally {
                        binding.reloadLock.unlock();
                    }
                } finally {
                    binding.release();
                }
            } else if (CACHE.get(key) == binding) {
                // The entry is leased by its current holder, which finishes it itself.
                return;
            }
            // Reached after a redeclare, a null refresh result, a retired or replaced binding, or
            // a lease lost to a replacement.
            pass++;
        }
    }

    /**
     * Reports the sources that could not be synced after the pass budget ran out.
     */
    private void syncGivenUp(Collection<String> names, SyncTally tally) {
        // A TreeSet keeps the reported names sorted and counts a source only once, even when it is
        // both due and already failed.
        Set<String> failed = new TreeSet<>();
        try {
            dueRefreshes(names, true)
                    .forEach(due -> failed.add(due.name()));
        } catch (RuntimeException problem) {
            // Only a declarations fault stands in for the sources it hides; anything else propagates.
            if (!declarationsFault(problem)) {
                throw problem;
            }
            // When the declarations cannot be read, every source the binding holds within the
            // requested names counts as failed.
            sourceNames().stream()
                    .filter(name -> names.isEmpty() || names.contains(name))
                    .forEach(failed::add);
        }
        failedSources.keySet().stream()
                .filter(name -> names.isEmpty() || names.contains(name)).forEach(failed::add);
        // Nothing is logged or tallied when every requested source is current.
        if (failed.isEmpty()) {
            return;
        }
        tally.failed(failed);
        // The warning names the role by its simple name and lists the failed sources in sorted
        // order.
        logger.warn("Knowledge on {} was not synced: its declarations or its cached binding changed "
                + "on each of {} passes; {} may not hold what their files and declarations make",
                roleClass.getSimpleName(), SYNC_PASSES, failed);
    }

    /**
     * Accumulates per-source outcomes across one operation. A bleaker outcome is never
     * overwritten by a lighter one.
     */
    private static final class SyncTally {

        /**
         * Declaration order is the severity order that record compares: FAILED outranks CHANGED,
         * which outranks UNCHANGED.
         */
        private enum Outcome {
            UNCHANGED,
            CHANGED,
            FAILED
        }

        /**
         * A TreeMap keeps the names sorted, so each list in the result is alphabetical.
         */
        private final Map<String, Outcome> outcomes = new TreeMap<>();

        void unchanged(Collection<String> names) {
            record(names, Outcome.UNCHANGED);
        }

        void changed(Collection<String> names) {
            record(names, Outcome.CHANGED);
        }

        void failed(Collection<String> names) {
            record(names, Outcome.FAILED);
        }

        /**
         * Example: recording "docs" as CHANGED and then as UNCHANGED leaves CHANGED, and a later
         * FAILED replaces it.
         */
        private void record(Collection<String> names, Outcome outcome) {
            names.forEach(name -> outcomes.merge(
                    name, outcome, (recorded, next) -> recorded.compareTo(next) >= 0
                            ? recorded : next));
        }

        SyncResult result() {
            return new SyncResult(named(Outcome.CHANGED), named(Outcome.UNCHANGED),
                    named(Outcome.FAILED));
        }

        /**
         * Every name lands in exactly one of the three lists, because each name has a single
         * recorded outcome.
         */
        private List<String> named(Outcome outcome) {
            return outcomes.entrySet().stream()
                    .filter(entry -> entry.getValue() == outcome)
                    .map(Map.Entry::getKey)
                    .toList();
        }
    }

    /** Validates a source name against every config shape any binding of the role has held. */
    private static String requireKnownSource(Class<?> roleClass, String sourceName) {
        // Null and blank names are rejected before any lookup.
        if (sourceName == null || sourceName.isBlank()) {
            throw new IllegalArgumentException("sourceName must name an enabled knowledge source");
        }
        // Kept sorted so the error message lists names alphabetically.
        TreeSet<String> available = new TreeSet<>();
        Set<String> explicitlyDisabled = new HashSet<>();
        // Templates are gathered from the role's cached, sequential and in-progress bindings. With
        // none, the declarations are read once with an empty template.
        List<List<KnowledgeSourceConfig>> knownTemplates = new ArrayList<>();
        CACHE.keySet().stream()
                .filter(key -> key.roleClass().equals(roleClass))
                .map(BindingKey::builderSources)
                .forEach(knownTemplates::add);
        SEQUENTIAL_BINDINGS.get(roleClass).keySet().stream()
                .map(SequentialBindingKey::binding)
                .map(BindingKey::builderSources)
                .forEach(knownTemplates::add);
        INITIALIZING.keySet().stream()
                .filter(key -> key.roleClass().equals(roleClass))
                .map(BindingKey::builderSources)
                .forEach(knownTemplates::add);
        if (knownTemplates.isEmpty()) {
            knownTemplates.add(List.of());
        }
        // Holds the last declarations fault seen. Any other exception propagates at once.
        RuntimeException unread = null;
        for (List<KnowledgeSourceConfig> template : knownTemplates) {
            List<KnowledgeSourceConfig> declared;
            try {
                declared = collectSources(roleClass, template);
            } catch (RuntimeException problem) {
                // Unreadable declarations fall back to the sources that bindings hold.
                if (!declarationsFault(problem)) {
                    throw problem;
                }
                unread = problem;
                continue;
            }
            // A name enabled under one template stays available even if another template disables
            // it.
            declared.forEach(
                    config -> {
                        if (config.enabled()) {
                            available.add(config.name());
                        } else {
                            explicitlyDisabled.add(config.name());
                        }
                    });
        }
        // With unreadable declarations, sources held by live bindings stand in, except those that
        // a readable template explicitly disabled.
        if (unread != null) {
            Set<String> held = new HashSet<>();
            CACHE.forEach((key, binding) -> {
                if (key.roleClass().equals(roleClass)) {
                    held.addAll(binding.sourceNames());
                }
            });
            SEQUENTIAL_BINDINGS.get(roleClass).keySet().stream()
                    .map(SequentialBindingKey::source).forEach(held::add);
            held.stream().filter(source -> !explicitlyDisabled.contains(source))
                    .forEach(available::add);
        } else {
            // A generation means the source was invalidated during this role's lifecycle.
            SOURCE_INVALIDATION_GENERATIONS.get(roleClass).keySet().stream()
                    .filter(source -> !explicitlyDisabled.contains(source)
                            || available.contains(source))
                    .forEach(available::add);
            // Sources of bindings still waiting in the retired queue remain valid names.
            RETIRED_BINDINGS.get(roleClass).stream()
                    .flatMap(retired -> retired.binding().sourceNames().stream())
                    .forEach(available::add);
        }
        if (!available.contains(sourceName)) {
            // When some declarations were unreadable, the message says so and carries that fault
            // as the cause.
            if (unread != null) {
                throw new IllegalArgumentException("Knowledge source '" + sourceName + "' is held by no binding of "
                        + roleClass.getName() + ", whose declarations "
                        + declarationsFaultText(unread)
                        + " to show whether it is declared; known sources: " + available, unread);
            }
            throw new IllegalArgumentException("Knowledge source '" + sourceName
                    + "' is unknown or disabled for " + roleClass.getName()
                    + "; available sources: " + available);
        }
        return sourceName;
    }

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
                        hierarchyIndex, Set.copyOf(sourceNames), HierarchicalRAGStrategy.DEFAULT_MAX_DEPTH,
                        HierarchicalRAGStrategy.DEFAULT_PARENT_SCORE_DECAY);
            }
            case TEMPORAL -> {
                temporalIndex.validate();
                yield new TemporalRAGStrategy(new VectorRAGStrategy(indexes.vectorStore()),
                        temporalIndex, Set.copyOf(sourceNames), Clock.systemUTC(),
                        TemporalRAGStrategy.DEFAULT_HALF_LIFE, TemporalRAGStrategy.DEFAULT_RELEVANCE_FLOOR,
                        TemporalRAGStrategy.DEFAULT_MAX_FUTURE_SKEW);
            }
            case REASONING -> {
                hierarchyIndex.validate();
                // The navigator registry is discovered lazily on first use; the model name is
                // passed on stripped.
                TreeNavigator navigator = treeNavigators().resolve(navigatorModel);
                yield new ReasoningRAGStrategy(hierarchyIndex, navigator,
                        navigatorModel.strip(), Set.copyOf(sourceNames),
                        ReasoningRAGStrategy.DEFAULT_MAX_NODES_VISITED, ReasoningRAGStrategy.DEFAULT_MAX_DEPTH);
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
            int comparison = left.get(i).compareTo(right.get(i));
            if (comparison != 0) return comparison;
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

    /*
     * Builds the retrieval binding of a role. It gathers the role's knowledge sources, loads each
     * enabled one through a loader chosen by knowledge type, and turns the loaded chunks into memory
     * entries tagged with their source name. It embeds those entries, reusing vectors whose content
     * hash matches a compatible carry-over, and builds vector, hierarchy and temporal indexes, plus a
     * document-graph corpus when a file source loaded. Every build overload funnels into one worker
     * that takes a PriorLoad, so a rebuild can adopt earlier snapshots, failures and vectors instead
     * of producing them again. A deferred build settles the loads now and leaves index creation to a
     * stored initializer, while a SEQUENTIAL source gets a light holding binding with no indexes.
     */

    /**
     * Uses the discovered embedding function, falling back to the keyless hash embedding,
     * and the registered source loaders.
     */
    private static RoleRagBinding build(
        BindingKey key,
        Clock clock
    ) {
        // The discovered function is used when one is found, otherwise the hash embedding; loaders
        // are looked up in the registry by knowledge type.
        return build(key, clock, EmbeddingFunctionRegistry.discover(HashEmbeddingFunction.INSTANCE),
                SourceLoaderRegistry::find);
    }

    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction
    ) {
        return build(key, clock, embeddingFunction, SourceLoaderRegistry::find);
    }

    /**
     * The binding of one {@link Knowledge.LoadingMode#SEQUENTIAL} source; every field but
     * the source's loaded units is empty or a default.
     */
    private static RoleRagBinding buildSequential(
        SequentialBindingKey key,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver
    ) {
        return buildSequential(key, loaderResolver, null);
    }

    /**
     * @param snapshotter supplies the source's loaded snapshot in place of the loader's
     *        chunks, or {@code null} to load through the loader
     */
    private static RoleRagBinding buildSequential(SequentialBindingKey key,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            BiFunction<KnowledgeSourceConfig, SourceLoader,
                    ChunkingSourceLoader.LoadedSource> snapshotter) {
        BindingKey binding = key.binding();
        Class<?> roleClass = binding.roleClass();
        // Sources are collected as in a full build, but only enabled ones can match, and the name
        // must match exactly.
        var enabledSources = collectSources(roleClass, binding.builderSources()).stream()
                .filter(KnowledgeSourceConfig::enabled).toList();
        // When nothing matches, the message lists the enabled names sorted, so it reads the same
        // whatever the declaration order.
        KnowledgeSourceConfig source = enabledSources.stream()
                .filter(candidate -> candidate.name().equals(key.source())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("SEQUENTIAL knowledge '" + key.source()
                        + "' is not an enabled knowledge source on " + roleClass.getName()
                        + ". Available sources: "
                        + enabledSources.stream().map(KnowledgeSourceConfig::name).sorted().toList()));
        // A skipped source returns before any loader is resolved, so a missing loader is no error
        // for it; the holding then has zero units and no manifest.
        if (KnowledgePresence.skipped(roleClass, source)) {
            // An absent source is empty data, never a failure: it becomes an empty binding.
            if (KnowledgePresence.pathConfigured(roleClass, source.name())) {
                warnRestatedPath(roleClass, source);
            } else {
                logger.info("Sequential binding for {}: source '{}' is WHEN_CONFIGURED and not "
                                + "configured; 0 unit(s)",
                        roleClass.getSimpleName(), source.name());
            }
            return sequentialHolding(binding, source, List.of());
        }
        // Unlike the full build, which only warns and skips a type without a loader, a SEQUENTIAL
        // source with no loader fails at once.
        SourceLoader loader = loaderResolver.apply(source.type()).orElseThrow(() -> new IllegalArgumentException(
                "SEQUENTIAL knowledge '" + source.name()
                        + "' has no registered SourceLoader for "
                        + source.type()));
        List<RetrievedDocument> documents = new ArrayList<>();
        Set<String> documentIds = new HashSet<>();
        // A local file source loads its whole snapshot, so the binding keeps its manifest.
        ChunkingSourceLoader.LoadedSource refreshing = snapshotter == null
                && loader instanceof LocalFileSourceLoader ? loadSnapshot(loader, source) : null;
        // There are three ways to get the chunks: with no snapshotter, a local file loader loads a
        // full snapshot whose manifest is kept, and any other loader goes through loadChunks; a
        // given snapshotter replaces loading entirely. A load failure here is not recorded per
        // source as in the full build; it propagates to the caller.
        List<ChunkingSourceLoader.LoadedChunk> loadedChunks = refreshing != null
                ? refreshing.chunks() : snapshotter == null
                        ? loadChunks(loader, source) : snapshotter.apply(source, loader).chunks();
        for (ChunkingSourceLoader.LoadedChunk loaded : loadedChunks) {
            SourceLoader.LoadedDocument document = loaded.document();
            // Ids must be unique within this one source; the first repeat aborts the whole
            // binding.
            if (!documentIds.add(document.id())) {
                throw new IllegalArgumentException("Role " + roleClass.getSimpleName()
                        + " received duplicate knowledge document id '" + document.id() + "'");
            }
            // A copy leaves the loader's map untouched; the three source tags overwrite any loader
            // values under the same keys.
            Map<String, String> metadata = new LinkedHashMap<>(loaded.metadata());
            metadata.put(SOURCE_METADATA_KEY, source.name());
            metadata.put(HierarchyMetadata.SOURCE, source.name());
            metadata.put(TemporalMetadata.SOURCE, source.name());
            // entryId defaults to the document id only when the loader set none. Below, the origin
            // falls back to the id when null or blank, and the score is 0.0 because nothing has
            // been ranked.
            metadata.putIfAbsent("entryId", document.id());
            // No vectors are indexed here, so the content is stored as the model will see it.
            documents.add(new RetrievedDocument(
                    ChunkContext.modelVisibleContent(document.content(), metadata),
                    document.origin() != null && !document.origin().isBlank()
                            ? document.origin() : document.id(),
                    0.0d,
                    metadata));
        }
        List<RetrievedDocument> immutableDocuments = List.copyOf(documents);
        logger.info("Sequential binding for {}: {} unit(s) loaded from source '{}'",
                roleClass.getSimpleName(), immutableDocuments.size(), source.name());
        // The same immutable list serves as the holding's document partition, and its size becomes
        // the unit count.
        RoleRagBinding holding = sequentialHolding(binding, source, immutableDocuments);
        // Assigned after construction because sequentialHolding takes no manifest.
        holding.sequentialManifest = refreshing == null ? null : refreshing.manifest();
        return holding;
    }

    private static RoleRagBinding sequentialHolding(
            BindingKey binding,
            KnowledgeSourceConfig source,
            List<RetrievedDocument> immutableDocuments
    ) {
        // The holding has an empty index owner and embedding compatibility, a resolver that never
        // finds a vector backend, and no index bundle, vectors, hierarchy or temporal index,
        // embedding function or cache; only the documents, keyed by the source name, and their
        // count carry data.
        RoleRagBinding holding = new RoleRagBinding(
                binding.roleClass(),
                binding.builderSources(),
                "",
                "",
                ignored -> Optional.empty(),
                null,
                Map.of(),
                Map.of(),
                Map.of(source.name(), immutableDocuments),
                Map.of(),
                Map.of(),
                null,
                null,
                null,
                null,
                immutableDocuments.size());
        // Only this one source is recorded as bound, not the role's whole source list.
        holding.boundSources = List.of(source);
        return holding;
    }

    /** Builds with the default vector backends for the key's index owner. */
    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver
    ) {
        return build(key, clock, embeddingFunction, loaderResolver, defaultVectorBackends(key));
    }

    private static Function<String, Optional<VectorIndex>> defaultVectorBackends(BindingKey key) {
        // An empty index owner selects the plain configured backend and a non-empty one the
        // managed variant; only the managed, owned case is rolled back when a build fails.
        return key.indexOwner().isEmpty()
                ? VectorBackends::configured
                : VectorBackends::configuredManaged;
    }

    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
        Function<String, Optional<VectorIndex>> vectorBackendResolver
    ) {
        // No deferral and PriorLoad.NONE: every enabled source is loaded and indexed now.
        return build(key, clock, embeddingFunction, loaderResolver, vectorBackendResolver,
                false, PriorLoad.NONE);
    }

    /**
     * @param deferIndexes instead of creating retrieval indexes during construction, the
     *        binding is born with an {@link #indexInitializer} that builds them
     * @param prior    the loads, failures and vectors to adopt instead of producing them again
     */
    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
        Function<String, Optional<VectorIndex>> vectorBackendResolver,
        boolean deferIndexes,
        PriorLoad prior
    ) {
        // OWNED registers the graph corpus without superseding an earlier registration.
        return build(key, clock, embeddingFunction, loaderResolver, vectorBackendResolver,
                deferIndexes, prior, GraphMode.OWNED);
    }

    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
        Function<String, Optional<VectorIndex>> vectorBackendResolver,
        boolean deferIndexes,
        PriorLoad prior,
        GraphMode graphMode
    ) {
        // A LinkedHashMap keeps the snapshots in source order, which Map.copyOf later need not
        // preserve for readers.
        Map<String, ChunkingSourceLoader.LoadedSource> snapshots = new LinkedHashMap<>();
        Map<String, RetrievalException> failures = new TreeMap<>();
        Class<?> roleClass = key.roleClass();
        long declaredEpoch = ClassConfig.declarationEpoch();
        List<KnowledgeSourceConfig> sources = collectSources(roleClass, key.builderSources());
        Map<String, List<MemoryEntry>> entriesBySource = new LinkedHashMap<>();
        Map<String, String> documentOrigins = new HashMap<>();
        Map<String, Map<String, String>> documentMetadata = new HashMap<>();
        List<MemoryEntry> allEntries = new ArrayList<>();
        List<FileGraphCorpus.Document> graphDocuments = new ArrayList<>();
        // Document ids already taken by earlier sources of this binding.
        Set<String> documentIds = new HashSet<>();
        // Collected only for the error thrown when no enabled source can load.
        List<String> sourcesWithoutLoaders = new ArrayList<>();
        // Skipped sources and those carrying a prior failure also count as loadable, so the error
        // after the loop fires only when every enabled source lacked both a snapshot and a loader.
        // Example: two enabled sources of an unregistered type give enabled 2 and loadable 0, and
        // the build throws naming both.
        int enabledSourceCount = 0;
        int loadableSourceCount = 0;
        boolean loadableFileSource = false;
        for (KnowledgeSourceConfig source : sources) {
            if (!source.enabled()) {
                logger.debug("Knowledge '{}' disabled, skipping", source.name());
                continue;
            }
            enabledSourceCount++;
            if (roleClass == ConfiguredRetrievalOwner.class && source.refresh().isPresent()) {
                // An engine built from a source list is never re-read against the source.
                logger.warn("Knowledge '{}' sets refresh {}, but an engine built from a "
                                + "source list keeps what it loaded: refresh does not apply, "
                                + "and it is not read again",
                        source.name(), source.refresh().get());
            }
            // The partition is created before the skip and failure checks, so skipped and failed
            // sources still appear with an empty list.
            List<MemoryEntry> sourceEntries = entriesBySource.computeIfAbsent(source.name(), ignored -> new ArrayList<>());
            if (KnowledgePresence.skipped(roleClass, source)) {
                // A skipped source yields no unit — empty data, not a declaration fault.
                loadableSourceCount++;
                if (KnowledgePresence.pathConfigured(roleClass, source.name())) {
                    warnRestatedPath(roleClass, source);
                } else {
                    logger.debug("Knowledge '{}' on {} is WHEN_CONFIGURED and not configured; "
                            + "it holds no unit", source.name(), roleClass.getSimpleName());
                }
                continue;
            }
            // A failure adopted from the prior is kept as it is, and the source is not retried.
            RetrievalException priorFailure = prior.failed().get(source.name());
            if (priorFailure != null) {
                loadableSourceCount++;
                failures.put(source.name(), priorFailure);
                continue;
            }
            ChunkingSourceLoader.LoadedSource snapshot = prior.loaded().get(source.name());
            // A source the prior did not bring is loaded only when the prior loads the rest.
            SourceLoader loader = snapshot == null && prior.loadsTheRest()
                    ? loaderResolver.apply(source.type()).orElse(null) : null;
            // This also catches a source that a complete prior brought neither as a snapshot nor
            // as a failure: it is warned about and listed as having no loader even when one is
            // registered.
            if (snapshot == null && loader == null) {
                sourcesWithoutLoaders.add(source.name() + " (" + source.type() + ")");
                // Warn at build time: otherwise a declared source with no loader would
                // contribute nothing, invisibly.
                logger.warn("Knowledge '{}' (type={}) on {}: no loader registered \u2014 skipping, so "
                                + "this source contributes nothing to the corpus. ZalsaVan bundles "
                                + "loaders for FILE and URL, and the zalsavan-rag-jdbc module one for "
                                + "DATABASE; register a SourceLoader for {} via META-INF/services "
                                + "to ingest it. Registered types: {}",
                        source.name(), source.type(), roleClass.getSimpleName(), source.type(),
                        SourceLoaderRegistry.registeredTypes());
                continue;
            }
            loadableSourceCount++;
            if (snapshot == null) {
                // Any runtime failure of one source's load is converted by sourceFailure and
                // recorded, and the loop carries on, so the other sources remain usable.
                try {
                    snapshot = loadSnapshot(loader, source);
                } catch (RuntimeException problem) {
                    RetrievalException failure = sourceFailure(problem);
                    failures.put(source.name(), failure);
                    logger.warn("Knowledge '{}' on {} could not be loaded ({}); the other sources "
                                    + "stay in use, and only an action that names it fails, or skips "
                                    + "it by its onFailure when it is SOURCE_LOADING: {}",
                            source.name(), roleClass.getSimpleName(), failure.reason(), detail(failure));
                    continue;
                }
            }
            // Set only once a snapshot exists, so a failed file source never triggers graph
            // registration.
            if (source.type() == Knowledge.Type.FILE) {
                loadableFileSource = true;
            }
            // Recorded before validation; an invalid snapshot then ends the build by throwing,
            // which discards this map with it.
            snapshots.put(source.name(), snapshot);
            // Validation receives the ids taken by earlier sources of this binding; its result is
            // keyed by source name, so a null lookup means this source's output passed.
            RuntimeException invalid = checkLoaderOutput(roleClass,
                    Map.of(source.name(), snapshot), documentIds).get(source.name());
            if (invalid != null) {
                // Invalid loader output fails the whole build rather than one source.
                throw invalid;
            }
            for (ChunkingSourceLoader.LoadedChunk loaded : snapshot.chunks()) {
                SourceLoader.LoadedDocument doc = loaded.document();
                // Ids are marked as taken only after validation, so they constrain the sources
                // that follow.
                documentIds.add(doc.id());
                // Entries hold the raw content; unlike sequential documents, no model-visible form
                // is applied here, because embeddings are taken from this text.
                MemoryEntry entry = new MemoryEntry(doc.id(), doc.content(), MemoryTier.SEMANTIC);
                sourceEntries.add(entry);
                allEntries.add(entry);
                // The same source tags as in sequential documents, overriding loader values under
                // the same keys, but no entryId default is added here.
                Map<String, String> metadata = new LinkedHashMap<>(loaded.metadata());
                metadata.put(SOURCE_METADATA_KEY, source.name());
                metadata.put(HierarchyMetadata.SOURCE, source.name());
                metadata.put(TemporalMetadata.SOURCE, source.name());
                documentMetadata.put(doc.id(), metadata);
                // Null or blank origins are not recorded, so later lookups for such ids find
                // nothing.
                if (doc.origin() != null && !doc.origin().isBlank()) {
                    documentOrigins.put(doc.id(), doc.origin());
                }
                if (source.type() == Knowledge.Type.FILE) {
                    // Only FILE sources feed the graph corpus; a null origin becomes an empty
                    // string.
                    graphDocuments.add(new FileGraphCorpus.Document(
                            source.name(), doc.id(), doc.content(),
                            doc.origin() == null ? "" : doc.origin()));
                }
            }
        }
        if (enabledSourceCount > 0 && loadableSourceCount == 0) {
            throw new IllegalArgumentException("Role " + roleClass.getSimpleName()
                    + " declares enabled knowledge sources but none has a registered SourceLoader: "
                    + sourcesWithoutLoaders
                    + ". Registered knowledge types: " + SourceLoaderRegistry.registeredTypes());
        }

        if (deferIndexes) {
            // The deferred binding carries the partitions, origins, metadata, embedding function,
            // a fresh result cache and the unit count, but no index bundle, vectors, hierarchy or
            // temporal index, and an empty embedding compatibility.
            RoleRagBinding binding = new RoleRagBinding(roleClass, key.builderSources(),
                    key.indexOwner(), "", vectorBackendResolver, null, Map.of(),
                    immutablePartitions(entriesBySource), Map.of(), documentOrigins,
                    documentMetadata, null, null, embeddingFunction,
                    new RetrievalResultCache(RetrievalResultCache.DEFAULT_MAX_ENTRIES, clock),
                    allEntries.size());
            binding.sourceSnapshots = Map.copyOf(snapshots);
            binding.boundSources = List.copyOf(sources);
            binding.declaredEpoch = declaredEpoch;
            binding.failedSources = Collections.unmodifiableMap(failures);
            // Captured now so the later index build reuses the vectors handed to this build
            // instead of falling back to the role's carry-over.
            VectorCarryOver priorVectors = prior.vectors();
            // Builds the indexes later from the loads settled here.
            binding.indexInitializer = () -> {
                // The initializer reads sourceSnapshots and failedSources when it runs. Because
                // its prior is complete, nothing is loaded again: the index build sees exactly the
                // sources settled here, and failures stay failed.
                RoleRagBinding index = build(key, clock, embeddingFunction, loaderResolver,
                        vectorBackendResolver, false,
                        // HANDOVER: the index build holds its graph documents for
                        // registerCorpus instead of registering them itself.
                        PriorLoad.complete(binding.sourceSnapshots, binding.failedSources,
                                priorVectors), GraphMode.HANDOVER);
                try {
                    // The flag is true when this build was SUPERSEDING or HANDOVER, and false only
                    // for OWNED.
                    binding.registerCorpus(index, graphMode != GraphMode.OWNED);
                    return index;
                } catch (RuntimeException indexFailure) {
                    // An owned index is rolled back before the failure propagates.
                    if (!key.indexOwner().isEmpty()) {
                        // Only an owned index, one with a non-empty owner, is rolled back;
                        // otherwise the failure just propagates.
                        rollback(index.allSources, indexFailure);
                    }
                    throw indexFailure;
                }
            };
            return binding;
        }

        Map<String, float[]> vectorsById = new LinkedHashMap<>();
        // Vectors handed over by the prior take precedence; otherwise the role's carried-over
        // vectors are tried, and with neither, everything is embedded.
        VectorCarryOver carryOver = prior.vectors() != null
                ? prior.vectors()
                : carriedOverVectors(roleClass);
        // compatibleWith yields vectors keyed by content hash for this embedding function; an
        // empty result switches reuse off for the whole loop.
        Map<String, float[]> reusable = carryOver == null
                ? Map.of() : carryOver.compatibleWith(embeddingFunction);
        int reused = 0;
        // Example: with ten entries, seven of whose content hashes appear in reusable, those seven
        // take the stored vectors and three are embedded, and the log reports 7 of 10 reused and 3
        // embedded. Entries with identical content share one reused vector, and an embedding
        // function returning null fails the build.
        for (MemoryEntry entry : allEntries) {
            float[] known = reusable.isEmpty() ? null : reusable.get(contentHash(entry.content()));
            if (known != null) {
                reused++;
                vectorsById.put(entry.id(), known);
            } else {
                vectorsById.put(entry.id(),
                        Objects.requireNonNull(embeddingFunction.embed(entry.content()),
                                "EmbeddingFunction result"));
            }
        }
        if (reused > 0) {
            logger.info("Rebuilt binding for {}: reused {} of {} vectors from {}, embedded {}",
                    roleClass.getSimpleName(), reused, allEntries.size(),
                    prior.vectors() != null
                            ? "the binding it replaces" : "the role's carried-over vectors",
                    allEntries.size() - reused);
        }
        // The first entry's vector length describes the embedding, 128 with the hash embedding;
        // with no entries the length passed is 0.
        float[] firstEmbedding = allEntries.isEmpty() ? null : vectorsById.get(allEntries.getFirst().id());
        String embeddingCompatibility = embeddingCompatibility(embeddingFunction,
                firstEmbedding == null ? 0 : firstEmbedding.length);
        // The index is managed exactly when the owner is non-empty; from here on, any failure
        // rolls that owned index back before rethrowing.
        IndexBundle allSources = buildIndexes(indexScope(key.indexOwner(), roleClass,
                        List.of(), embeddingCompatibility, ""), allEntries, embeddingFunction,
                vectorBackendResolver, !key.indexOwner().isEmpty(), vectorsById);
        try {
            List<RetrievedDocument> indexedDocuments = buildRetrievedDocuments(allEntries,
                    documentOrigins, documentMetadata);
            // Both indexes are built from one document list that already carries the origins and
            // metadata.
            HierarchyIndex hierarchyIndex = new HierarchyIndex(indexedDocuments);
            TemporalIndex temporalIndex = new TemporalIndex(indexedDocuments);
            int ingested = allEntries.size();
            RoleRagBinding binding = new RoleRagBinding(roleClass, key.builderSources(), key.indexOwner(),
                    embeddingCompatibility,
                    vectorBackendResolver, allSources, vectorsById,
                    immutablePartitions(entriesBySource), Map.of(), documentOrigins,
                    documentMetadata, hierarchyIndex, temporalIndex, embeddingFunction,
                    new RetrievalResultCache(RetrievalResultCache.DEFAULT_MAX_ENTRIES, clock),
                    ingested);
            binding.sourceSnapshots = Map.copyOf(snapshots);
            binding.boundSources = List.copyOf(sources);
            binding.declaredEpoch = declaredEpoch;
            binding.failedSources = Collections.unmodifiableMap(failures);
            // A graph corpus exists only when at least one FILE source produced a snapshot.
            if (loadableFileSource) {
                if (graphMode != GraphMode.HANDOVER) {
                    binding.registerGraphCorpus(graphDocuments, graphMode == GraphMode.SUPERSEDING);
                } else {
                    // Held for whichever binding registers the corpus.
                    synchronized (binding.corpusLock) {
                        // HANDOVER keeps the documents instead of registering them, so that the
                        // deferred binding's registerCorpus can register them itself.
                        binding.pendingGraphDocuments = List.copyOf(graphDocuments);
                    }
                }
            }
            // The logged source count is the size of the whole source list, disabled sources
            // included, while the document count covers only ingested entries.
            if (logger.isInfoEnabled()) {
                logger.info("RoleRagBinding for {}: {} document(s) ingested from {} source(s)",
                        roleClass.getSimpleName(), ingested, sources.size());
            }
            return binding;
        } catch (RuntimeException failure) {
            // An owned index is rolled back before the failure reaches the caller.
            if (!key.indexOwner().isEmpty()) {
                rollback(allSources, failure);
            }
            throw failure;
        }
    }

    /**
     * Only IllegalArgumentException is translated, through invalidSourceConfiguration; any other
     * runtime exception from loading propagates unchanged.
     */
    private static List<ChunkingSourceLoader.LoadedChunk> loadChunks(
            SourceLoader loader, KnowledgeSourceConfig source) {
        try {
            return ChunkingSourceLoader.load(loader, source);
        } catch (IllegalArgumentException invalid) {
            throw invalidSourceConfiguration(invalid);
        }
    }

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
                String entryId = document.metadata()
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
        return PROGRAMMATIC_SCOPE_PREFIX + Objects.requireNonNull(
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
        return PROGRAMMATIC_OWNER_PREFIX + HexFormat.of().formatHex(digest.digest()) + "-l"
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
        // VECTOR_SCHEMA_VERSION leads the digest, ahead of the provider fields.
        updateDigest(digest, VECTOR_SCHEMA_VERSION);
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
        if (Boolean.parseBoolean(System.getProperty(ACKNOWLEDGE_HASH_EMBEDDING_PROPERTY))) return;
        // compareAndSet lets exactly one thread win per role class, so concurrent first calls
        // still log only once.
        if (!HASH_EMBEDDING_WARNED.get(roleClass).compareAndSet(false, true)) return;
        logger.warn("No EmbeddingFunction provider is installed; retrieval is using the "
                + "bundled hash embedding, which ranks by token overlap rather than meaning. "
                + "@Search(strategy = {}) on {} will behave lexically. Install an "
                + "EmbeddingFunction provider, or use strategy = KEYWORD if lexical matching "
                + "is intended. To keep the hash embedding deliberately, set "
                + "-Dzalsavan.rag.acknowledgeHashEmbedding=true.",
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
