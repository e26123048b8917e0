package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.Search;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeSelection;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/// Structured report of the retrieval configuration a Role actually ran with.
///
/// It covers the embedding function in use (including whether it is the bundled
/// hash-similarity fallback that ranks by token overlap rather than meaning), the
/// installed reranker, query-expander and graph-store providers, the declared
/// retrieval settings, and an ingestion snapshot of every declared source.
///
/// A caller may log it, gate a deployment on {@link #bundledHashFallback()}, or
/// assert its contents in a test.
///
/// Obtain one with {@link #of(Class)} / {@link #of(Class, boolean)} for the cached
/// binding of a Role, the {@code boolean} form with {@code ingestIfAbsent} to build
/// and ingest that binding when nothing is cached yet, or {@link #of(RoleRagBinding)}
/// for an explicitly obtained binding.
///
/// @see RoleRagBinding
public final class RagDiagnostics {

    /**
     * Used only as the label in the human-readable report line; it has no effect on detection,
     * which is the instanceof test in the package-private of().
     */
    private static final String BUNDLED_HASH_FALLBACK = "bundled hash fallback";

    private final Class<?> roleClass;
    private final String embeddingType;
    private final boolean bundledHashFallback;
    private final ProviderStatus reranker;
    private final ProviderStatus queryExpander;
    private final ProviderStatus graphStore;
    private final List<SourceSnapshot> sources;
    private final List<RetrievalDeclaration> retrieval;

    private RagDiagnostics(Class<?> roleClass,
                           String embeddingType,
                           boolean bundledHashFallback,
                           ProviderStatus reranker,
                           ProviderStatus queryExpander,
                           ProviderStatus graphStore,
                           List<SourceSnapshot> sources,
                           List<RetrievalDeclaration> retrieval) {
        this.roleClass = roleClass;
        this.embeddingType = embeddingType;
        this.bundledHashFallback = bundledHashFallback;
        this.reranker = reranker;
        this.queryExpander = queryExpander;
        this.graphStore = graphStore;
        // List.copyOf makes the report immutable and rejects null elements, so a snapshot or
        // declaration list containing null fails here.
        this.sources = List.copyOf(sources);
        this.retrieval = List.copyOf(retrieval);
    }

    /// Diagnostics for an already-built binding, probing the SPI registries for the
    /// three optional injection points.
    ///
    /// @param binding a built Role knowledge binding (must not be {@code null})
    /// @return the report for {@code binding}
    public static RagDiagnostics of(RoleRagBinding binding) {
        // Provider status comes from a fresh discovery on every call, not from the binding, so two
        // reports for the same binding can differ if the installed providers change in between.
        return of(Objects.requireNonNull(binding, "binding"),
                ProviderStatus.of(RerankerRegistry.discover().installedProviderNames()),
                ProviderStatus.of(QueryExpanderRegistry.discover().installedProviderNames()),
                ProviderStatus.of(GraphStoreProviderRegistry.discover().installedProviderNames()));
    }

    /// Diagnostics obtained from the binding cached for a role class with no builder
    /// sources.
    ///
    /// No binding is built — a miss is an explicit error, never a freshly embedded
    /// corpus. Use {@link #of(Class, boolean)} with {@code true} when building and
    /// ingesting on a miss is intended.
    ///
    /// @param roleClass the role class
    /// @return the current report for the cached binding
    /// @throws IllegalStateException when no binding is cached for the class without
    ///         builder sources
    public static RagDiagnostics of(Class<?> roleClass) {
        // Delegates with an empty builder-source list, so only a binding cached under the role
        // alone is found.
        return of(roleClass, false);
    }

    /// Diagnostics for the binding cached for a role class with no builder sources,
    /// optionally building and ingesting it on a cache miss.
    ///
    /// @param roleClass the role class
    /// @param ingestIfAbsent whether an absent binding should be built and ingested
    /// @return the current report for the binding
    /// @throws IllegalStateException when no binding is cached and ingestion was not permitted
    public static RagDiagnostics of(Class<?> roleClass, boolean ingestIfAbsent) {
        return of(roleClass, List.of(), ingestIfAbsent);
    }

    /// Diagnostics for the binding cached for a role class under exactly
    /// {@code builderSources}, optionally building and ingesting it on a cache miss.
    ///
    /// The builder sources are part of the cache key, so a binding built with other
    /// sources is not found. A miss is an explicit error unless ingestion was
    /// requested.
    ///
    /// @param roleClass the role class
    /// @param builderSources the exact builder sources the caller uses to obtain the binding
    /// @param ingestIfAbsent whether an absent matching binding should be built and ingested
    /// @return the current report for the matching binding
    /// @throws IllegalStateException when no matching binding is cached and ingestion was not permitted
    public static RagDiagnostics of(Class<?> roleClass,
                                    List<KnowledgeSourceConfig> builderSources,
                                    boolean ingestIfAbsent) {
        Objects.requireNonNull(roleClass, "roleClass");
        // The copy fixes the list used for both the cache lookup and the error message, and
        // rejects null elements before the cache is consulted.
        List<KnowledgeSourceConfig> sources = List.copyOf(Objects.requireNonNull(builderSources, "builderSources"));
        // With ingestIfAbsent the binding comes from forRole, which builds and ingests on a miss;
        // otherwise only an existing cache entry for exactly these sources is accepted.
        RoleRagBinding binding = ingestIfAbsent
                ? RoleRagBinding.forRole(roleClass, sources)
                : RoleRagBinding.cached(roleClass, sources)
                        .orElseThrow(() -> new IllegalStateException(
                                "No RoleRagBinding is cached for " + roleClass.getName() + " with "
                                        + sources.size() + " builder source(s). The cache is keyed on the "
                                        + "Role AND its builder sources, so a binding built with different "
                                        + "sources will not be found here. Call RoleRagBinding.forRole with "
                                        + "the same sources first, or pass ingestIfAbsent=true (that "
                                        + "constructs a binding for exactly these sources and ingests the corpus)."));
        return of(binding);
    }

    /// Diagnostics from a binding with explicitly supplied provider status instead of
    /// SPI discovery.
    static RagDiagnostics of(RoleRagBinding binding,
                             ProviderStatus reranker,
                             ProviderStatus queryExpander,
                             ProviderStatus graphStore) {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(reranker, "reranker");
        Objects.requireNonNull(queryExpander, "queryExpander");
        Objects.requireNonNull(graphStore, "graphStore");
        // Both the reported type name and the fallback test use the unwrapped function, so a
        // wrapper class never appears in the report in its place.
        EmbeddingFunction resolved = EmbeddingFunctionRegistry.unwrap(binding.embeddingFunction());
        return new RagDiagnostics(
                binding.roleClass(),
                resolved.getClass().getName(),
                resolved instanceof RoleRagBinding.HashEmbeddingFunction,
                reranker,
                queryExpander,
                graphStore,
                sourceSnapshots(binding),
                retrievalDeclarations(binding.roleClass()));
    }

    /// @return the role class this report describes
    public Class<?> roleClass() {
        return roleClass;
    }

    /// @return the type of the EmbeddingFunction actually in use
    public String embeddingType() {
        return embeddingType;
    }

    /// @return whether the bundled hash embedding fallback is in use
    public boolean bundledHashFallback() {
        return bundledHashFallback;
    }

    /// @return the reranker injection point status
    public ProviderStatus reranker() {
        return reranker;
    }

    /// @return the query-expander injection point status
    public ProviderStatus queryExpander() {
        return queryExpander;
    }

    /// @return the graph-store injection point status
    public ProviderStatus graphStore() {
        return graphStore;
    }

    /// @return the declared sources with their ingestion snapshot
    public List<SourceSnapshot> sources() {
        return sources;
    }

    /// @return which retrieval modes and post-retrieval phases were declared
    public List<RetrievalDeclaration> retrieval() {
        return retrieval;
    }

    /// Human-readable report suitable for logging and build artifacts.
    ///
    /// @return the formatted report (never `null`)
    public String report() {
        StringBuilder out = new StringBuilder();
        out.append("RagDiagnostics for ").append(roleClass.getName()).append('\n');
        out.append("  embedding: ").append(embeddingType).append('\n');
        if (bundledHashFallback) {
            out.append("  bundledHashFallback: true — ").append(BUNDLED_HASH_FALLBACK)
                    .append("; vector strategies rank by token overlap, not meaning\n");
        } else {
            out.append("  bundledHashFallback: false\n");
        }
        appendProvider(out, "reranker", reranker);
        appendProvider(out, "queryExpander", queryExpander);
        appendProvider(out, "graphStore", graphStore);
        out.append("  retrieval:\n");
        if (retrieval.isEmpty()) {
            out.append("    (none declared)\n");
        } else {
            for (RetrievalDeclaration declaration : retrieval) {
                out.append("    ").append(declaration.location())
                        .append(": strategy=").append(declaration.strategy())
                        .append(" sources=").append(declaration.sources())
                        .append(" rerank=").append(declaration.rerank())
                        .append(" queryExpansion=").append(declaration.queryExpansion())
                        .append('\n');
            }
        }
        out.append("  sources:\n");
        if (sources.isEmpty()) {
            out.append("    (none declared)\n");
        } else {
            for (SourceSnapshot source : sources) {
                out.append("    - name=").append(source.name())
                        .append(" type=").append(source.type())
                        .append(" declaredFormat=").append(source.declaredFormat())
                        .append(" detectedFormat=").append(source.detectedFormats())
                        .append('\n');
                out.append("      documents=").append(source.documentCount())
                        .append(" chunks=").append(source.chunkCount())
                        .append(" fingerprints=").append(source.fingerprints())
                        .append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Provider names print in List form, for example "installed [a.B, c.D]"; an empty list prints
     * "absent".
     */
    private static void appendProvider(StringBuilder out, String label, ProviderStatus status) {
        out.append("  ").append(label).append(": ");
        if (status.installed()) {
            out.append("installed ").append(status.names()).append('\n');
        } else {
            out.append("absent\n");
        }
    }

    /**
     * Iterates the declared sources, not the keys of entriesBySource: entries stored under an
     * undeclared name are not reported, and a declared source with no entries gets zero documents
     * and chunks.
     */
    private static List<SourceSnapshot> sourceSnapshots(RoleRagBinding binding) {
        List<KnowledgeSourceConfig> declared = RoleRagBinding.collectSources(
                binding.roleClass(), binding.builderSources());
        List<SourceSnapshot> snapshots = new ArrayList<>(declared.size());
        Map<String, List<MemoryEntry>> entriesBySource =
                binding.entriesBySource();
        Map<String, Map<String, String>> documentMetadata = binding.documentMetadata();
        Map<String, String> documentOrigins = binding.documentOrigins();
        for (KnowledgeSourceConfig source : declared) {
            List<MemoryEntry> entries =
                    entriesBySource.getOrDefault(source.name(), List.of());
            Set<String> documents = new LinkedHashSet<>();
            // TreeSet sorts detected formats so the report is deterministic; the LinkedHashSets
            // keep first-seen order and drop duplicates.
            Set<String> formats = new TreeSet<>();
            Set<String> fingerprints = new LinkedHashSet<>();
            for (MemoryEntry entry : entries) {
                // Several chunks of one document map to the same key, which is what makes
                // documentCount smaller than chunkCount.
                documents.add(documentKey(entry.id(), documentOrigins));
                Map<String, String> metadata = documentMetadata.getOrDefault(entry.id(), Map.of());
                String format = metadata.get("format");
                // Missing or blank metadata values are skipped rather than reported as an empty
                // format or fingerprint.
                if (format != null && !format.isBlank()) {
                    formats.add(format);
                }
                String fingerprint = metadata.get("ingestionFingerprint");
                if (fingerprint != null && !fingerprint.isBlank()) {
                    fingerprints.add(fingerprint);
                }
            }
            // chunkCount counts every entry, while documentCount counts distinct document keys;
            // for entries "a#0", "a#1", "b" that is 3 chunks and 2 documents.
            snapshots.add(new SourceSnapshot(source.name(), source.type(), source.format().name(),
                    List.copyOf(formats), documents.size(), entries.size(), List.copyOf(fingerprints)));
        }
        return snapshots;
    }

    /**
     * A non-blank recorded origin wins; otherwise the id up to the first '#' is the key, so
     * "guide.md#3" and "guide.md#3#x" both give "guide.md", and an id without '#' is its own key.
     */
    private static String documentKey(String entryId, Map<String, String> origins) {
        String origin = origins.get(entryId);
        if (origin != null && !origin.isBlank()) {
            return origin;
        }
        int hash = entryId.indexOf('#');
        return hash < 0 ? entryId : entryId.substring(0, hash);
    }

    /**
     * The type-level declaration, if any, always comes first under location "type"; method
     * declarations follow.
     */
    private static List<RetrievalDeclaration> retrievalDeclarations(Class<?> roleClass) {
        List<RetrievalDeclaration> declarations = new ArrayList<>();
        List<KnowledgeEntry> declared = KnowledgeDeclarations.declared(roleClass);
        KnowledgeDeclarations.select(KnowledgeDeclarations.withoutMemoryBesideSearch(declared),
                        roleClass.getName())
                .search()
                .ifPresent(retrieval -> declarations.add(RetrievalDeclaration.from("type", retrieval)));

        // getDeclaredMethods has no defined order, so sorting by name keeps the report stable;
        // inherited methods are not included, and overloads share one "method:<name>" label.
        List<Method> methods = new ArrayList<>(List.of(roleClass.getDeclaredMethods()));
        methods.sort(Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (!KnowledgeDeclarations.hasKnowledge(method)) {
                continue;
            }
            // A method whose selection cannot be resolved or has no search produces no entry, so
            // retrieval can be shorter than the number of annotated methods.
            KnowledgeDeclarations.forActionIfResolvable(method, declared)
                    .flatMap(KnowledgeSelection::search)
                    .ifPresent(retrieval -> declarations.add(
                            RetrievalDeclaration.from("method:" + method.getName(), retrieval)));
        }
        return declarations;
    }

    /// Registered provider presence for one injection point.
    ///
    /// @param names provider implementation class names, empty when absent
    public record ProviderStatus(List<String> names) {
        /// @param names the registered provider class names (defensively copied)
        public ProviderStatus {
            // Null elements are rejected as well as a null list.
            names = List.copyOf(Objects.requireNonNull(names, "names"));
        }

        static ProviderStatus of(List<String> names) {
            return new ProviderStatus(names);
        }

        /// @return whether at least one provider is registered
        public boolean installed() {
            // Presence alone decides installed; duplicate names still count as installed.
            return !names.isEmpty();
        }
    }

    /// Ingestion evidence for one declared source.
    ///
    /// Diagnostics expose only document/chunk counts, detected formats, and
    /// ingestion fingerprints.
    public record SourceSnapshot(String name,
                                 Knowledge.Type type,
                                 String declaredFormat,
                                 List<String> detectedFormats,
                                 int documentCount,
                                 int chunkCount,
                                 List<String> fingerprints) {
        /// @param name declared source name
        /// @param type declared source type
        /// @param declaredFormat configured format name
        /// @param detectedFormats formats actually found in ingested documents
        /// @param documentCount distinct documents among the ingested chunks
        /// @param chunkCount chunks actually embedded for this source
        /// @param fingerprints ingestion fingerprints
        public SourceSnapshot {
            // Counts are not range-checked here; only nulls are rejected and the lists copied.
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(declaredFormat, "declaredFormat");
            detectedFormats = List.copyOf(Objects.requireNonNull(detectedFormats, "detectedFormats"));
            fingerprints = List.copyOf(Objects.requireNonNull(fingerprints, "fingerprints"));
        }
    }

    /// Retrieval settings declared for one identified retrieval location.
    ///
    /// @param location declaration route, such as `type` or `method:findPolicy`
    /// @param strategy declared retrieval mode
    /// @param sources declared source names
    /// @param rerank whether reranking is enabled
    /// @param rerankerModel declared reranker model
    /// @param queryExpansion declared query-expansion mode
    /// @param queryExpansionModel declared query-expansion model
    public record RetrievalDeclaration(String location,
                                       Search.Strategy strategy,
                                       List<String> sources,
                                       boolean rerank,
                                       String rerankerModel,
                                       Search.QueryExpansion queryExpansion,
                                       String queryExpansionModel) {
        /**
         * rerankerModel and queryExpansionModel must be non-null even when reranking or expansion
         * is off, though they may be blank.
         */
        public RetrievalDeclaration {
            Objects.requireNonNull(location, "location");
            Objects.requireNonNull(strategy, "strategy");
            sources = List.copyOf(Objects.requireNonNull(sources, "sources"));
            Objects.requireNonNull(rerankerModel, "rerankerModel");
            Objects.requireNonNull(queryExpansion, "queryExpansion");
            Objects.requireNonNull(queryExpansionModel, "queryExpansionModel");
        }

        static RetrievalDeclaration from(String location, RetrievalConfig retrieval) {
            return new RetrievalDeclaration(
                    location,
                    retrieval.strategy(),
                    retrieval.sources(),
                    retrieval.rerank(),
                    retrieval.rerankerModel(),
                    retrieval.queryExpansion(),
                    retrieval.queryExpansionModel());
        }
    }
}
