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
package com.zalsavan.intelligence.rag.binding;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.cancellation.CancellationToken;
import com.zalsavan.intelligence.rag.graph.FileGraphCorpus;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;

import java.lang.ref.SoftReference;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RoleRagBinding {

    private static final Logger logger = LoggerFactory.getLogger(RoleRagBinding.class);

    /**
     * Cached bindings by key. The invalidation paths remove entries only with remove(key,
     * binding), so a binding that replaced the one they saw is left in place.
     */
    private static final Map<BindingKey, RoleRagBinding> CACHE = new ConcurrentHashMap<>();
    /**
     * Keys whose binding is being built. requireKnownSource reads their templates too, so a source
     * named only by a build in progress still validates.
     */
    private static final Map<BindingKey, Boolean> INITIALIZING = new ConcurrentHashMap<>();
    /**
     * Every role that has obtained a lifecycle lock, held weakly so role classes can still be
     * unloaded. resetAll copies it under the set's own monitor, because iterating a synchronized
     * set is not atomic by itself.
     */
    private static final Set<Class<?>> KNOWN_ROLES = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * The lock is created lazily once per class. Creating it is what registers the role in
     * KNOWN_ROLES, so a role that never took its lock is never reset.
     */
    private static final ClassValue<ReentrantLock> ROLE_LIFECYCLE_LOCKS = new ClassValue<>() {
        @Override
        protected ReentrantLock computeValue(Class<?> type) {
            KNOWN_ROLES.add(type);
            return new ReentrantLock();
        }
    };
    /**
     * Bumped on every whole-role invalidate and never decremented.
     */
    private static final ClassValue<AtomicLong> INVALIDATION_GENERATIONS =
            new ClassValue<>() {
                @Override
                protected AtomicLong computeValue(Class<?> type) {
                    return new AtomicLong();
                }
            };
    /**
     * Per-source counters, created on a source's first invalidation. requireKnownSource treats the
     * mere presence of a key as proof that the source belonged to the role.
     */
    private static final ClassValue<ConcurrentHashMap<String, AtomicLong>> SOURCE_INVALIDATION_GENERATIONS =
            new ClassValue<>() {
                @Override
                protected ConcurrentHashMap<String, AtomicLong> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    /**
     * Bindings displaced by invalidation, queued per role. requireKnownSource also counts the
     * source names they hold as known.
     */
    private static final ClassValue<ConcurrentLinkedQueue<RetiredBinding>> RETIRED_BINDINGS =
            new ClassValue<>() {
                @Override
                protected ConcurrentLinkedQueue<RetiredBinding> computeValue(Class<?> type) {
                    return new ConcurrentLinkedQueue<>();
                }
            };

    /**
     * Vectors gathered from the bindings removed by the latest invalidation. They are held through
     * a SoftReference so the collector may drop them under memory pressure, and the slot is null
     * when nothing was gathered.
     */
    private static final ClassValue<AtomicReference<SoftReference<VectorCarryOver>>>
            VECTOR_CARRY_OVER = new ClassValue<>() {
                @Override
                protected AtomicReference<SoftReference<VectorCarryOver>> computeValue(
                        Class<?> type) {
                    return new AtomicReference<>();
                }
            };
    /**
     * Whole-role invalidate removes this per-role flag, so the next lookup computes a fresh false
     * flag.
     */
    private static final ClassValue<AtomicBoolean> HASH_EMBEDDING_WARNED =
            new ClassValue<>() {
                @Override
                protected AtomicBoolean computeValue(Class<?> type) {
                    return new AtomicBoolean();
                }
            };

    private final Class<?> roleClass;
    private final List<KnowledgeSourceConfig> builderSources;
    private final String indexOwner;
    private final Function<String, Optional<VectorIndex>> vectorBackendResolver;
    private volatile String declarationsFault;
    /**
     * Starts as an immutable empty map. syncCached and syncGivenUp report every key of this map as
     * a failed source.
     */
    private volatile Map<String, RetrievalException> failedSources = Map.of();
    /**
     * syncCached checks this under reloadLock, so a binding retired after it was verified is not
     * reloaded.
     */
    private volatile boolean retired;
    /**
     * Serialises reloads of one binding. syncCached takes it only while it holds a lease on the
     * binding.
     */
    private final ReentrantLock reloadLock = new ReentrantLock();
    /**
     * syncCached treats a null value as a superseded handle and leaves such a binding alone.
     */
    private BindingKey cacheKey;

    /** The source configs this binding bound, compared against the declared set on sync. */
    private volatile List<KnowledgeSourceConfig> boundSources = List.of();

    /** A displaced binding; destructive ones are closed on cleanup, the rest abandoned. */
    private record RetiredBinding(RoleRagBinding binding, boolean destructive) {
        /**
         * Rejecting null here means cleanup never dereferences a missing binding.
         */
        private RetiredBinding {
            Objects.requireNonNull(binding, "binding");
        }

        void cleanup() {
            if (destructive) binding.close();
            else binding.abandon();
        }
    }

    /** Identifies a sequential binding by its binding key and the one source it reads. */
    private record SequentialBindingKey(BindingKey binding, String source) {
        /**
         * Both parts are required, so equal keys always mean the same template and the same
         * stripped source name.
         */
        private SequentialBindingKey {
            Objects.requireNonNull(binding, "binding");
            Objects.requireNonNull(source, "source");
        }
    }

    /** Owner class for bindings built from programmatic source lists. */
    private static final class ConfiguredRetrievalOwner {}

    /**
     * Deterministic fallback embedding function. Lowercases input, splits on
     * non-word characters, hashes each token into one of {@value DIM}
     * buckets, and L2-normalizes. Identical inputs always produce identical
     * vectors.
     *
     * <p>The returned array has length {@value DIM} and is either
     * L2-normalized or all-zero (when input has no tokens). Never returns null.
     */
    enum HashEmbeddingFunction implements EmbeddingFunction {
        /**
         * A single instance, so every fallback embedding uses the same bucket layout.
         */
        INSTANCE;

        /**
         * Vector width. Changing it changes every fallback vector, and vectors of different widths
         * cannot be compared.
         */
        private static final int DIM = 128;

        @Override
        public float[] embed(String text) {
            float[] vec = new float[DIM];
            // Null and empty text return the zero vector without tokenising.
            if (text == null || text.isEmpty()) {
                return vec;
            }
            // Locale.ROOT keeps lowercasing independent of the default locale. Splitting on \W+
            // yields an empty leading token when the text starts with a non-word character, which
            // is why empty tokens are skipped.
            for (String tok : text.toLowerCase(Locale.ROOT).split("\\W+")) {
                if (tok.isEmpty()) continue;
                // floorMod keeps negative hash codes in range, so a hash of -5 maps to bucket 123
                // instead of -5.
                int bucket = Math.floorMod(tok.hashCode(), DIM);
                vec[bucket] += 1.0f;
            }
            // Example: tokens landing in buckets 3, 3 and 7 give counts 2 and 1 and a norm of
            // sqrt(5) ≈ 2.236, so the two entries become about 0.894 and 0.447.
            double sq = 0;
            for (float v : vec) sq += v * v;
            double norm = Math.sqrt(sq);
            // Text made only of separators has no tokens and a norm of 0. Skipping the division
            // avoids filling the vector with NaN.
            if (norm > 0) {
                for (int i = 0; i < DIM; i++) vec[i] /= (float) norm;
            }
            return vec;
        }
    }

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
            if (pass > 8) {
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
                roleClass.getSimpleName(), 8, failed);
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
}
