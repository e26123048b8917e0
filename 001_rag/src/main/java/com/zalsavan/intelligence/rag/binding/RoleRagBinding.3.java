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
package com.zalsavan.intelligence.rag.binding;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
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
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RoleRagBinding {

    private static final Logger logger = LoggerFactory.getLogger(com.zalsavan.intelligence.rag.binding.RoleRagBinding.class);

    /**
     * Maps each binding key to the binding currently in service; refresh compares this entry with
     * itself before doing any work.
     */
    private static final Map<BindingKey, RoleRagBinding> CACHE = new ConcurrentHashMap<>();

    /**
     * What an earlier load left behind: the loaded snapshots, the failed sources,
     * whether the remaining sources still have to be loaded, and the vectors to
     * carry over.
     */
    private record PriorLoad(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
            Map<String, RetrievalException> failed, boolean loadsTheRest, VectorCarryOver vectors) {

        /**
         * Nothing is loaded or failed yet, every source still has to be loaded, and no vectors are
         * carried over.
         */
        static final PriorLoad NONE = new PriorLoad(Map.of(), Map.of(), true, null);

        /**
         * Marks the load as finished: loadsTheRest is false, so no further sources are loaded.
         */
        static PriorLoad complete(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                Map<String, RetrievalException> failed) {
            return new PriorLoad(loaded, failed, false, null);
        }

        static PriorLoad complete(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                Map<String, RetrievalException> failed, VectorCarryOver vectors) {
            return new PriorLoad(loaded, failed, false, vectors);
        }

        /**
         * Keeps what was loaded and the vectors, but still asks for the remaining sources to be
         * loaded.
         */
        static PriorLoad redeclared(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                Map<String, RetrievalException> failed, VectorCarryOver vectors) {
            return new PriorLoad(loaded, failed, true, vectors);
        }
    }

    /**
     * Per-role counter that refresh reads under the role lifecycle lock before reading any source,
     * and hands to publish with the source generations.
     */
    private static final ClassValue<AtomicLong> INVALIDATION_GENERATIONS = new ClassValue<>() {
        @Override
        protected AtomicLong computeValue(Class<?> type) {
            return new AtomicLong();
        }
    };

    /**
     * Per-role queue of bindings waiting for cleanup; an entry stays here when its cleanup throws.
     */
    private static final ClassValue<ConcurrentLinkedQueue<RetiredBinding>> RETIRED_BINDINGS = new ClassValue<>() {
        @Override
        protected ConcurrentLinkedQueue<RetiredBinding> computeValue(Class<?> type) {
            return new ConcurrentLinkedQueue<>();
        }
    };

    /**
     * Passed to rebuild; refresh always passes HANDOVER.
     */
    private enum GraphMode {
        OWNED, SUPERSEDING, HANDOVER
    }

    private final Class<?> roleClass;
    /**
     * An empty owner makes retirement non-destructive: the binding is abandoned instead of closed.
     */
    private final String indexOwner;

    /**
     * Generation gate, independent of binding leases. Building the indexed
     * delegate takes the exclusive side; direct retrieval takes the shared side.
     */
    private final ReentrantReadWriteLock graphLifecycleLock = new ReentrantReadWriteLock();
    /**
     * When set, indexed, requireActiveGeneration and directDocuments throw ENGINE_CLOSED.
     */
    private final AtomicBoolean graphRetired = new AtomicBoolean();
    private volatile Map<String, ChunkingSourceLoader.LoadedSource> sourceSnapshots = Map.of();
    /** When each source was last checked, successfully or not: the next check
     * waits for the refresh interval instead of happening on every entry. */
    private volatile Map<String, Instant> refreshChecked = Map.of();
    /** What made each failing source fail on its last check, so that a persisting
     * fault is warned about once rather than on every retry. */
    private volatile Map<String, RetrievalException> refreshFailures = Map.of();
    /**
     * The fault with which the declarations were last refused, so a persisting
     * declaration fault is warned about once instead of on every admission.
     */
    private volatile String declarationsFault;
    /** Load failures of the current corpus, by source name. */
    private volatile Map<String, RetrievalException> failedSources = Map.of();
    /** Builds the indexed delegate on first use; cleared once it has run. */
    private volatile Supplier<RoleRagBinding> indexInitializer;
    /** The indexed delegate, once built. */
    private volatile RoleRagBinding indexedDelegate;
    /**
     * Number of active leases; any negative value refuses new leases, and Integer.MIN_VALUE marks
     * a binding that has been released.
     */
    private final AtomicInteger leases = new AtomicInteger();
    /**
     * Set before the lease count is swapped to Integer.MIN_VALUE, so the last release can see it
     * and clean up.
     */
    private volatile boolean retired;
    /** Held while a reload settles; {@link #leaseSettled} waits for it. */
    private final ReentrantLock reloadLock = new ReentrantLock();
    /**
     * refresh relies on these four fields: the key for the cache check, the loader lookup per
     * source type, the clock for check times, and rebuild for a changed corpus.
     */
    private BindingKey cacheKey;
    private BiFunction<GraphMode, PriorLoad, RoleRagBinding> rebuild;
    private Function<Knowledge.Type, Optional<SourceLoader>> reloadLoaders;
    private Clock reloadClock;
    /**
     * refresh compares a rebuilt binding's list with this one before it publishes.
     */
    private volatile List<KnowledgeSourceConfig> boundSources = List.of();

    /**
     * A binding queued for cleanup, together with whether that cleanup closes it or only abandons
     * it.
     */
    private record RetiredBinding(RoleRagBinding binding, boolean destructive) {
        private RetiredBinding {
            Objects.requireNonNull(binding, "binding");
        }

        /**
         * Closes when destructive, which releaseRetired and retireUnlessLeased decide by a
         * non-empty indexOwner; otherwise abandons.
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
        refreshFailures = java.util.Collections.unmodifiableMap(recorded);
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
        int named = Math.min(paths.size(), 10);
        String more = paths.size() > named ? ", and " + (paths.size() - named) + " more" : "";
        String message = paths.size()
                + " file(s) of the FILE knowledge source could not be read; one read before keeps its previous content: "
                + String.join(", ", paths.subList(0, named)) + more;
        return new RetrievalException(RetrievalException.Reason.SOURCE_LOADING, message,
                new UnreadFiles(message, paths));
    }

    /** A cause that carries every path of an incomplete FILE read, sorted. */
    private static final class UnreadFiles extends RuntimeException {
        private final String[] paths;

        UnreadFiles(String message, List<String> paths) {
            // No suppression and no stack trace are recorded, because this cause only carries the
            // message and the paths.
            super(message, null, false, false);
            // The TreeSet sorts the paths and drops duplicates.
            this.paths = new TreeSet<>(paths).toArray(String[]::new);
        }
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
        var causes = new java.util.LinkedHashMap<String, String>();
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
        if (current == 1 && retired && leases.compareAndSet(0, Integer.MIN_VALUE)) {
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
        return leases.get() == Integer.MIN_VALUE;
    }

    private static void retireDeferred(RoleRagBinding binding) {
        // Cleanup runs at once only when no lease is held; otherwise the last release triggers it.
        binding.retired = true;
        if (binding.leases.compareAndSet(0, Integer.MIN_VALUE)) {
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
        if (binding.leases.compareAndSet(0, Integer.MIN_VALUE)) {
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
}
