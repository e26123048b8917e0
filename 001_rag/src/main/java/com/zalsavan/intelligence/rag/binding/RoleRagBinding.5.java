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
package com.zalsavan.intelligence.rag.binding;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.cancellation.CancellationToken;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.SequentialConfig;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RoleRagBinding {

    private static final Logger logger = LoggerFactory.getLogger(RoleRagBinding.class);

    /**
     * The prior load a build starts from: the sources already loaded, the ones
     * that failed, whether the remaining sources are loaded as well, and any
     * vectors carried over.
     */
    private record PriorLoad(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                             Map<String, RetrievalException> failed,
                             boolean loadsTheRest,
                             VectorCarryOver vectors) {

        /**
         * Starting point for a build from scratch: nothing loaded, nothing failed, no carried
         * vectors, and loadsTheRest set so every source is loaded.
         */
        static final PriorLoad NONE = new PriorLoad(Map.of(), Map.of(), true, null);

        /**
         * Prior load that already covers every source, so loadsTheRest is false and the build
         * loads nothing more.
         */
        static PriorLoad complete(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                                  Map<String, RetrievalException> failed) {
            return new PriorLoad(loaded, failed, false, null);
        }

        static PriorLoad complete(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                                  Map<String, RetrievalException> failed,
                                  VectorCarryOver vectors) {
            return new PriorLoad(loaded, failed, false, vectors);
        }

        /**
         * Keeps the loaded and failed sources and the vectors, but still loads the sources not yet
         * covered, unlike complete.
         */
        static PriorLoad redeclared(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                                    Map<String, RetrievalException> failed,
                                    VectorCarryOver vectors) {
            return new PriorLoad(loaded, failed, true, vectors);
        }
    }

    /**
     * One counter per role class, created lazily on first get. cachedOrBuild reads it before
     * building and throws the build away if the value moved in the meantime.
     */
    private static final ClassValue<AtomicLong> INVALIDATION_GENERATIONS = new ClassValue<>() {
        @Override
        protected AtomicLong computeValue(Class<?> type) {
            return new AtomicLong();
        }
    };

    private enum GraphMode { OWNED, SUPERSEDING, HANDOVER }

    private final Class<?> roleClass;
    private final List<KnowledgeSourceConfig> builderSources;
    /**
     * Its key set is what checkedNow stamps as checked, so every source with ordered documents
     * gets a check time.
     */
    private final Map<String, List<RetrievedDocument>> orderedDocumentsBySource;
    /**
     * These volatile maps are swapped whole rather than changed in place, so a reader sees either
     * the old map or the new one.
     */
    private volatile Map<String, ChunkingSourceLoader.LoadedSource> sourceSnapshots = Map.of();
    /**
     * Source name to the instant of its last refresh check; refreshedSequential compares it
     * against the source's refresh interval.
     */
    private volatile Map<String, Instant> refreshChecked = Map.of();
    private volatile Map<String, RetrievalException> refreshFailures = Map.of();
    private volatile String declarationsFault;
    /**
     * Serializes syncs of one binding. A sync either waits for it or, with tryLock, leaves the
     * binding to whoever holds it.
     */
    private final ReentrantLock reloadLock = new ReentrantLock();
    /**
     * Set right after construction, by cachedOrBuild or checkedNow, before the binding is put in a
     * shared map.
     */
    private BindingKey cacheKey;
    private BiFunction<GraphMode, PriorLoad, RoleRagBinding> rebuild;
    private Function<Knowledge.Type, Optional<SourceLoader>> reloadLoaders;
    private Clock reloadClock;
    private volatile Instant lastLoadAttempt;
    /**
     * Manifest from the last file reconcile. While it is null, refreshedSequential does no file
     * sync for this binding.
     */
    private volatile FileManifest sequentialManifest;
    /**
     * The sources the binding was built from, compared against the current single declaration to
     * spot a changed declaration.
     */
    private volatile List<KnowledgeSourceConfig> boundSources = List.of();

    /**
     * Both parts are required non-null, so key equality and hashing never see a null part.
     */
    private record SequentialBindingKey(BindingKey binding, String source) {
        private SequentialBindingKey {
            Objects.requireNonNull(binding, "binding");
            Objects.requireNonNull(source, "source");
        }
    }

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
                return ((ScopedState) scope.state(
                        ScopedState.class, ScopedState::new))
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
            return ((ScopedState) scope.state(ScopedState.class, ScopedState::new))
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
            // After eight replaced passes the sync gives up. It counts the source as failed only
            // for any-interval syncs that would have had work to do.
            if (pass > 8) {
                if (anyInterval && listedBySync(key, holding, loaders)) {
                    tally.failed(Set.of(key.source()));
                    logger.warn("Sequential knowledge '{}' on {} was not synced: its held binding was replaced on each of {} passes; it may not hold what its files and declaration make",
                            key.source(), key.binding().roleClass().getSimpleName(), 8);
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

}
