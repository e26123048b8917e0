/*
 * Turns a list of knowledge source configs into a RetrievalEngine backed by a
 * UnifiedRetrievalRuntime, and builds the RoleRagBinding objects used by the role and
 * context-scoped paths. create first copies and validates the list, then builds the runtime and
 * requires every source to be loaded before the engine is returned. If loading fails, the runtime
 * is closed before the failure is rethrown. Invalid input surfaces as RetrievalException
 * CONFIGURATION, and a missing loader as PROVIDER_UNAVAILABLE. The reranker and expander
 * registries, clock and resolvers are fixed at construction and shared by every engine this
 * instance creates.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.intelligence.rag.vector.VectorBackends;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalEngine;
import com.zalsavan.rag.RetrievalEngineProvider;
import com.zalsavan.rag.RetrievalException;

import java.time.Clock;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/// Builds the standalone facade without seizing the role binding slot. Provider startup and
/// validation are complete before a [RetrievalEngine] reference is returned.
public final class DefaultRetrievalEngineProvider implements RetrievalEngineProvider {

    private final RerankerRegistry rerankers;
    private final QueryExpanderRegistry queryExpanders;
    private final Clock clock;
    /**
     * Maps a Knowledge.Type to its loader; an empty result means no loader exists, which
     * validateLoaders reports before any runtime is built.
     */
    private final Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver;
    /**
     * Resolves a VectorIndex from a string key; only the create path hands this injected resolver
     * to the runtime, while the binding paths name VectorBackends methods directly.
     */
    private final Function<String, Optional<VectorIndex>> vectorBackendResolver;

    /**
     * Production defaults: discovered registries, the UTC system clock, SourceLoaderRegistry
     * lookup and managed vector backends. The package-private overloads replace these one at a
     * time and keep the same defaults for the rest.
     */
    public DefaultRetrievalEngineProvider() {
        this(RerankerRegistry.discover(), QueryExpanderRegistry.discover(),
                Clock.systemUTC(), SourceLoaderRegistry::find, VectorBackends::configuredManaged);
    }

    DefaultRetrievalEngineProvider(RerankerRegistry rerankers,
            QueryExpanderRegistry queryExpanders,
            Clock clock) {
        this(rerankers, queryExpanders, clock, SourceLoaderRegistry::find,
                VectorBackends::configuredManaged);
    }

    DefaultRetrievalEngineProvider(RerankerRegistry rerankers,
            QueryExpanderRegistry queryExpanders,
            Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver) {
        this(rerankers, queryExpanders, clock, loaderResolver, VectorBackends::configuredManaged);
    }

    DefaultRetrievalEngineProvider(RerankerRegistry rerankers,
            QueryExpanderRegistry queryExpanders,
            Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            Function<String, Optional<VectorIndex>> vectorBackendResolver) {
        // All five collaborators are required, so a null fails here with a NullPointerException
        // naming the argument rather than later inside a runtime.
        this.rerankers = Objects.requireNonNull(rerankers, "rerankers");
        this.queryExpanders = Objects.requireNonNull(queryExpanders, "queryExpanders");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.loaderResolver = Objects.requireNonNull(loaderResolver, "loaderResolver");
        this.vectorBackendResolver = Objects.requireNonNull(vectorBackendResolver,
                "vectorBackendResolver");
    }

    @Override
    public RetrievalEngine create(List<KnowledgeSourceConfig> sources) {
        final List<KnowledgeSourceConfig> sourceCopy;
        // NullPointerException and IllegalArgumentException from this block become CONFIGURATION.
        // IllegalStateException, which validateLoaders throws for a missing loader, becomes
        // PROVIDER_UNAVAILABLE.
        try {
            // The copy freezes the list, so later caller edits reach neither validation nor the
            // runtime. List.copyOf also throws NullPointerException on a null element, which is
            // then reported as CONFIGURATION.
            sourceCopy = List.copyOf(Objects.requireNonNull(sources, "sources"));
            validateUniqueNames(sourceCopy);
            validateLoaders(sourceCopy);
        } catch (NullPointerException | IllegalArgumentException validationFailure) {
            throw configuration(validationFailure.getMessage(), validationFailure);
        } catch (IllegalStateException providerFailure) {
            throw new RetrievalException(RetrievalException.Reason.PROVIDER_UNAVAILABLE,
                    providerFailure.getMessage(), providerFailure);
        }

        // A RetrievalException from the runtime passes through unchanged, and an
        // IllegalArgumentException becomes CONFIGURATION. Any other exception propagates as
        // thrown.
        try {
            final UnifiedRetrievalRuntime runtime = new UnifiedRetrievalRuntime(
                    sourceCopy, rerankers, queryExpanders, clock, loaderResolver,
                    vectorBackendResolver);
            try {
                // If loading fails, the runtime is closed before rethrowing so nothing it opened
                // stays live. A failing close is attached as suppressed, so the loading failure
                // remains the one the caller sees.
                runtime.requireAllLoaded();
            } catch (RuntimeException | Error failure) {
                try {
                    runtime.close();
                } catch (RuntimeException suppressed) {
                    failure.addSuppressed(suppressed);
                }
                throw failure;
            }
            // Closing the returned engine runs runtime.close.
            return RetrievalEngine.create(runtime, runtime::close);
        } catch (RetrievalException failure) {
            throw failure;
        } catch (IllegalArgumentException validationFailure) {
            throw configuration(validationFailure.getMessage(), validationFailure);
        }
    }

    /// Role-binding path backed by a leased [RoleRagBinding]; the lease is released if the
    /// runtime cannot be built.
    RetrievalEngine createForRole(Class<?> roleClass, List<KnowledgeSourceConfig> builderSources) {
        Objects.requireNonNull(roleClass, "roleClass");
        final List<KnowledgeSourceConfig> sources =
                List.copyOf(Objects.requireNonNull(builderSources, "builderSources"));
        // The lease is taken before the runtime exists, so it is released below if runtime
        // construction throws. On success it passes to the runtime, whose close is registered with
        // the engine.
        final RoleRagBinding leased = RoleRagBinding.leaseCurrent(
                () -> RoleRagBinding.generationForRole(roleClass, sources, clock), roleClass);
        final UnifiedRetrievalRuntime runtime;
        try {
            runtime = UnifiedRetrievalRuntime.leasing(leased, rerankers, queryExpanders, clock);
        } catch (RuntimeException | Error failure) {
            leased.release();
            throw failure;
        }
        return RetrievalEngine.create(runtime, runtime::close);
    }

    /// Context-scoped role path. A null scope falls back to the leased role path.
    RetrievalEngine createForRole(Class<?> roleClass,
                                  List<KnowledgeSourceConfig> sources,
                                  KnowledgeScope scope) {
        // Unlike the other paths, the scoped path registers no close action with the engine.
        if (scope == null) return createForRole(roleClass, sources);
        final RoleRagBinding binding =
                RoleRagBinding.forRole(roleClass, sources, scope);
        final UnifiedRetrievalRuntime runtime = new UnifiedRetrievalRuntime(
                binding, rerankers, queryExpanders, clock);
        return RetrievalEngine.create(runtime);
    }

    RoleRagBinding bindKnowledge(Class<?> host,
                                 List<KnowledgeSourceConfig> sources,
                                 KnowledgeScope scope) {
        // A null scope builds through knowledgeGeneration with VectorBackends::configured. A
        // non-null scope binds for that context with VectorBackends::configuredManaged. Neither
        // branch uses the injected vectorBackendResolver.
        return scope == null
                ? knowledgeGeneration(host, sources, clock, loaderResolver, null)
                : RoleRagBinding.forRoleForContext(host, sources, clock, loaderResolver,
                VectorBackends::configuredManaged, scope);
    }

    RoleRagBinding bindEntries(Class<?> host,
                               List<KnowledgeEntry> entries,
                               KnowledgeScope scope) {
        // Same as the four-argument form with no action-level mappings.
        return bindEntries(host, entries, Map.of(), scope);
    }

    /// Binds the entries together with their action-level knowledge mappings.
    RoleRagBinding bindEntries(Class<?> host,
                               List<KnowledgeEntry> entries,
                               Map<String, List<String>> actionKnowledge,
                               KnowledgeScope scope) {
        // The entries are converted into source configs. With a non-null scope, only those derived
        // sources reach the binding; the entries and the action mappings are not passed on.
        final List<KnowledgeSourceConfig> sources = DefaultRetrievalSpi.reach(entries);
        return scope == null
                ? knowledgeGeneration(host, sources, entries, actionKnowledge,
                clock, loaderResolver, null)
                : bindKnowledge(host, sources, scope);
    }

    static RoleRagBinding knowledgeGeneration(
            Class<?> host, List<KnowledgeSourceConfig> sources, Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            KnowledgeScope scope) {
        // Same as the full form with no entries and no action mappings.
        return knowledgeGeneration(host, sources, List.of(), clock, loaderResolver, scope);
    }

    static RoleRagBinding knowledgeGeneration(
            Class<?> host, List<KnowledgeSourceConfig> sources,
            List<KnowledgeEntry> entries, Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            KnowledgeScope scope) {
        return knowledgeGeneration(host, sources, entries, Map.of(), clock, loaderResolver, scope);
    }

    static RoleRagBinding knowledgeGeneration(
            Class<?> host, List<KnowledgeSourceConfig> sources,
            List<KnowledgeEntry> entries,
            Map<String, List<String>> actionKnowledge, Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            KnowledgeScope scope) {
        // A null scope keeps entries and action mappings and uses unmanaged configured backends. A
        // scoped generation receives only the sources and uses managed backends.
        return scope == null
                ? RoleRagBinding.forRoleForContext(host, sources, entries, actionKnowledge,
                clock, loaderResolver, VectorBackends::configured)
                : RoleRagBinding.generationForContext(host, sources, clock, loaderResolver,
                VectorBackends::configuredManaged, scope);
    }

    /**
     * Wraps an existing binding without a close action, so the binding's lifetime stays with the
     * caller.
     */
    RetrievalEngine searchKnowledge(RoleRagBinding binding) {
        return RetrievalEngine.create(new UnifiedRetrievalRuntime(
                binding, rerankers, queryExpanders, clock));
    }

    /**
     * Names are compared with exact, case-sensitive equality. Two sources both named "docs" fail
     * with "Duplicate knowledge source name: docs".
     */
    private static void validateUniqueNames(List<KnowledgeSourceConfig> sources) {
        final Set<String> names = new HashSet<>();
        for (KnowledgeSourceConfig source : sources) {
            Objects.requireNonNull(source, "source");
            if (!names.add(source.name())) {
                throw new IllegalArgumentException(
                        "Duplicate knowledge source name: " + source.name());
            }
        }
    }

    /**
     * Disabled sources, and GRAPH and MEMORY sources, need no loader. Every other source missing a
     * loader is collected first, so one exception lists them all, for example "[docs (FILE)]".
     */
    private void validateLoaders(List<KnowledgeSourceConfig> sources) {
        final List<String> missing = sources.stream()
                .filter(KnowledgeSourceConfig::enabled)
                // GRAPH and MEMORY sources are exempt from the loader check.
                .filter(source -> source.type() != Knowledge.Type.GRAPH
                        && source.type() != Knowledge.Type.MEMORY)
                .filter(source -> loaderResolver.apply(source.type()).isEmpty())
                .map(source -> source.name() + " (" + source.type() + ")")
                .toList();
        if (!missing.isEmpty()) {
            throw new IllegalStateException(
                    "No SourceLoader provider is available for: " + missing);
        }
        // An enabled FILE source that sets refresh also needs its resolved loader to be a
        // LocalFileSourceLoader. Any other FILE loader is rejected as a configuration error.
        for (KnowledgeSourceConfig source : sources) {
            if (source.enabled() && !source.refresh().isEmpty()
                    && source.type() == Knowledge.Type.FILE) {
                // This cannot be empty, because the first pass has already confirmed a loader for
                // every enabled FILE source.
                final SourceLoader loader = loaderResolver.apply(source.type()).orElseThrow();
                if (!(loader instanceof LocalFileSourceLoader)) {
                    throw new IllegalArgumentException(cannotRefresh(source, loader));
                }
            }
        }
    }

    static String cannotRefresh(KnowledgeSourceConfig source, SourceLoader loader) {
        return "Knowledge source '" + source.name()
                + "' sets refresh, but its FILE SourceLoader "
                + loader.getClass().getName()
                + " replaces the bundled one and cannot refresh";
    }

    private static RetrievalException configuration(String message, Throwable cause) {
        // A missing or blank message, such as one from a bare NullPointerException, is replaced
        // with a generic description.
        final String detail = message == null || message.isBlank()
                ? "Invalid retrieval-engine source configuration" : message;
        return new RetrievalException(RetrievalException.Reason.CONFIGURATION, detail, cause);
    }

}
