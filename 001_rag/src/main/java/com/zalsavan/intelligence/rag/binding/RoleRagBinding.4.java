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
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.intelligence.rag.graph.FileGraphCorpus;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyIndex;
import com.zalsavan.intelligence.rag.temporal.TemporalIndex;
import com.zalsavan.intelligence.rag.vector.VectorBackends;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgePaths;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUnit;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RoleRagBinding {

    private static final Logger logger = LoggerFactory.getLogger(RoleRagBinding.class);
    /**
     * Process-wide bindings shared by every non-scoped factory through cachedOrBuild; the scoped
     * factories keep their state in the scope's ScopedState instead. A ConcurrentHashMap, so
     * factories on different threads can read and insert without extra locking.
     */
    private static final Map<BindingKey, RoleRagBinding> CACHE = new ConcurrentHashMap<>();
    /**
     * Passed to every cachedOrBuild call together with CACHE; the code here never reads or writes
     * it directly.
     */
    private static final Map<BindingKey, Boolean> INITIALIZING = new ConcurrentHashMap<>();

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
                metadata.put("zalsavan.source.name", name);
                metadata.put("hierarchySource", name);
                metadata.put("temporalSource", name);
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

    private final Class<?> roleClass;
    private final List<KnowledgeSourceConfig> builderSources;
    /**
     * Derived in the constructor from the role class and the copied builder sources.
     */
    private final Set<String> graphHandles;
    private final String indexOwner;
    private final FileGraphCorpus.Key graphCorpusKey;
    private final String embeddingCompatibility;
    private final Function<String, Optional<VectorIndex>> vectorBackendResolver;
    private final IndexBundle allSources;
    /**
     * Immutable copy of the vectors, keyed by id.
     */
    private final Map<String, float[]> vectorsById;

    private final Map<String, List<MemoryEntry>> entriesBySource;
    private final Map<String, List<RetrievedDocument>> orderedDocumentsBySource;
    private final Map<String, String> documentOrigins;
    /**
     * Metadata keyed by chunk id; the filter checks in directDocumentsUnderLease read it.
     */
    private final Map<String, Map<String, String>> documentMetadata;
    private final HierarchyIndex hierarchyIndex;
    private final TemporalIndex temporalIndex;
    private final EmbeddingFunction embeddingFunction;
    private final RetrievalResultCache resultCache;
    private final int documentCount;
    /** Loaded source snapshots, keyed by source name. */
    private volatile Map<String, ChunkingSourceLoader.LoadedSource> sourceSnapshots = Map.of();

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
                (mode, prior) -> build(key, Clock.systemUTC(),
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

}
