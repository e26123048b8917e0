/*
 * Two entry paths share one pipeline. requireLoaded checks explicitly named SEARCH sources, while
 * requireReady checks every enabled source in reach that KnowledgePresence marks as checked. Both
 * locate the host's entries against resolved paths and collect how actions read each source, then
 * reject unsuitable names before anything loads. Loading runs under an optional KnowledgeScope
 * lease, through a RoleRagBinding leased from a freshly built generation or through the sequential
 * preflight, and each binding lease taken here is released before returning. Failures surface as
 * IllegalArgumentException, RetrievalException or KnowledgeNotReadyException, depending on the
 * stage that rejects them.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.exceptions.KnowledgeNotReadyException;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgePaths;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeSelection;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUnitLimitException;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.SequentialConfig;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntSupplier;

/**
 * Loads a host's declared knowledge up front, validates it, and hands back the loaded document
 * counts, so a broken or empty corpus fails before a run instead of during it. A SEARCH source is
 * checked by loading its binding; a SEQUENTIAL source is checked through its sequential generation
 * with {@link #requireSequential(Object, String)}.
 */
public final class KnowledgePreflight {

    private KnowledgePreflight() {
    }

    /**
     * @param target instance carrying {@code @Knowledge} declarations
     * @param names  the declared source names to load, in any order
     * @return name to loaded document count, in name order
     */
    public static Map<String, Integer> requireLoaded(Object target, Collection<String> names) {
        return requireLoaded(target, names, Map.of());
    }

    /**
     * @param target instance carrying {@code @Knowledge} declarations
     * @param names  the declared source names to load, in any order
     * @param resolvedPaths resolved paths used to locate the declared sources
     * @return name to loaded document count, in name order
     */
    public static Map<String, Integer> requireLoaded(Object target,
                                                     Collection<String> names,
                                                     Map<String, Path> resolvedPaths) {
        // The public form uses the current KnowledgeScope, or none when there is no current scope,
        // and an empty action-to-knowledge map.
        return requireLoaded(target, names, resolvedPaths, KnowledgeScope.current().orElse(null),
                Map.of());
    }

    static Map<String, Integer> requireLoaded(Object target,
                                              Collection<String> names,
                                              Map<String, Path> resolvedPaths,
                                              KnowledgeScope scope,
                                              Map<String, List<String>> actionKnowledge) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(names, "names");
        Objects.requireNonNull(resolvedPaths, "resolvedPaths");
        Objects.requireNonNull(actionKnowledge, "actionKnowledge");
        Class<?> host = target.getClass();
        List<KnowledgeEntry> declared =
                DefaultRetrievalSpi.locate(host, KnowledgeDeclarations.declared(host), resolvedPaths);
        Map<String, KnowledgeEntry> byName = new LinkedHashMap<>();
        // If two entries share a name, the later one wins in byName.
        declared.forEach(entry -> byName.put(entry.name(), entry));
        // The TreeSet sorts and removes duplicates, so ["b", "a", "a"] loads a and then b, once
        // each. A null name fails here.
        TreeSet<String> sorted = new TreeSet<>(names);
        if (sorted.isEmpty()) {
            throw new IllegalArgumentException("Name at least one knowledge source of " + host.getName());
        }
        Map<String, Read> actionReads = actionReads(host, declared);
        // Every name is validated before the scope lease is taken or anything loads, so one bad
        // name fails the call with nothing loaded.
        for (String name : sorted) {
            requireLocated(host, validate(host, byName, actionReads, name));
        }
        // When a scope exists, its lease spans all loads and is closed even if one of them fails.
        KnowledgeScope.Lease lease = scope == null ? null : scope.acquire();
        try {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String name : sorted) {
                // Each name gets its own binding lease and count. The first failure aborts the
                // loop, and no counts are returned.
                counts.put(name, searchCount(host, name, declared, actionKnowledge, scope));
            }
            return Collections.unmodifiableMap(counts);
        } finally {
            if (lease != null) {
                lease.close();
            }
        }
    }

    /**
     * Preflights the sequential generation of {@code source} and counts its documents.
     *
     * @param target instance carrying {@code @Knowledge} declarations
     * @param source the sequential source name
     * @return the loaded document count
     */
    public static int requireSequential(Object target, String source) {
        // A bare source name becomes a SequentialConfig with no builder sources.
        return requireSequential(target, new SequentialConfig(source), List.of());
    }

    /**
     * As {@link #requireSequential(Object, String)}, with the builder's own source list.
     */
    public static int requireSequential(Object target, SequentialConfig config,
                                        List<KnowledgeSourceConfig> builderSources) {
        Objects.requireNonNull(target, "target");
        SequentialConfig checkedConfig = Objects.requireNonNull(config, "config");
        // The builder list is copied, so later changes by the caller do not reach the preflight.
        // Null elements are refused.
        List<KnowledgeSourceConfig> sourceCopy = List.copyOf(Objects.requireNonNull(builderSources, "builderSources"));
        // The sequential generation is built for the host class under the current scope, and the
        // count is read for the configured source.
        return RoleRagBinding.preflightSequentialGeneration(target.getClass(), sourceCopy,
                checkedConfig.source(), KnowledgeScope.current().orElse(null))
                .documentCount(checkedConfig.source());
    }

    /** A non-SEARCH read of a source: its use and where it is declared. */
    private record Read(Knowledge.Use use, String where) {
    }

    /**
     * Maps each source name to the first non-SEARCH read that any discovered action declares for
     * it; SEARCH reads are never recorded. putIfAbsent keeps the action met first in discovery
     * order, so a later action reading the same source differently is not recorded.
     */
    private static Map<String, Read> actionReads(Class<?> host, List<KnowledgeEntry> declared) {
        Map<String, Read> reads = new HashMap<>();
        for (ActionMetadata action : ActionDiscovery.discoverActions(host).getActions()) {
            Method method = action.getMethod();
            // Actions without a method, or without knowledge declarations, contribute nothing.
            if (method == null || !KnowledgeDeclarations.hasKnowledge(method)) {
                continue;
            }
            KnowledgeSelection selection;
            try {
                selection = KnowledgeDeclarations.forActionIfResolvable(method, declared)
                        .orElse(KnowledgeSelection.EMPTY);
            } catch (IllegalStateException declarationFault) {
                // a malformed action declaration surfaces as a configuration failure
                throw new RetrievalException(RetrievalException.Reason.CONFIGURATION,
                        declarationFault.getMessage(), declarationFault);
            }
            // Any exception requireNotDirect raises for this action's selection propagates and
            // ends the scan.
            KnowledgePresence.requireNotDirect(host, selection,
                    "Action '" + action.getName() + "'");
            for (KnowledgeEntry entry : selection.entries()) {
                if (entry.use() != Knowledge.Use.SEARCH) {
                    // The where text begins with a space so it fits straight into validate's
                    // messages, as in "read SEQUENTIAL by action 'x'".
                    reads.putIfAbsent(entry.name(), new Read(entry.use(), " by action '" + action.getName() + "'"));
                }
            }
        }
        return reads;
    }

    /**
     * The checks run in order: undeclared name, DIRECT read, other non-SEARCH read, GRAPH type,
     * MEMORY type, disabled. The first one that applies decides the message.
     */
    private static KnowledgeEntry validate(Class<?> host,
                                           Map<String, KnowledgeEntry> byName,
                                           Map<String, Read> actionReads,
                                           String name) {
        KnowledgeEntry entry = byName.get(Objects.requireNonNull(name, "name"));
        if (entry == null) {
            throw new IllegalArgumentException("No @Knowledge named '" + name + "' is declared on "
                    + host.getName() + "; declared sources: " + byName.keySet());
        }
        // A non-SEARCH entry is judged by its own use, with empty where text. A SEARCH entry is
        // judged by how actions read it, so a SEARCH source that an action reads SEQUENTIAL is
        // still refused.
        Read read = entry.use() == Knowledge.Use.SEARCH
                ? actionReads.get(name)
                : new Read(entry.use(), "");
        if (read != null && read.use() == Knowledge.Use.DIRECT) {
            throw new IllegalArgumentException("Knowledge '" + name + "' on " + host.getName()
                    + " is read DIRECT" + read.where() + ", which loads no binding to check");
        }
        // Any remaining non-null read is not DIRECT, and it is reported with the advice to use
        // requireSequential.
        if (read != null) {
            throw new IllegalArgumentException("Knowledge '" + name + "' on " + host.getName()
                    + " is read SEQUENTIAL" + read.where() + "; check it with "
                    + "KnowledgePreflight.requireSequential, as its reader opens it");
        }
        if (entry.source().type() == Knowledge.Type.GRAPH) {
            throw new IllegalArgumentException("Knowledge '" + name + "' on " + host.getName()
                    + " is a GRAPH handle, which loads no corpus");
        }
        if (entry.source().type() == Knowledge.Type.MEMORY) {
            throw new IllegalArgumentException("Knowledge '" + name + "' on " + host.getName()
                    + " is MEMORY knowledge, which the application supplies at runtime; it loads nothing");
        }
        if (!entry.source().enabled()) {
            throw new IllegalArgumentException("Knowledge '" + name + "' on " + host.getName() + " is disabled");
        }
        return entry;
    }

    private static void requireLocated(Class<?> host, KnowledgeEntry entry) {
        // Entries that locatedPerRun flags fail as a RetrievalException with reason CONFIGURATION,
        // not as an IllegalArgumentException.
        if (DefaultRetrievalSpi.locatedPerRun(entry)) {
            throw new RetrievalException(RetrievalException.Reason.CONFIGURATION, "Knowledge preflight on "
                    + host.getName() + " names FILE knowledge '" + entry.name()
                    + "', which has no path, and this run gives it none");
        }
    }

    private static int searchCount(Class<?> host,
                                   String name,
                                   List<KnowledgeEntry> reach,
                                   Map<String, List<String>> actionKnowledge,
                                   KnowledgeScope scope) {
        // Leases a binding over the whole reach, then counts only this name.
        return loadedCount(lease(host, reach, actionKnowledge, scope), name);
    }

    private static int searchReady(Object target,
                                   Class<?> host,
                                   String name,
                                   List<KnowledgeEntry> reach,
                                   Map<String, List<String>> actionKnowledge,
                                   KnowledgeScope scope) {
        RoleRagBinding leased = lease(host, reach, actionKnowledge, scope);
        // Performs the same load as searchCount, but a RetrievalException from loading or counting
        // becomes a KnowledgeNotReadyException. A failure raised while leasing, before readable
        // runs, is not translated.
        return readable(target, name, () -> loadedCount(leased, name));
    }

    private static RoleRagBinding lease(Class<?> host, List<KnowledgeEntry> reach,
                                        Map<String, List<String>> actionKnowledge, KnowledgeScope scope) {
        return RoleRagBinding.leaseSettled(() -> generation(host, reach, actionKnowledge, scope), host);
    }

    private static int loadedCount(RoleRagBinding leased, String name) {
        RoleRagBinding binding = leased;
        try {
            // loadedFor may return the same binding or a different one. In the second case,
            // ownership moves to the returned binding.
            RoleRagBinding loaded = binding.loadedFor(List.of(name));
            if (loaded != binding) {
                // hand over to the loaded binding, releasing the original lease
                binding.release();
                binding = loaded;
            }
            // Each binding held is released exactly once: the original at the swap, and whichever
            // binding is current in the finally, even when counting throws.
            return binding.documentCount(name);
        } finally {
            binding.release();
        }
    }

    static Map<String, Integer> requireReady(Object target,
                                             List<KnowledgeEntry> inReach,
                                             Map<String, Path> resolvedPaths,
                                             KnowledgeScope scope) {
        return requireReady(target, inReach, Map.of(), resolvedPaths, scope);
    }

    static Map<String, Integer> requireReady(Object target,
                                             List<KnowledgeEntry> inReach,
                                             Map<String, List<String>> actionKnowledge,
                                             Map<String, Path> resolvedPaths,
                                             KnowledgeScope scope) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(actionKnowledge, "actionKnowledge");
        Objects.requireNonNull(inReach, "inReach");
        Objects.requireNonNull(resolvedPaths, "resolvedPaths");
        Class<?> host = target.getClass();
        // A host with no knowledge declarations yields an empty map before any locating.
        if (!KnowledgeDeclarations.declaresKnowledge(host)) {
            return Map.of();
        }
        List<KnowledgeEntry> located = DefaultRetrievalSpi.locate(host, inReach, resolvedPaths);
        // only enabled sources that KnowledgePresence checks are preflighted, in name order
        Map<String, KnowledgeEntry> checked = new TreeMap<>();
        for (KnowledgeEntry entry : located) {
            if (entry.source().enabled() && KnowledgePresence.checked(host, entry.source())) {
                checked.put(entry.name(), entry);
            }
        }
        // When nothing qualifies, the result is empty and neither the action scan nor the scope
        // lease happens.
        if (checked.isEmpty()) {
            return Map.of();
        }
        // beyondHost is derived from the located reach and is passed only to the sequential
        // preflight.
        List<KnowledgeSourceConfig> reach = DefaultRetrievalSpi.reach(located);
        List<KnowledgeSourceConfig> beyondHost = DefaultRetrievalSpi.beyondHost(host, reach);
        Map<String, Read> actionReads = actionReads(host, located);
        KnowledgeScope.Lease lease = scope == null ? null : scope.acquire();
        try {
            Map<String, Integer> counts = new LinkedHashMap<>();
            // Sources are handled in name order, and the first problem stops the loop. Later
            // sources are never checked, and no partial map is returned.
            checked.forEach((name, entry) -> {
                // The path check precedes any load, so a missing file is reported as MISSING
                // rather than as an unreadable load.
                requirePresent(target, entry);
                Read read = actionReads.get(name);
                // A source takes the sequential path if it is declared SEQUENTIAL, or if the read
                // actionReads recorded for it is SEQUENTIAL. A recorded DIRECT read leaves it on
                // the search path.
                boolean sequential = entry.use() == Knowledge.Use.SEQUENTIAL
                        || read != null && read.use() == Knowledge.Use.SEQUENTIAL;
                int count = sequential
                        ? readable(target, name, () -> RoleRagBinding
                                .preflightSequentialGeneration(host, beyondHost, name, scope)
                                .documentCount(name))
                        : searchReady(target, host, name, located, actionKnowledge, scope);
                // A load that succeeds with zero documents still fails, reported as EMPTY.
                if (count == 0) {
                    throw new KnowledgeNotReadyException(target, name, KnowledgeNotReadyException.Problem.EMPTY);
                }
                counts.put(name, count);
            });
            return Collections.unmodifiableMap(counts);
        } finally {
            if (lease != null) {
                lease.close();
            }
        }
    }

    private static void requirePresent(Object target, KnowledgeEntry entry) {
        String configured = entry.source().path();
        if (configured.isBlank()) {
            return; // no configured path to check
        }
        Path path;
        try {
            path = KnowledgePaths.resolve(configured);
        } catch (InvalidPathException unparsable) {
            return; // an unparsable path is not reported as missing
        }
        // NOFOLLOW_LINKS checks the link itself, so a symbolic link whose target is missing still
        // counts as present.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new KnowledgeNotReadyException(target, entry.name(),
                    KnowledgeNotReadyException.Problem.MISSING);
        }
    }

    /**
     * Only RetrievalException is translated; any other exception from the count escapes unchanged.
     */
    private static int readable(Object target, String name, IntSupplier count) {
        try {
            return count.getAsInt();
        } catch (RetrievalException failure) {
            // a unit limit anywhere in the cause chain is reported as OVERSIZED, not UNREADABLE
            throw new KnowledgeNotReadyException(target, name,
                    causedByUnitLimit(failure)
                            ? KnowledgeNotReadyException.Problem.OVERSIZED
                            : KnowledgeNotReadyException.Problem.UNREADABLE, failure);
        }
    }

    private static boolean causedByUnitLimit(Throwable failure) {
        // The identity set stops the walk if a cause chain loops back on itself.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = failure; cause != null && seen.add(cause); cause = cause.getCause()) {
            if (cause instanceof KnowledgeUnitLimitException) {
                return true;
            }
        }
        return false;
    }

    private static RoleRagBinding generation(Class<?> host,
                                             List<KnowledgeEntry> inReach,
                                             Map<String, List<String>> actionKnowledge,
                                             KnowledgeScope scope) {
        try {
            // Each call builds a new generation with the UTC system clock and with loaders found
            // through SourceLoaderRegistry.
            return DefaultRetrievalEngineProvider.knowledgeGeneration(
                    host, DefaultRetrievalSpi.reach(inReach), inReach, actionKnowledge, Clock.systemUTC(),
                    SourceLoaderRegistry::find, scope);
        } catch (IllegalArgumentException invalid) {
            // An invalid configuration from the builder becomes a CONFIGURATION
            // RetrievalException, keeping its message and cause.
            throw new RetrievalException(RetrievalException.Reason.CONFIGURATION, invalid.getMessage(), invalid);
        }
    }
}
