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
import com.zalsavan.cancellation.CancellationToken;
import com.zalsavan.intelligence.rag.RAGStrategy;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.intelligence.rag.graph.FileGraphCorpus;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyIndex;
import com.zalsavan.intelligence.rag.temporal.TemporalIndex;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.SequentialConfig;

import java.lang.ref.SoftReference;
import java.nio.channels.ClosedByInterruptException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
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

    /**
     * Passed together with CACHE into cachedOrBuild; the shown code reads neither its keys nor its
     * values.
     */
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

    /**
     * Package-visible constant that the shown code does not read.
     */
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

}
