/*
 * Caches retrieval results per Key with a time-to-live, least-recently-used eviction past
 * maxEntries, and one shared load per key at a time. getOrLoadPayload checks entries under the
 * cache lock; on a miss it either joins the key's current Flight or creates one. The creator runs
 * the loader inline or on a virtual thread. Every caller then waits on the flight's shared result
 * through await, which layers the caller's own cancellation token and deadline on a private waiter
 * future. releaseWaiter, clear and cancelInFlightLoads retire flights or bump a generation counter
 * so that a load finishing late does not store its result. failureFallback serves expired entries
 * tagged with stale provenance, and Key builds the digest-based identity that decides which
 * requests share an entry.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationToken;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.rag.RetrievalConfig;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievalRequest;
import com.zalsavan.rag.RetrievalScope;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Thread-safe role-scoped retrieval cache with bounded LRU eviction and single-flight loading.
 *
 * <p>Cache keys include the request scope, metadata filters and query attributes.
 * Failed loads are not cached, and a waiter can bound its own wait without cancelling the shared
 * load for other callers.</p>
 */
final class RetrievalResultCache {

    /**
     * Entry bound used by the no-argument constructor; with it the in-flight bound resolves to
     * min(256, 64) = 64.
     */
    static final int DEFAULT_MAX_ENTRIES = 256;
    /**
     * Default upper bound on concurrently executing detached shared loaders.
     */
    static final int DEFAULT_MAX_IN_FLIGHT_LOADS = 64;
    /**
     * failureFallback writes this metadata key, with STALE_FALLBACK_PROVENANCE as its value, into
     * every document it returns.
     */
    static final String PROVENANCE_METADATA_KEY = "zalsavan.retrieval.provenance";
    static final String STALE_FALLBACK_PROVENANCE = "stale-cache";
    /**
     * Used by normalizeQuery, so queries that differ only in runs of whitespace map to the same
     * query digest.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * armDeadline never schedules a task further out than this, so a deadline one hour away is
     * rechecked about 120 times instead of being held by one long-lived task.
     */
    private static final Duration DEADLINE_RECHECK_INTERVAL = Duration.ofSeconds(30);
    /**
     * Static, so a single deadline thread serves every cache instance in the process.
     */
    private static final ScheduledThreadPoolExecutor DEADLINE_SCHEDULER = deadlineScheduler();
    /**
     * Receives the stored IdentityTokenReference keys once their tokens are garbage collected;
     * expungeCollectedTokens drains it.
     */
    private static final ReferenceQueue<CancellationToken> TOKEN_REFERENCE_QUEUE = new ReferenceQueue<>();
    /**
     * Shared by all instances and guarded by synchronizing on the map itself, not by the instance
     * lock. Each token identity gets one CancellationWaiters entry and one onCancel hook.
     */
    private static final Map<IdentityTokenReference, CancellationWaiters> CANCELLATION_WAITERS =
            new HashMap<>();

    private final int maxEntries;
    private final int maxInFlightLoads;
    private final Clock clock;
    /**
     * Guards entries, inFlight, activeLoads and generation, plus each Flight's waiter count,
     * loader thread and retired flag.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Access-ordered: get moves an entry to the tail, so the first key in iteration order is the
     * least recently used one, which evictOverflow removes.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * At most one current flight per key. Later callers for that key coalesce onto it until it
     * completes, fails, is retired or is cleared.
     */
    private final Map<Key, Flight> inFlight = new HashMap<>();
    // Loads still running, including retired ones no longer in inFlight. The detached bound is
    // checked against this set under the same lock.
    private final Set<Flight> activeLoads = new HashSet<>();
    /**
     * Hit and miss counters are incremented outside any critical section they depend on; stats
     * sums them under the lock.
     */
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final LongAdder evictions = new LongAdder();
    private final LongAdder coalescedMisses = new LongAdder();
    private final LongAdder staleFallbacks = new LongAdder();
    /**
     * Each Flight records the value at creation. clear and cancelInFlightLoads increment it, so a
     * load started earlier fails the generation check in completeLoad: its waiters still get the
     * payload, but it is not cached.
     */
    private long generation;

    RetrievalResultCache() {
        this(DEFAULT_MAX_ENTRIES, Clock.systemUTC());
    }

    /**
     * The in-flight bound follows the entry bound when that is smaller, e.g. maxEntries 10 gives
     * maxInFlightLoads 10.
     */
    RetrievalResultCache(int maxEntries, Clock clock) {
        this(maxEntries, Math.min(maxEntries, DEFAULT_MAX_IN_FLIGHT_LOADS), clock);
    }

    /**
     * Zero or negative bounds are rejected before any field is assigned.
     */
    RetrievalResultCache(int maxEntries, int maxInFlightLoads, Clock clock) {
        if (maxEntries <= 0) {
            throw new IllegalArgumentException("retrieval cache maxEntries must be positive: "
                    + maxEntries);
        }
        if (maxInFlightLoads <= 0) {
            throw new IllegalArgumentException(
                    "retrieval cache maxInFlightLoads must be positive: " + maxInFlightLoads);
        }
        this.maxEntries = maxEntries;
        this.maxInFlightLoads = maxInFlightLoads;
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Wraps a list loader so candidateCount equals the number of documents returned. The load is
     * not detached, so it runs on the calling thread with no cancellation or deadline.
     */
    Lookup getOrLoad(Key key,
                     Duration ttl,
                     Supplier<List<RetrievedDocument>> loader) {
        Objects.requireNonNull(loader, "loader");
        return getOrLoadPayload(key, ttl, () -> {
            List<RetrievedDocument> documents = loader.get();
            return new Payload(documents, documents.size());
        });
    }

    /**
     * Non-detached variant: the loader ignores the flight's token and runs inline on whichever
     * caller creates the flight, and this path is not counted against maxInFlightLoads.
     */
    Lookup getOrLoadPayload(Key key,
                            Duration ttl,
                            Supplier<Payload> loader) {
        Objects.requireNonNull(loader, "loader");
        return getOrLoadPayload(key, ttl, CancellationToken.none(), Optional.empty(),
                ignored -> loader.get(), false);
    }

    /**
     * Detached variant: the creating caller starts the loader on a virtual thread, and every
     * caller waits with its own token and optional deadline. New flights are subject to the
     * maxInFlightLoads limit.
     */
    Lookup getOrLoadPayload(Key key,
                            Duration ttl,
                            CancellationToken callerCancellation,
                            Optional<Instant> deadline,
                            Function<CancellationToken, Payload> loader) {
        return getOrLoadPayload(key, ttl, callerCancellation, deadline, loader, true);
    }

    private Lookup getOrLoadPayload(Key key,
                                    Duration ttl,
                                    CancellationToken callerCancellation,
                                    Optional<Instant> deadline,
                                    Function<CancellationToken, Payload> loader,
                                    boolean detached) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(ttl, "ttl");
        Objects.requireNonNull(callerCancellation, "callerCancellation");
        Objects.requireNonNull(deadline, "deadline");
        Objects.requireNonNull(loader, "loader");
        // A zero TTL would make an entry expire the instant it is stored, so only strictly
        // positive durations pass.
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("retrieval cache TTL must be positive: " + ttl);
        }

        // True only for the caller that creates the flight; that caller alone starts the loader.
        boolean owner = false;
        Flight flight;
        lock.lock();
        try {
            Instant now = clock.instant();
            Entry cached = entries.get(key);
            // Expiry is exclusive: at exactly expiresAt the entry is a miss. Expired entries stay
            // in the map until replaced or evicted, which is what failureFallback relies on.
            if (cached != null && now.isBefore(cached.expiresAt())) {
                hits.increment();
                return lookup(cached.payload(), Status.HIT);
            }
            // Counted for both the creating and the joining caller; joiners are also counted in
            // coalescedMisses.
            misses.increment();

            flight = inFlight.get(key);
            if (flight == null) {
                // Only new detached flights are limited, and the count includes retired loads
                // still running. Joining an existing flight is never rejected, and a rejected
                // caller has already been counted as a miss.
                if (detached && detachedFlightCount() >= maxInFlightLoads) {
                    throw new RejectedExecutionException(
                            "Concurrent detached retrieval cache load limit reached: "
                                    + maxInFlightLoads);
                }
                flight = new Flight(generation, detached);
                inFlight.put(key, flight);
                activeLoads.add(flight);
                owner = true;
            } else {
                coalescedMisses.increment();
            }
            // Registering the waiter under the same lock as the lookup means releaseWaiter can
            // never see a zero count on a flight that a caller is about to join.
            flight.addWaiter();
        } finally {
            lock.unlock();
        }

        try {
            // A non-detached creator finishes the load before awaiting, so its await returns at
            // once. A detached creator only starts the thread and then waits like any joiner.
            if (owner && !detached) {
                completeLoad(key, ttl, flight, loader);
            } else if (owner) {
                startLoad(key, ttl, flight, loader);
            }
            Status status = owner ? Status.MISS : Status.COALESCED_MISS;
            // A timeout or cancellation thrown here fails only this caller's wait; the shared
            // flight keeps running for the others.
            return lookup(await(flight.result(), callerCancellation, deadline), status);
        } finally {
            // Runs on every exit, including rejection-free failures and timeouts. For a detached
            // flight, the last caller to leave cancels the load.
            releaseWaiter(key, flight);
        }
    }

    /**
     * Builds the loader thread unstarted so it can be published on the flight before it runs. The
     * body is wrapped with AgentContext.wrap.
     */
    private void startLoad(Key key,
                           Duration ttl,
                           Flight flight,
                           Function<CancellationToken, Payload> loader) {
        try {
            Thread loaderThread = Thread.ofVirtual().name("zalsavan-retrieval-cache-loader").unstarted(
                    AgentContext.wrap(() -> completeLoad(key, ttl, flight, loader)));
            // A caller may retire the flight before the loader thread is published. Check
            // retirement and publish the thread under one lock so cancellation cannot miss it.
            lock.lock();
            boolean retired;
            try {
                retired = flight.retired();
                if (!retired) {
                    flight.loaderThread(loaderThread);
                }
            } finally {
                lock.unlock();
            }
            // A retired flight, for example one retired by cancelInFlightLoads, never starts its
            // thread. Its result is failed here and it leaves activeLoads so quiescence can
            // complete.
            if (retired) {
                flight.result().completeExceptionally(new CancellationException(
                        "Retrieval cache flight retired"));
                finishLoad(flight);
                return;
            }
            // Started outside the lock, after the thread is visible to releaseWaiter and
            // cancelInFlightLoads for interruption.
            loaderThread.start();
        } catch (RuntimeException | Error startupFailure) {
            // Thread creation, registration, or start can fail before the loader body owns the
            // flight. Complete it here so callers cannot block forever on a never-started future.
            completeFailure(key, flight, startupFailure);
            // The exception is rethrown to the creating caller, while joiners see the same failure
            // through the flight's result.
            finishLoad(flight);
            throw startupFailure;
        }
    }

    /**
     * Runs the loader with the flight's token, checking cancellation before and after. It copies
     * the payload so later changes to the loader's lists cannot reach the cache, stores it if the
     * flight is still current, and then completes the shared result.
     */
    private void completeLoad(Key key,
                              Duration ttl,
                              Flight flight,
                              Function<CancellationToken, Payload> loader) {
        try {
            flight.cancellationToken().throwIfCancelled();
            Payload loaded = copyPayload(loader.apply(flight.cancellationToken()));
            flight.cancellationToken().throwIfCancelled();
            Instant expiresAt = clock.instant().plus(ttl);
            lock.lock();
            try {
                // remove(key, flight) only drops the mapping if it still points at this flight, so
                // a newer flight for the same key, created after clear, is left alone.
                boolean current = inFlight.remove(key, flight);
                // Retired or older-generation flights deliver their payload to waiters but never
                // write it into the cache.
                if (current && !flight.retired() && flight.generation() == generation) {
                    Entry replaced = entries.put(key, new Entry(loaded, expiresAt));
                    // Overwriting an existing, typically expired, entry for the key is counted as
                    // an eviction.
                    if (replaced != null) {
                        evictions.increment();
                    }
                    evictOverflow();
                }
            } finally {
                lock.unlock();
            }
            // Completed after unlocking, so dependent whenComplete actions run without the cache
            // lock. If the flight was already failed by cancelInFlightLoads, this call has no
            // effect.
            flight.result().complete(loaded);
        } catch (RuntimeException | Error failure) {
            // Failures are not cached: the mapping is dropped and every waiter receives this same
            // exception.
            completeFailure(key, flight, failure);
        } finally {
            finishLoad(flight);
        }
    }

    /**
     * Leaves entries untouched, so an expired entry for the key stays available to
     * failureFallback, and the next caller starts a fresh flight.
     */
    private void completeFailure(Key key,
                                 Flight flight,
                                 Throwable failure) {
        lock.lock();
        try {
            inFlight.remove(key, flight);
        } finally {
            lock.unlock();
        }
        flight.result().completeExceptionally(failure);
    }

    /**
     * Decrements the flight's waiter count. When the last caller leaves a detached flight that is
     * still loading, the flight is retired, unmapped, cancelled and its thread is interrupted.
     * Non-detached flights never reach that branch with an unfinished result, because their
     * creator completed the load before waiting.
     */
    private void releaseWaiter(Key key, Flight flight) {
        Thread loaderThread = null;
        boolean cancel = false;
        lock.lock();
        try {
            flight.removeWaiter();
            if (flight.detached()
                    && flight.waiters() == 0
                    && !flight.result().isDone()
                    && !flight.retired()) {
                // The retired flight stays in activeLoads until its loader returns, so it keeps
                // counting toward the detached limit.
                flight.retire();
                inFlight.remove(key, flight);
                loaderThread = flight.loaderThread();
                cancel = true;
            }
        } finally {
            lock.unlock();
        }
        // Cancelling and interrupting happen outside the lock because token callbacks run
        // arbitrary code.
        if (cancel) {
            flight.cancellationToken().cancel(
                    "all retrieval callers left the shared cache flight");
            if (loaderThread != null) {
                // The loader may not observe the cancellation token, so interrupt its thread too.
                loaderThread.interrupt();
            }
        }
    }

    /**
     * Linear scan under the lock. It includes retired detached loads, so abandoned loaders that
     * ignore cancellation still count toward the bound.
     */
    private long detachedFlightCount() {
        return activeLoads.stream().filter(Flight::detached).count();
    }

    /**
     * Called when a loader body ends or a load never starts. It removes the flight from the
     * detached bound and completes the quiescence future that cancelInFlightLoads combines.
     */
    private void finishLoad(Flight flight) {
        lock.lock();
        try {
            activeLoads.remove(flight);
        } finally {
            lock.unlock();
        }
        flight.quiescence().complete(null);
    }

    /**
     * Returns the expired entry for the key if it is no older than maxStaleness past expiry; a
     * null maxStaleness means no limit. With expiry at t and 5 minutes allowed: t+3m and exactly
     * t+5m return it, t+6m returns empty. Hit and miss counters are untouched, and the lookup
     * refreshes the entry's LRU position.
     */
    Optional<Lookup> failureFallback(Key key, Duration maxStaleness) {
        Objects.requireNonNull(key, "key");
        Payload cachedPayload;
        lock.lock();
        try {
            Entry cached = entries.get(key);
            if (cached == null) {
                return Optional.empty();
            }
            Instant now = clock.instant();
            if (now.isBefore(cached.expiresAt())) {
                return Optional.empty(); // still fresh, so not a fallback
            }
            if (maxStaleness != null
                    && now.isAfter(cached.expiresAt().plus(maxStaleness))) {
                return Optional.empty();
            }
            staleFallbacks.increment();
            cachedPayload = cached.payload();
        } finally {
            lock.unlock();
        }
        // Marking is done outside the lock on the payload obtained under it; the cached entry
        // keeps its unmarked documents.
        Payload stale = new Payload(
                markStaleFallback(cachedPayload.documents()),
                cachedPayload.candidateCount());
        return Optional.of(lookup(stale, Status.STALE_FALLBACK));
    }

    /**
     * Drops every entry, counting each one as an eviction. It forgets current flights so the next
     * caller starts a new load instead of joining an old one. Callers already waiting still
     * receive their old flight's result, which is not stored because of the generation bump.
     */
    void clear() {
        lock.lock();
        try {
            generation++;
            evictions.add(entries.size());
            entries.clear();
            // Active loaders stay tracked in activeLoads for quiescence.
            inFlight.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Taken under the lock so size and inFlight describe the same moment. inFlight excludes
     * retired loads that are still running.
     */
    Stats stats() {
        lock.lock();
        try {
            return new Stats(hits.sum(), misses.sum(), evictions.sum(),
                    coalescedMisses.sum(), staleFallbacks.sum(), entries.size(), inFlight.size());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Retires every running load, including ones already unmapped, and fails each shared result
     * with a CancellationException carrying the reason. The returned future completes once every
     * loader has reached finishLoad; with nothing active, allOf of an empty array is already
     * complete. Non-detached loads have no loader thread, so they only see the token cancellation.
     */
    CompletableFuture<Void> cancelInFlightLoads(String reason) {
        Objects.requireNonNull(reason, "reason");
        List<Flight> active;
        lock.lock();
        try {
            // Every active load, including ones already removed from inFlight, is retired and
            // awaited through its quiescence future.
            generation++;
            active = List.copyOf(activeLoads);
            active.forEach(Flight::retire);
            inFlight.clear();
        } finally {
            lock.unlock();
        }
        for (Flight flight : active) {
            flight.cancellationToken().cancel(reason);
            flight.result().completeExceptionally(new CancellationException(reason));
            Thread loaderThread = flight.loaderThread();
            if (loaderThread != null) {
                loaderThread.interrupt();
            }
        }
        CompletableFuture<?>[] completions =
                active.stream().map(Flight::quiescence).toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(completions);
    }

    /**
     * With maxEntries 2 holding A then B, a get of A followed by storing C removes B, the head of
     * the access order.
     */
    private void evictOverflow() {
        while (entries.size() > maxEntries) {
            Key eldest = entries.keySet().iterator().next();
            entries.remove(eldest);
            evictions.increment();
        }
    }

    /**
     * Waits on a private future that mirrors the shared result. A timeout, interrupt or caller
     * cancellation therefore completes only this waiter, never the shared result. A deadline at or
     * before now fails immediately, before anything is registered.
     */
    private Payload await(CompletableFuture<Payload> result,
                          CancellationToken callerCancellation,
                          Optional<Instant> deadline) {
        callerCancellation.throwIfCancelled();
        deadline.ifPresent(value -> {
            if (!clock.instant().isBefore(value)) {
                throw timeout(value);
            }
        });

        CompletableFuture<Payload> waiter = new CompletableFuture<>();
        // The shared result's callback holds the waiter only weakly, so an abandoned waiter is not
        // kept reachable by a long-running flight.
        WeakReference<CompletableFuture<Payload>> waiterReference = new WeakReference<>(waiter);
        result.whenComplete((payload, failure) -> {
            CompletableFuture<Payload> pending = waiterReference.get();
            if (pending == null || pending.isDone()) {
                return;
            }
            if (failure == null) {
                pending.complete(payload);
            } else {
                pending.completeExceptionally(failure);
            }
        });

        registerCancellation(callerCancellation, waiter);

        // Holds the currently armed recheck task; armDeadline replaces it on each rearm, and
        // completion of the waiter cancels whichever one is current.
        AtomicReference<ScheduledFuture<?>> deadlineTask = new AtomicReference<>();
        deadline.ifPresent(value -> armDeadline(waiterReference, value, deadlineTask));

        waiter.whenComplete((ignored, failure) -> {
            ScheduledFuture<?> scheduled = deadlineTask.getAndSet(null);
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        });

        try {
            // A waiter completed with a CancellationException makes get throw it directly; other
            // failures arrive wrapped in ExecutionException.
            return waiter.get();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and completes the waiter, so the deadline task is
            // cancelled and the cancellation registration drops it before the exception
            // propagates.
            Thread.currentThread().interrupt();
            CancellationException cancelled =
                    new CancellationException("Interrupted while awaiting retrieval result");
            cancelled.initCause(interrupted);
            waiter.completeExceptionally(cancelled);
            throw cancelled;
        } catch (ExecutionException failure) {
            // Unwraps the failure: unchecked exceptions and errors are rethrown as they are.
            return rethrow(failure.getCause());
        }
    }

    /**
     * Compares the injected clock with the deadline and either times the waiter out or schedules a
     * recheck after min(remaining, 30s) of real time. Example: 95 seconds remaining on a real
     * clock gives rechecks at 30, 60 and 90 seconds, then a 5-second delay. With a clock that does
     * not advance, it keeps rearming every 30 seconds until the waiter completes.
     */
    private void armDeadline(WeakReference<CompletableFuture<Payload>> waiterReference,
                             Instant deadline,
                             AtomicReference<ScheduledFuture<?>> deadlineTask) {
        CompletableFuture<Payload> waiter = waiterReference.get();
        if (waiter == null || waiter.isDone()) {
            return;
        }
        Duration remaining = Duration.between(clock.instant(), deadline);
        if (remaining.isNegative() || remaining.isZero()) {
            waiter.completeExceptionally(timeout(deadline));
            return;
        }
        // Deadlines may be far in the future. Instead of retaining that many ScheduledFutures
        // until each timestamp, each task rechecks the abstract clock and rearms a weak waiter.
        long delayNanos = Math.min(saturatingNanos(remaining), DEADLINE_RECHECK_INTERVAL.toNanos());
        ScheduledFuture<?> scheduled = DEADLINE_SCHEDULER.schedule(() -> {
            CompletableFuture<Payload> pending = waiterReference.get();
            if (pending == null || pending.isDone()) {
                return;
            }
            if (clock.instant().isBefore(deadline)) {
                armDeadline(waiterReference, deadline, deadlineTask);
            } else {
                pending.completeExceptionally(timeout(deadline));
            }
        }, delayNanos, TimeUnit.NANOSECONDS);
        // Storing before the isDone check means either this check or the waiter's completion
        // callback sees the task and cancels it.
        deadlineTask.set(scheduled);
        // Complete/cancellation may have run before this future was visible to the waiter cleanup.
        if (waiter.isDone()) {
            scheduled.cancel(false);
        }
    }

    /**
     * Links a waiter to a caller token so that cancelling the token fails the waiter. The lookup
     * key is a plain weak reference, while the stored key is registered with the reference queue
     * so a collected token's entry can be expunged. The onCancel hook is attached only the first
     * time a token identity is seen.
     */
    private static void registerCancellation(CancellationToken token,
                                             CompletableFuture<Payload> waiter) {
        IdentityTokenReference lookup = new IdentityTokenReference(token);
        CancellationWaiters registration;
        synchronized (CANCELLATION_WAITERS) {
            expungeCollectedTokens();
            registration = CANCELLATION_WAITERS.get(lookup);
            if (registration == null) {
                registration = new CancellationWaiters();
                IdentityTokenReference stored =
                        new IdentityTokenReference(token, TOKEN_REFERENCE_QUEUE);
                CANCELLATION_WAITERS.put(stored, registration);
                CancellationWaiters finalRegistration = registration;
                // The registration holds the token only weakly; entries for collected tokens are
                // expunged through the reference queue.
                token.onCancel(() -> finalRegistration.cancel(stored));
            }
        }
        // Added outside the synchronized block, so the token may already have fired its hook; the
        // recheck below covers that case.
        registration.add(waiter);
        try {
            // The token may have been cancelled before this waiter was added; recheck it now.
            token.throwIfCancelled();
        } catch (RuntimeException cancellation) {
            waiter.completeExceptionally(cancellation);
            throw cancellation;
        }
    }

    /**
     * Each polled reference is a stored map key; remove finds it through the identity branch of
     * equals even though its referent is already cleared.
     */
    private static void expungeCollectedTokens() {
        IdentityTokenReference collected;
        while ((collected = (IdentityTokenReference) TOKEN_REFERENCE_QUEUE.poll()) != null) {
            CANCELLATION_WAITERS.remove(collected);
        }
    }

    /**
     * Cancelled tasks are removed from the queue by the remove-on-cancel policy, so this counts
     * only live deadline checks.
     */
    static int pendingDeadlineTasks() {
        return DEADLINE_SCHEDULER.getQueue().size();
    }

    private static ScheduledThreadPoolExecutor deadlineScheduler() {
        // One daemon thread, so pending deadline checks never keep the JVM alive.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "zalsavan-retrieval-deadline");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.setRemoveOnCancelPolicy(true);
        return scheduler;
    }

    /**
     * Durations beyond the long nanosecond range, about 292 years, saturate to Long.MAX_VALUE;
     * armDeadline then caps the result at the recheck interval.
     */
    private static long saturatingNanos(Duration duration) {
        try {
            return duration.toNanos();
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Both the immediate deadline check and the scheduled one report expiry as a TIMEOUT
     * RetrievalException naming the deadline.
     */
    private static RetrievalException timeout(Instant deadline) {
        return new RetrievalException(RetrievalException.Reason.TIMEOUT,
                "Retrieval deadline reached: " + deadline);
    }

    /**
     * Pending waiters for one caller token. Each waiter removes itself once it completes by any
     * path, so the set holds only those still waiting.
     */
    private static final class CancellationWaiters {
        private final Set<CompletableFuture<Payload>> waiters = ConcurrentHashMap.newKeySet();

        void add(CompletableFuture<Payload> waiter) {
            waiters.add(waiter);
            waiter.whenComplete((ignored, failure) -> waiters.remove(waiter));
        }

        /**
         * Fails every pending waiter with the token's own cancellation exception when the token is
         * still reachable, otherwise with a generic one, then empties the set.
         */
        void cancel(WeakReference<CancellationToken> tokenReference) {
            CancellationToken token = tokenReference.get();
            RuntimeException cancellation = cancellation(token);
            for (CompletableFuture<Payload> waiter : waiters) {
                waiter.completeExceptionally(cancellation);
            }
            waiters.clear();
        }

        /**
         * Uses the project's CancellationException type, not java.util.concurrent's, when the
         * token is collected or does not throw.
         */
        private static RuntimeException cancellation(CancellationToken token) {
            if (token != null) {
                try {
                    token.throwIfCancelled();
                } catch (RuntimeException failure) {
                    return failure;
                }
            }
            return new com.zalsavan.cancellation.CancellationException("retrieval caller cancelled");
        }
    }

    /** Weak token reference whose equality and hash are based on the token's identity. */
    private static final class IdentityTokenReference
            extends WeakReference<CancellationToken> {
        /**
         * Computed once from the live token, so the hash stays stable after the referent is
         * cleared and the key can still be found for removal.
         */
        private final int identityHash;

        IdentityTokenReference(CancellationToken token) {
            super(token);
            identityHash = System.identityHashCode(token);
        }

        IdentityTokenReference(CancellationToken token,
                               ReferenceQueue<CancellationToken> queue) {
            super(token, queue);
            identityHash = System.identityHashCode(token);
        }

        @Override
        public int hashCode() {
            return identityHash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IdentityTokenReference reference)) {
                return false;
            }
            CancellationToken token = get();
            return token != null && token == reference.get();
        }
    }

    /**
     * Declared to return Payload so await can write return rethrow(...); it never returns
     * normally, and checked causes are wrapped in IllegalStateException.
     */
    private static Payload rethrow(Throwable cause) {
        if (cause instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (cause instanceof Error error) {
            throw error;
        }
        throw new IllegalStateException("retrieval cache loader failed", cause);
    }

    /**
     * Copies again on every lookup, so each caller gets its own document objects and metadata
     * maps, separate from the cached ones.
     */
    private static Lookup lookup(Payload payload, Status status) {
        Payload copied = copyPayload(payload);
        return new Lookup(copied.documents(), copied.candidateCount(), status);
    }

    /**
     * Building a new Payload rechecks that candidateCount is at least the document count.
     */
    private static Payload copyPayload(Payload payload) {
        Objects.requireNonNull(payload, "retrieval payload");
        return new Payload(copyDocuments(payload.documents()), payload.candidateCount());
    }

    /**
     * Rejects null lists and null documents. Each document's metadata is copied into an
     * unmodifiable map that keeps the original iteration order, and the list is returned
     * unmodifiable.
     */
    private static List<RetrievedDocument> copyDocuments(
            List<RetrievedDocument> documents) {
        Objects.requireNonNull(documents, "retrieved documents");
        List<RetrievedDocument> copied = new ArrayList<>(documents.size());
        for (RetrievedDocument document : documents) {
            Objects.requireNonNull(document, "retrieved document");
            Map<String, String> metadata =
                    Collections.unmodifiableMap(new LinkedHashMap<>(document.metadata()));
            copied.add(new RetrievedDocument(document.content(), document.source(),
                    document.score(), metadata));
        }
        return List.copyOf(copied);
    }

    /**
     * Copies each document with the stale provenance value added, overwriting any value already
     * stored under that key.
     */
    private static List<RetrievedDocument> markStaleFallback(
            List<RetrievedDocument> documents) {
        List<RetrievedDocument> marked = new ArrayList<>(documents.size());
        for (RetrievedDocument document : documents) {
            Map<String, String> metadata = new LinkedHashMap<>(document.metadata());
            metadata.put(PROVENANCE_METADATA_KEY, STALE_FALLBACK_PROVENANCE);
            marked.add(new RetrievedDocument(document.content(), document.source(),
                    document.score(), metadata));
        }
        return List.copyOf(marked);
    }

    /**
     * HIT is a fresh entry, MISS means this caller created the flight, COALESCED_MISS means it
     * joined one, and STALE_FALLBACK comes only from failureFallback.
     */
    enum Status { HIT, MISS, COALESCED_MISS, STALE_FALLBACK }

    /**
     * candidateCount may exceed the number of documents but not fall below it: three documents
     * with candidateCount 2 are rejected, while an empty list with 0 is accepted.
     */
    record Payload(List<RetrievedDocument> documents, int candidateCount) {
        Payload {
            documents = List.copyOf(Objects.requireNonNull(documents, "documents"));
            if (candidateCount < documents.size()) {
                throw new IllegalArgumentException(
                        "candidateCount must not be smaller than documents");
            }
        }
    }

    record Lookup(List<RetrievedDocument> documents, int candidateCount,
                  Status status) {
        Lookup {
            documents = List.copyOf(Objects.requireNonNull(documents, "documents"));
            if (candidateCount < documents.size()) {
                throw new IllegalArgumentException(
                        "candidateCount must not be smaller than documents");
            }
            Objects.requireNonNull(status, "status");
        }
    }

    /**
     * size counts every stored entry, including expired ones not yet replaced or evicted.
     */
    record Stats(long hits, long misses, long evictions, long coalescedMisses,
                 long staleFallbacks, int size, int inFlight) { }

    /**
     * Record equality over all components decides cache sharing. Free-form text such as query,
     * scope, filters and request details is reduced to SHA-256 digests, and settings that do not
     * apply to the chosen mode are zeroed so they cannot split entries.
     */
    record Key(String queryDigest,
               String roleName,
               String scopeDigest,
               String filterDigest,
               String requestDigest,
               List<String> sources,
               Search.Strategy strategy,
               int topK,
               double minScore,
               boolean rerank,
               String rerankerModel,
               int topN,
               boolean deduplicate,
               double dedupeThreshold,
               Search.QueryExpansion queryExpansion,
               String queryExpansionModel,
               String navigatorModel,
               int expandedQueries,
               int cacheTtlSeconds) {

        /**
         * Rejects nulls in every reference component and copies sources into an unmodifiable list.
         */
        Key {
            Objects.requireNonNull(queryDigest, "queryDigest");
            Objects.requireNonNull(roleName, "roleName");
            Objects.requireNonNull(scopeDigest, "scopeDigest");
            Objects.requireNonNull(filterDigest, "filterDigest");
            Objects.requireNonNull(requestDigest, "requestDigest");
            sources = List.copyOf(Objects.requireNonNull(sources, "sources"));
            Objects.requireNonNull(strategy, "strategy");
            Objects.requireNonNull(rerankerModel, "rerankerModel");
            Objects.requireNonNull(queryExpansion, "queryExpansion");
            Objects.requireNonNull(queryExpansionModel, "queryExpansionModel");
            Objects.requireNonNull(navigatorModel, "navigatorModel");
        }

        /**
         * Keys by the role's class name with no scope, no metadata filters and an empty request
         * identity.
         */
        static Key from(Class<?> roleClass,
                        String query,
                        RetrievalConfig retrieval) {
            Objects.requireNonNull(roleClass, "roleClass");
            return from(roleClass.getName(), query, retrieval,
                    RetrievalScope.unscoped(), Map.of(), "");
        }

        /**
         * Uses the request's own scope and filters and adds its turn message, conversation id and
         * source paths to the identity.
         */
        static Key from(String ownerName, RetrievalRequest request) {
            Objects.requireNonNull(request, "request");
            return from(ownerName, request.query(), request.config(), request.scope(),
                    request.metadataFilters(), requestIdentity(request));
        }

        private static Key from(String ownerName,
                                String query,
                                RetrievalConfig retrieval,
                                RetrievalScope scope,
                                Map<String, String> metadataFilters,
                                String requestIdentity) {
            Objects.requireNonNull(ownerName, "ownerName");
            Objects.requireNonNull(query, "query");
            Objects.requireNonNull(retrieval, "retrieval");
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(metadataFilters, "metadataFilters");
            // Sorting and de-duplicating means source order and repeats do not matter: [b, a, a]
            // and [a, b] produce the same key.
            TreeSet<String> sources = new TreeSet<>();
            sources.addAll(retrieval.sources());
            // The reranker model, like topN and the dedupe threshold below, counts only when its
            // feature is on; otherwise it becomes "" or 0.
            String model = retrieval.rerank() ? retrieval.rerankerModel().strip() : "";
            // The expansion model counts under MULTI_QUERY or any expansion other than NONE, and
            // the navigator model only under REASONING.
            boolean expands = retrieval.strategy() == Search.Strategy.MULTI_QUERY
                    || retrieval.queryExpansion() != Search.QueryExpansion.NONE;
            String expansionModel = expands ? retrieval.queryExpansionModel().strip() : "";
            String navigatorModel = retrieval.strategy() == Search.Strategy.REASONING
                    ? retrieval.navigatorModel().strip() : "";
            return new Key(
                    digest(normalizeQuery(query)),
                    ownerName,
                    digest(scopeIdentity(scope)),
                    digest(filterIdentity(metadataFilters)),
                    digest(requestIdentity),
                    List.copyOf(sources),
                    retrieval.strategy(),
                    retrieval.topK(),
                    retrieval.minScore(),
                    retrieval.rerank(),
                    model,
                    retrieval.rerank() ? retrieval.topN() : 0,
                    retrieval.deduplicate(),
                    retrieval.deduplicate() ? retrieval.dedupeThreshold() : 0.0,
                    retrieval.queryExpansion(),
                    expansionModel,
                    navigatorModel,
                    retrieval.expandedQueries(),
                    retrieval.cacheTTL());
        }

        /**
         * Length prefixes keep fields apart: tenant "ab" with session "c" gives "2:ab1:c", unlike
         * tenant "a" with session "bc", which gives "1:a2:bc".
         */
        private static String scopeIdentity(RetrievalScope scope) {
            StringBuilder identity = new StringBuilder();
            appendField(identity, scope.tenantId().orElse(""));
            appendField(identity, scope.sessionId().orElse(""));
            return identity.toString();
        }

        /**
         * Sorted by key, so insertion order is irrelevant: {b=2, a=1} becomes "1:a1:11:b1:2".
         */
        static String filterIdentity(Map<String, String> metadataFilters) {
            StringBuilder identity = new StringBuilder();
            new TreeMap<>(metadataFilters).forEach((key, value) -> {
                appendField(identity, key);
                appendField(identity, value);
            });
            return identity.toString();
        }

        /**
         * Absent optionals write '-' and present ones '+' plus a length-prefixed value, so an
         * absent turn message ("-") differs from an empty one ("+0:"). Source paths are sorted by
         * name.
         */
        private static String requestIdentity(RetrievalRequest request) {
            StringBuilder identity = new StringBuilder();
            appendOptional(identity, request.turnMessage());
            appendOptional(identity, request.conversationId());
            new TreeMap<>(request.sourcePaths()).forEach((name, path) -> {
                appendField(identity, name);
                appendField(identity, path.toString());
            });
            return identity.toString();
        }

        private static void appendOptional(StringBuilder identity,
                                           Optional<String> value) {
            if (value.isEmpty()) {
                identity.append('-');
            } else {
                identity.append('+');
                appendField(identity, value.get());
            }
        }

        /**
         * Length prefix before the value, e.g. "ab" becomes "2:ab", so concatenated fields cannot
         * be regrouped into a different split.
         */
        private static void appendField(StringBuilder identity, String value) {
            identity.append(value.length()).append(':').append(value);
        }

        /**
         * Trims and collapses whitespace runs to one space but keeps case: "  Hello \t world "
         * becomes "Hello world".
         */
        private static String normalizeQuery(String query) {
            return WHITESPACE.matcher(query.strip()).replaceAll(" ");
        }

        /**
         * A new MessageDigest per call, since instances are not thread-safe. Output is 64
         * lowercase hex characters, and SHA-256 is a required algorithm on every Java platform.
         */
        private static String digest(String text) {
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                return HexFormat.of().formatHex(
                        sha256.digest(text.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException("SHA-256 is unavailable", impossible);
            }
        }
    }

    /**
     * expiresAt is the clock reading when the load finished plus the TTL, not the time the request
     * arrived.
     */
    private record Entry(Payload payload, Instant expiresAt) { }

    /**
     * One load attempt for a key. result is shared by every caller waiting on it, quiescence
     * completes when the loader body has ended, and the token is what the loader observes. The
     * mutable fields are changed under the cache lock.
     */
    private static final class Flight {
        private final CompletableFuture<Payload> result = new CompletableFuture<>();
        private final CompletableFuture<Void> quiescence = new CompletableFuture<>();
        private final CancellationToken cancellationToken = CancellationToken.create();
        private final long generation;
        private final boolean detached;
        /**
         * Count of callers currently inside getOrLoadPayload for this flight. A detached flight is
         * retired when it drops to zero before the result is done.
         */
        private int waiters;
        /**
         * Set only for detached flights and only while the flight is not yet retired; stays null
         * for inline loads.
         */
        private Thread loaderThread;
        /**
         * Once set, completeLoad will not store the payload and startLoad will not start the
         * thread.
         */
        private boolean retired;

        private Flight(long generation, boolean detached) {
            this.generation = generation;
            this.detached = detached;
        }

        CompletableFuture<Payload> result() {
            return result;
        }

        CancellationToken cancellationToken() {
            return cancellationToken;
        }

        CompletableFuture<Void> quiescence() {
            return quiescence;
        }

        long generation() {
            return generation;
        }

        boolean detached() {
            return detached;
        }

        int waiters() {
            return waiters;
        }

        void addWaiter() {
            waiters++;
        }

        void removeWaiter() {
            waiters--;
        }

        Thread loaderThread() {
            return loaderThread;
        }

        void loaderThread(Thread loaderThread) {
            this.loaderThread = loaderThread;
        }

        boolean retired() {
            return retired;
        }

        void retire() {
            retired = true;
        }
    }
}
