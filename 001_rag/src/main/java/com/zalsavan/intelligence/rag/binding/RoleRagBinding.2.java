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
package com.zalsavan.intelligence.rag.binding;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;

import java.lang.ref.SoftReference;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A binding is never rebuilt in place. A reload, refresh or redeclaration produces a fresh
 * instance, and publish swaps it in, so the state a caller already leased stays unchanged.
 */
public final class RoleRagBinding {

    private static final Logger logger = LoggerFactory.getLogger(RoleRagBinding.class);

    /**
     * One binding per key. Replacement goes through CACHE.replace(key, this, fresh), so only the
     * binding currently mapped can install its successor.
     */
    private static final Map<BindingKey, RoleRagBinding> CACHE = new ConcurrentHashMap<>();

    /**
     * What a rebuild starts from: the snapshots already loaded, the failures already recorded, whether sources not in
     * {@link #loaded} are to be loaded by the build, and the vectors carried over from the binding being replaced.
     */
    private record PriorLoad(
            Map<String, ChunkingSourceLoader.LoadedSource> loaded,
            Map<String, RetrievalException> failed,
            boolean loadsTheRest,
            VectorCarryOver vectors) {

        /** Nothing loaded yet: the build loads every source itself. */
        static final PriorLoad NONE = new PriorLoad(Map.of(), Map.of(), true, null);

        /** Every source the build uses is already here; no vectors are carried over. */
        static PriorLoad complete(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                                  Map<String, RetrievalException> failed) {
            return new PriorLoad(loaded, failed, false, null);
        }

        /** Every source the build uses is already here, with the vectors carried over. */
        static PriorLoad complete(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                                  Map<String, RetrievalException> failed, VectorCarryOver vectors) {
            return new PriorLoad(loaded, failed, false, vectors);
        }

        /** After a declaration change: the kept sources are here, the build loads the rest. */
        static PriorLoad redeclared(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                                    Map<String, RetrievalException> failed, VectorCarryOver vectors) {
            return new PriorLoad(loaded, failed, true, vectors);
        }
    }

    /** Per role, a counter that moves on each invalidation; a publish checks it has not moved since its build began. */
    private static final ClassValue<AtomicLong> INVALIDATION_GENERATIONS = new ClassValue<>() {
        @Override
        protected AtomicLong computeValue(Class<?> type) {
            // ClassValue computes this once per role class, so every binding of the same role
            // shares one counter that starts at zero.
            return new AtomicLong();
        }
    };

    /** How a rebuilt binding relates to the graph of the binding it replaces. */
    private enum GraphMode {
        OWNED,
        SUPERSEDING,
        HANDOVER
    }

    /** Per role, the vectors of the last replaced binding, held softly so they can be dropped under memory pressure. */
    private static final ClassValue<AtomicReference<SoftReference<VectorCarryOver>>> VECTOR_CARRY_OVER = new ClassValue<>() {
        @Override
        protected AtomicReference<SoftReference<VectorCarryOver>> computeValue(Class<?> type) {
            // Empty until a publish stores a non-empty carry-over. The SoftReference may later
            // yield null once the garbage collector clears it.
            return new AtomicReference<>();
        }
    };

    /** The role this binding belongs to. */
    private final Class<?> roleClass;
    /** The sources handed in by the builder. */
    private final List<KnowledgeSourceConfig> builderSources;
    /** The owner of the index this binding borrows, or {@code ""} when it owns its own; such a binding is not refreshed. */
    private final String indexOwner;
    /** The chunked content read from each source on the last load. */
    private volatile Map<String, ChunkingSourceLoader.LoadedSource> sourceSnapshots = Map.of();

    /** When each source's content was last checked for a refresh. */
    private volatile Map<String, Instant> refreshChecked = Map.of();

    /** Why a source could not be refreshed, by source name. */
    private volatile Map<String, RetrievalException> refreshFailures = Map.of();

    /** The last fault seen while reading the declarations during a refresh, carried to the next binding. */
    private volatile String declarationsFault;
    /** Sources that could not be loaded, by name. */
    private volatile Map<String, RetrievalException> failedSources = Map.of();
    /**
     * refreshes() only lets a binding refresh while this count is zero or more.
     */
    private final AtomicInteger leases = new AtomicInteger();
    /**
     * Once set, reload and redeclare stop early and publish refuses to replace this binding.
     */
    private volatile boolean retired;
    /**
     * Set by publish under corpusLock, just before the cache entry is swapped to the successor.
     */
    private volatile boolean replaced;
    private final Object corpusLock = new Object();
    /** Held while this binding is refreshed or redeclared. */
    private final ReentrantLock reloadLock = new ReentrantLock();
    /**
     * Null for a binding that was never cached. refreshes() is then false, and dueRefreshes reads
     * the declarations from builderSources instead of the key.
     */
    private BindingKey cacheKey;
    /**
     * Given a graph mode and a PriorLoad, it builds the successor. publish copies it into fresh so
     * the successor can be rebuilt the same way.
     */
    private BiFunction<GraphMode, PriorLoad, RoleRagBinding> rebuild;
    /**
     * Maps a source type to its loader. loadFailedSources and rereadable both look loaders up
     * here.
     */
    private Function<Knowledge.Type, Optional<SourceLoader>> reloadLoaders;
    /**
     * Supplies "now" to dueRefreshes when it compares against each source's last check.
     */
    private Clock reloadClock;
    /**
     * carryRefreshState stamps this instant on every loaded source of a successor that has no
     * earlier check to keep.
     */
    private volatile Instant lastLoadAttempt;
    /**
     * A rebuild is accepted only when its bound sources equal the list expected: this one for a
     * reload, the declared list for a redeclaration.
     */
    private volatile List<KnowledgeSourceConfig> boundSources = List.of();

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
        Map<String, RetrievalException> stillFailing = new java.util.TreeMap<>(retried.failed());
        failedSources.forEach((name, previous) -> {
            if (!retried.loaded().containsKey(name)) {
                stillFailing.putIfAbsent(name, previous);
            }
        });
        // complete, so the build gets no leave to load any other source.
        return PriorLoad.complete(retried.loaded(), java.util.Collections.unmodifiableMap(stillFailing));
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
        Map<String, RetrievalException> stillFailing = new java.util.TreeMap<>(retried.failed());
        // Each rejected source is removed from the loads, and its failure is replaced by the
        // configuration failure, even if the retry reported one already.
        invalid.forEach((name, problem) -> {
            loaded.remove(name);
            stillFailing.put(name, invalidSourceConfiguration(problem));
        });
        return PriorLoad.complete(Map.copyOf(loaded),
                java.util.Collections.unmodifiableMap(stillFailing));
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
        Map<String, RetrievalException> recorded = new java.util.TreeMap<>(failedSources);
        // A source that fails again has its recorded failure replaced by the newer one.
        recorded.putAll(seen);
        failedSources = java.util.Collections.unmodifiableMap(recorded);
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
        Map<String, RetrievalException> failures = new java.util.TreeMap<>();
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
        fresh.refreshFailures = java.util.Collections.unmodifiableMap(failures);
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
        Set<String> redeclaredNames = new java.util.TreeSet<>();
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
}
