/*
 * Builds the retrieval binding of a role. It gathers the role's knowledge sources, loads each
 * enabled one through a loader chosen by knowledge type, and turns the loaded chunks into memory
 * entries tagged with their source name. It embeds those entries, reusing vectors whose content
 * hash matches a compatible carry-over, and builds vector, hierarchy and temporal indexes, plus a
 * document-graph corpus when a file source loaded. Every build overload funnels into one worker
 * that takes a PriorLoad, so a rebuild can adopt earlier snapshots, failures and vectors instead
 * of producing them again. A deferred build settles the loads now and leaves index creation to a
 * stored initializer, while a SEQUENTIAL source gets a light holding binding with no indexes.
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
import com.zalsavan.memory.strategy.MemoryTier;
import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RoleRagBinding {
    private static final Logger logger = LoggerFactory.getLogger(RoleRagBinding.class);

    /**
     * What a build can reuse from an earlier binding: already-loaded sources keep their
     * loaded snapshots and load failures stay in effect. {@code loadsTheRest} tells whether
     * sources the prior did not bring are loaded by their loaders, and {@code vectors} lets
     * the build skip re-embedding text that was already vectorised.
     */
    private record PriorLoad(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                             Map<String, RetrievalException> failed, boolean loadsTheRest,
                             VectorCarryOver vectors) {
        /**
         * No snapshots, no failures, no vectors, and loadsTheRest true, so every enabled source is
         * loaded fresh by its loader; the plain build overloads pass this.
         */
        static final PriorLoad NONE = new PriorLoad(Map.of(), Map.of(), true, null);

        /**
         * With loadsTheRest false, a source found in neither map is not loaded at all: the worker
         * reports it as lacking a loader and it contributes nothing.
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
         * Like the complete variant with vectors, except that sources missing from both maps are
         * still loaded, so newly declared sources join while known ones keep their snapshots and
         * failures.
         */
        static PriorLoad redeclared(Map<String, ChunkingSourceLoader.LoadedSource> loaded,
                                    Map<String, RetrievalException> failed, VectorCarryOver vectors) {
            return new PriorLoad(loaded, failed, true, vectors);
        }
    }

    /** How a build's document-graph corpus is registered, if at all. */
    private enum GraphMode {
        /** register it without superseding an earlier registration */
        OWNED,
        /** register it, superseding an earlier registration */
        SUPERSEDING,
        /** hold the documents in {@link #pendingGraphDocuments} instead of registering them */
        HANDOVER
    }

    private final Class<?> roleClass;
    private final List<KnowledgeSourceConfig> builderSources;
    private final String indexOwner;
    private final Function<String, Optional<VectorIndex>> vectorBackendResolver;
    private final IndexBundle allSources;
    /**
     * Keyed by entry id; empty in deferred bindings and sequential holdings, which carry no
     * embeddings.
     */
    private final Map<String, float[]> vectorsById;
    /**
     * Per-source partitions in source order; every enabled source has a key, even when it was
     * skipped, failed or loaded nothing, while disabled sources have none.
     */
    private final Map<String, List<MemoryEntry>> entriesBySource;
    private final Map<String, String> documentOrigins;
    private final Map<String, Map<String, String>> documentMetadata;
    private final HierarchyIndex hierarchyIndex;
    private final TemporalIndex temporalIndex;
    /**
     * Replaced wholesale rather than mutated: builds assign an immutable copy, so a reader of the
     * volatile field always sees one whole map.
     */
    private volatile Map<String, ChunkingSourceLoader.LoadedSource> sourceSnapshots = Map.of();
    /**
     * Keyed by source name; the worker collects failures in a TreeMap, so iteration is
     * alphabetical by name.
     */
    private volatile Map<String, RetrievalException> failedSources = Map.of();
    /** Builds the retrieval indexes of a binding whose indexes were deferred. */
    private volatile Supplier<RoleRagBinding> indexInitializer;

    /** Guards {@link #pendingGraphDocuments}. */
    private final Object corpusLock = new Object();
    /**
     * Set only by a HANDOVER build, to an immutable list of its file documents; both the write and
     * any read go through corpusLock.
     */
    private List<FileGraphCorpus.Document> pendingGraphDocuments;
    /**
     * Set only by buildSequential when a local file loader produced the full snapshot; it stays
     * null for other loaders, for a snapshotter and for skipped sources.
     */
    private volatile FileManifest sequentialManifest;

    /**
     * A full build stores every collected source, enabled or not; a sequential holding stores just
     * its one source.
     */
    private volatile List<KnowledgeSourceConfig> boundSources = List.of();

    /**
     * Stays -1 until a full or deferred build records the declaration epoch it read at its start;
     * sequential holdings keep -1.
     */
    private volatile long declaredEpoch = -1L;

    /** Key of a SEQUENTIAL source's binding: the role's binding key and the source's name. */
    private record SequentialBindingKey(BindingKey binding, String source) {
        /**
         * Both parts are required so two keys for the same role binding and source name always
         * compare equal.
         */
        private SequentialBindingKey {
            Objects.requireNonNull(binding, "binding");
            Objects.requireNonNull(source, "source");
        }
    }

    /** Stand-in role class for an engine built from a source list rather than a declared role. */
    private static final class ConfiguredRetrievalOwner {
    }

    /**
     * The default keyless {@link EmbeddingFunction}: a stable hash-bucketed bag-of-words
     * embedding.
     */
    enum HashEmbeddingFunction implements EmbeddingFunction {
        INSTANCE;

        private static final int DIM = 128;

        @Override
        public float[] embed(String text) {
            float[] vec = new float[DIM];
            // Null or empty text yields the all-zero vector; normalisation below is skipped
            // because its norm is 0.
            if (text == null || text.isEmpty()) {
                return vec;
            }
            // Splitting on runs of non-word characters can produce a leading empty token, for
            // example " cat" gives "" and "cat", hence the skip below; Locale.ROOT keeps
            // lowercasing, and so the buckets, the same under any default locale.
            for (String tok : text.toLowerCase(Locale.ROOT).split("\\W+")) {
                if (tok.isEmpty()) {
                    continue;
                }
                // floorMod keeps the slot within 0..127 even for negative hash codes; distinct
                // tokens can share a slot, and their counts then add up.
                int slot = Math.floorMod(tok.hashCode(), DIM);
                vec[slot] += 1.0f;
            }
            // L2 normalize so cosine similarity is meaningful under dimension bucketing.
            double norm = 0;
            for (float v : vec) {
                norm += v * v;
            }
            norm = Math.sqrt(norm);
            // Example: "Cat cat dog" puts 2 in the slot of "cat" and 1 in the slot of "dog" if
            // they differ, so the norm is sqrt(5) and the values become about 0.894 and 0.447.
            // Text with no word characters keeps norm 0 and stays all-zero.
            if (norm > 0) {
                for (int i = 0; i < DIM; i++) {
                    vec[i] /= (float) norm;
                }
            }
            return vec;
        }
    }

    /**
     * Uses the discovered embedding function, falling back to the keyless hash embedding,
     * and the registered source loaders.
     */
    private static RoleRagBinding build(
        BindingKey key,
        Clock clock
    ) {
        // The discovered function is used when one is found, otherwise the hash embedding; loaders
        // are looked up in the registry by knowledge type.
        return build(key, clock, EmbeddingFunctionRegistry.discover(HashEmbeddingFunction.INSTANCE),
                SourceLoaderRegistry::find);
    }

    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction
    ) {
        return build(key, clock, embeddingFunction, SourceLoaderRegistry::find);
    }

    /**
     * The binding of one {@link Knowledge.LoadingMode#SEQUENTIAL} source; every field but
     * the source's loaded units is empty or a default.
     */
    private static RoleRagBinding buildSequential(
        SequentialBindingKey key,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver
    ) {
        return buildSequential(key, loaderResolver, null);
    }

    /**
     * @param snapshotter supplies the source's loaded snapshot in place of the loader's
     *        chunks, or {@code null} to load through the loader
     */
    private static RoleRagBinding buildSequential(SequentialBindingKey key,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            BiFunction<KnowledgeSourceConfig, SourceLoader,
                    ChunkingSourceLoader.LoadedSource> snapshotter) {
        BindingKey binding = key.binding();
        Class<?> roleClass = binding.roleClass();
        // Sources are collected as in a full build, but only enabled ones can match, and the name
        // must match exactly.
        var enabledSources = collectSources(roleClass, binding.builderSources()).stream()
                .filter(KnowledgeSourceConfig::enabled).toList();
        // When nothing matches, the message lists the enabled names sorted, so it reads the same
        // whatever the declaration order.
        KnowledgeSourceConfig source = enabledSources.stream()
                .filter(candidate -> candidate.name().equals(key.source())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("SEQUENTIAL knowledge '" + key.source()
                        + "' is not an enabled knowledge source on " + roleClass.getName()
                        + ". Available sources: "
                        + enabledSources.stream().map(KnowledgeSourceConfig::name).sorted().toList()));
        // A skipped source returns before any loader is resolved, so a missing loader is no error
        // for it; the holding then has zero units and no manifest.
        if (KnowledgePresence.skipped(roleClass, source)) {
            // An absent source is empty data, never a failure: it becomes an empty binding.
            if (KnowledgePresence.pathConfigured(roleClass, source.name())) {
                warnRestatedPath(roleClass, source);
            } else {
                logger.info("Sequential binding for {}: source '{}' is WHEN_CONFIGURED and not "
                                + "configured; 0 unit(s)",
                        roleClass.getSimpleName(), source.name());
            }
            return sequentialHolding(binding, source, List.of());
        }
        // Unlike the full build, which only warns and skips a type without a loader, a SEQUENTIAL
        // source with no loader fails at once.
        SourceLoader loader = loaderResolver.apply(source.type()).orElseThrow(() -> new IllegalArgumentException(
                "SEQUENTIAL knowledge '" + source.name()
                        + "' has no registered SourceLoader for "
                        + source.type()));
        List<RetrievedDocument> documents = new ArrayList<>();
        Set<String> documentIds = new HashSet<>();
        // A local file source loads its whole snapshot, so the binding keeps its manifest.
        ChunkingSourceLoader.LoadedSource refreshing = snapshotter == null
                && loader instanceof LocalFileSourceLoader ? loadSnapshot(loader, source) : null;
        // There are three ways to get the chunks: with no snapshotter, a local file loader loads a
        // full snapshot whose manifest is kept, and any other loader goes through loadChunks; a
        // given snapshotter replaces loading entirely. A load failure here is not recorded per
        // source as in the full build; it propagates to the caller.
        List<ChunkingSourceLoader.LoadedChunk> loadedChunks = refreshing != null
                ? refreshing.chunks() : snapshotter == null
                        ? loadChunks(loader, source) : snapshotter.apply(source, loader).chunks();
        for (ChunkingSourceLoader.LoadedChunk loaded : loadedChunks) {
            SourceLoader.LoadedDocument document = loaded.document();
            // Ids must be unique within this one source; the first repeat aborts the whole
            // binding.
            if (!documentIds.add(document.id())) {
                throw new IllegalArgumentException("Role " + roleClass.getSimpleName()
                        + " received duplicate knowledge document id '" + document.id() + "'");
            }
            // A copy leaves the loader's map untouched; the three source tags overwrite any loader
            // values under the same keys.
            Map<String, String> metadata = new LinkedHashMap<>(loaded.metadata());
            metadata.put("zalsavan.source.name", source.name());
            metadata.put("hierarchySource", source.name());
            metadata.put("temporalSource", source.name());
            // entryId defaults to the document id only when the loader set none. Below, the origin
            // falls back to the id when null or blank, and the score is 0.0 because nothing has
            // been ranked.
            metadata.putIfAbsent("entryId", document.id());
            // No vectors are indexed here, so the content is stored as the model will see it.
            documents.add(new RetrievedDocument(
                    ChunkContext.modelVisibleContent(document.content(), metadata),
                    document.origin() != null && !document.origin().isBlank()
                            ? document.origin() : document.id(),
                    0.0d,
                    metadata));
        }
        List<RetrievedDocument> immutableDocuments = List.copyOf(documents);
        logger.info("Sequential binding for {}: {} unit(s) loaded from source '{}'",
                roleClass.getSimpleName(), immutableDocuments.size(), source.name());
        // The same immutable list serves as the holding's document partition, and its size becomes
        // the unit count.
        RoleRagBinding holding = sequentialHolding(binding, source, immutableDocuments);
        // Assigned after construction because sequentialHolding takes no manifest.
        holding.sequentialManifest = refreshing == null ? null : refreshing.manifest();
        return holding;
    }

    private static RoleRagBinding sequentialHolding(
            BindingKey binding,
            KnowledgeSourceConfig source,
            List<RetrievedDocument> immutableDocuments
    ) {
        // The holding has an empty index owner and embedding compatibility, a resolver that never
        // finds a vector backend, and no index bundle, vectors, hierarchy or temporal index,
        // embedding function or cache; only the documents, keyed by the source name, and their
        // count carry data.
        RoleRagBinding holding = new RoleRagBinding(
                binding.roleClass(),
                binding.builderSources(),
                "",
                "",
                ignored -> Optional.empty(),
                null,
                Map.of(),
                Map.of(),
                Map.of(source.name(), immutableDocuments),
                Map.of(),
                Map.of(),
                null,
                null,
                null,
                null,
                immutableDocuments.size());
        // Only this one source is recorded as bound, not the role's whole source list.
        holding.boundSources = List.of(source);
        return holding;
    }

    /** Builds with the default vector backends for the key's index owner. */
    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver
    ) {
        return build(key, clock, embeddingFunction, loaderResolver, defaultVectorBackends(key));
    }

    private static Function<String, Optional<VectorIndex>> defaultVectorBackends(BindingKey key) {
        // An empty index owner selects the plain configured backend and a non-empty one the
        // managed variant; only the managed, owned case is rolled back when a build fails.
        return key.indexOwner().isEmpty()
                ? VectorBackends::configured
                : VectorBackends::configuredManaged;
    }

    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
        Function<String, Optional<VectorIndex>> vectorBackendResolver
    ) {
        // No deferral and PriorLoad.NONE: every enabled source is loaded and indexed now.
        return build(key, clock, embeddingFunction, loaderResolver, vectorBackendResolver,
                false, PriorLoad.NONE);
    }

    /**
     * @param deferIndexes instead of creating retrieval indexes during construction, the
     *        binding is born with an {@link #indexInitializer} that builds them
     * @param prior    the loads, failures and vectors to adopt instead of producing them again
     */
    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
        Function<String, Optional<VectorIndex>> vectorBackendResolver,
        boolean deferIndexes,
        PriorLoad prior
    ) {
        // OWNED registers the graph corpus without superseding an earlier registration.
        return build(key, clock, embeddingFunction, loaderResolver, vectorBackendResolver,
                deferIndexes, prior, GraphMode.OWNED);
    }

    private static RoleRagBinding build(
        BindingKey key,
        Clock clock,
        EmbeddingFunction embeddingFunction,
        Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
        Function<String, Optional<VectorIndex>> vectorBackendResolver,
        boolean deferIndexes,
        PriorLoad prior,
        GraphMode graphMode
    ) {
        // A LinkedHashMap keeps the snapshots in source order, which Map.copyOf later need not
        // preserve for readers.
        Map<String, ChunkingSourceLoader.LoadedSource> snapshots = new LinkedHashMap<>();
        Map<String, RetrievalException> failures = new TreeMap<>();
        Class<?> roleClass = key.roleClass();
        long declaredEpoch = ClassConfig.declarationEpoch();
        List<KnowledgeSourceConfig> sources = collectSources(roleClass, key.builderSources());
        Map<String, List<MemoryEntry>> entriesBySource = new LinkedHashMap<>();
        Map<String, String> documentOrigins = new HashMap<>();
        Map<String, Map<String, String>> documentMetadata = new HashMap<>();
        List<MemoryEntry> allEntries = new ArrayList<>();
        List<FileGraphCorpus.Document> graphDocuments = new ArrayList<>();
        // Document ids already taken by earlier sources of this binding.
        Set<String> documentIds = new HashSet<>();
        // Collected only for the error thrown when no enabled source can load.
        List<String> sourcesWithoutLoaders = new ArrayList<>();
        // Skipped sources and those carrying a prior failure also count as loadable, so the error
        // after the loop fires only when every enabled source lacked both a snapshot and a loader.
        // Example: two enabled sources of an unregistered type give enabled 2 and loadable 0, and
        // the build throws naming both.
        int enabledSourceCount = 0;
        int loadableSourceCount = 0;
        boolean loadableFileSource = false;
        for (KnowledgeSourceConfig source : sources) {
            if (!source.enabled()) {
                logger.debug("Knowledge '{}' disabled, skipping", source.name());
                continue;
            }
            enabledSourceCount++;
            if (roleClass == ConfiguredRetrievalOwner.class && source.refresh().isPresent()) {
                // An engine built from a source list is never re-read against the source.
                logger.warn("Knowledge '{}' sets refresh {}, but an engine built from a "
                                + "source list keeps what it loaded: refresh does not apply, "
                                + "and it is not read again",
                        source.name(), source.refresh().get());
            }
            // The partition is created before the skip and failure checks, so skipped and failed
            // sources still appear with an empty list.
            List<MemoryEntry> sourceEntries = entriesBySource.computeIfAbsent(source.name(), ignored -> new ArrayList<>());
            if (KnowledgePresence.skipped(roleClass, source)) {
                // A skipped source yields no unit — empty data, not a declaration fault.
                loadableSourceCount++;
                if (KnowledgePresence.pathConfigured(roleClass, source.name())) {
                    warnRestatedPath(roleClass, source);
                } else {
                    logger.debug("Knowledge '{}' on {} is WHEN_CONFIGURED and not configured; "
                            + "it holds no unit", source.name(), roleClass.getSimpleName());
                }
                continue;
            }
            // A failure adopted from the prior is kept as it is, and the source is not retried.
            RetrievalException priorFailure = prior.failed().get(source.name());
            if (priorFailure != null) {
                loadableSourceCount++;
                failures.put(source.name(), priorFailure);
                continue;
            }
            ChunkingSourceLoader.LoadedSource snapshot = prior.loaded().get(source.name());
            // A source the prior did not bring is loaded only when the prior loads the rest.
            SourceLoader loader = snapshot == null && prior.loadsTheRest()
                    ? loaderResolver.apply(source.type()).orElse(null) : null;
            // This also catches a source that a complete prior brought neither as a snapshot nor
            // as a failure: it is warned about and listed as having no loader even when one is
            // registered.
            if (snapshot == null && loader == null) {
                sourcesWithoutLoaders.add(source.name() + " (" + source.type() + ")");
                // Warn at build time: otherwise a declared source with no loader would
                // contribute nothing, invisibly.
                logger.warn("Knowledge '{}' (type={}) on {}: no loader registered \u2014 skipping, so "
                                + "this source contributes nothing to the corpus. ZalsaVan bundles "
                                + "loaders for FILE and URL, and the zalsavan-rag-jdbc module one for "
                                + "DATABASE; register a SourceLoader for {} via META-INF/services "
                                + "to ingest it. Registered types: {}",
                        source.name(), source.type(), roleClass.getSimpleName(), source.type(),
                        SourceLoaderRegistry.registeredTypes());
                continue;
            }
            loadableSourceCount++;
            if (snapshot == null) {
                // Any runtime failure of one source's load is converted by sourceFailure and
                // recorded, and the loop carries on, so the other sources remain usable.
                try {
                    snapshot = loadSnapshot(loader, source);
                } catch (RuntimeException problem) {
                    RetrievalException failure = sourceFailure(problem);
                    failures.put(source.name(), failure);
                    logger.warn("Knowledge '{}' on {} could not be loaded ({}); the other sources "
                                    + "stay in use, and only an action that names it fails, or skips "
                                    + "it by its onFailure when it is SOURCE_LOADING: {}",
                            source.name(), roleClass.getSimpleName(), failure.reason(), detail(failure));
                    continue;
                }
            }
            // Set only once a snapshot exists, so a failed file source never triggers graph
            // registration.
            if (source.type() == Knowledge.Type.FILE) {
                loadableFileSource = true;
            }
            // Recorded before validation; an invalid snapshot then ends the build by throwing,
            // which discards this map with it.
            snapshots.put(source.name(), snapshot);
            // Validation receives the ids taken by earlier sources of this binding; its result is
            // keyed by source name, so a null lookup means this source's output passed.
            RuntimeException invalid = checkLoaderOutput(roleClass,
                    Map.of(source.name(), snapshot), documentIds).get(source.name());
            if (invalid != null) {
                // Invalid loader output fails the whole build rather than one source.
                throw invalid;
            }
            List<ChunkingSourceLoader.LoadedChunk> docs = snapshot.chunks();
            for (ChunkingSourceLoader.LoadedChunk loaded : docs) {
                SourceLoader.LoadedDocument doc = loaded.document();
                // Ids are marked as taken only after validation, so they constrain the sources
                // that follow.
                documentIds.add(doc.id());
                // Entries hold the raw content; unlike sequential documents, no model-visible form
                // is applied here, because embeddings are taken from this text.
                MemoryEntry entry = new MemoryEntry(doc.id(), doc.content(), MemoryTier.SEMANTIC);
                sourceEntries.add(entry);
                allEntries.add(entry);
                // The same source tags as in sequential documents, overriding loader values under
                // the same keys, but no entryId default is added here.
                Map<String, String> metadata = new LinkedHashMap<>(loaded.metadata());
                metadata.put("zalsavan.source.name", source.name());
                metadata.put("hierarchySource", source.name());
                metadata.put("temporalSource", source.name());
                documentMetadata.put(doc.id(), metadata);
                // Null or blank origins are not recorded, so later lookups for such ids find
                // nothing.
                if (doc.origin() != null && !doc.origin().isBlank()) {
                    documentOrigins.put(doc.id(), doc.origin());
                }
                if (source.type() == Knowledge.Type.FILE) {
                    // Only FILE sources feed the graph corpus; a null origin becomes an empty
                    // string.
                    graphDocuments.add(new FileGraphCorpus.Document(
                            source.name(), doc.id(), doc.content(),
                            doc.origin() == null ? "" : doc.origin()));
                }
            }
        }
        if (enabledSourceCount > 0 && loadableSourceCount == 0) {
            throw new IllegalArgumentException("Role " + roleClass.getSimpleName()
                    + " declares enabled knowledge sources but none has a registered SourceLoader: "
                    + sourcesWithoutLoaders
                    + ". Registered knowledge types: " + SourceLoaderRegistry.registeredTypes());
        }

        if (deferIndexes) {
            // The deferred binding carries the partitions, origins, metadata, embedding function,
            // a fresh result cache and the unit count, but no index bundle, vectors, hierarchy or
            // temporal index, and an empty embedding compatibility.
            RoleRagBinding binding = new RoleRagBinding(roleClass, key.builderSources(),
                    key.indexOwner(), "", vectorBackendResolver, null, Map.of(),
                    immutablePartitions(entriesBySource), Map.of(), documentOrigins,
                    documentMetadata, null, null, embeddingFunction,
                    new RetrievalResultCache(256, clock),
                    allEntries.size());
            binding.sourceSnapshots = Map.copyOf(snapshots);
            binding.boundSources = List.copyOf(sources);
            binding.declaredEpoch = declaredEpoch;
            binding.failedSources = Collections.unmodifiableMap(failures);
            // Captured now so the later index build reuses the vectors handed to this build
            // instead of falling back to the role's carry-over.
            VectorCarryOver priorVectors = prior.vectors();
            // Builds the indexes later from the loads settled here.
            binding.indexInitializer = () -> {
                // The initializer reads sourceSnapshots and failedSources when it runs. Because
                // its prior is complete, nothing is loaded again: the index build sees exactly the
                // sources settled here, and failures stay failed.
                RoleRagBinding index = build(key, clock, embeddingFunction, loaderResolver,
                        vectorBackendResolver, false,
                        // HANDOVER: the index build holds its graph documents for
                        // registerCorpus instead of registering them itself.
                        PriorLoad.complete(binding.sourceSnapshots, binding.failedSources,
                                priorVectors), GraphMode.HANDOVER);
                try {
                    // The flag is true when this build was SUPERSEDING or HANDOVER, and false only
                    // for OWNED.
                    binding.registerCorpus(index, graphMode != GraphMode.OWNED);
                    return index;
                } catch (RuntimeException indexFailure) {
                    // An owned index is rolled back before the failure propagates.
                    if (!key.indexOwner().isEmpty()) {
                        // Only an owned index, one with a non-empty owner, is rolled back;
                        // otherwise the failure just propagates.
                        rollback(index.allSources, indexFailure);
                    }
                    throw indexFailure;
                }
            };
            return binding;
        }

        Map<String, float[]> vectorsById = new LinkedHashMap<>();
        // Vectors handed over by the prior take precedence; otherwise the role's carried-over
        // vectors are tried, and with neither, everything is embedded.
        VectorCarryOver carryOver = prior.vectors() != null
                ? prior.vectors()
                : carriedOverVectors(roleClass);
        // compatibleWith yields vectors keyed by content hash for this embedding function; an
        // empty result switches reuse off for the whole loop.
        Map<String, float[]> reusable = carryOver == null
                ? Map.of() : carryOver.compatibleWith(embeddingFunction);
        int reused = 0;
        // Example: with ten entries, seven of whose content hashes appear in reusable, those seven
        // take the stored vectors and three are embedded, and the log reports 7 of 10 reused and 3
        // embedded. Entries with identical content share one reused vector, and an embedding
        // function returning null fails the build.
        for (MemoryEntry entry : allEntries) {
            float[] known = reusable.isEmpty() ? null : reusable.get(contentHash(entry.content()));
            if (known != null) {
                reused++;
                vectorsById.put(entry.id(), known);
            } else {
                vectorsById.put(entry.id(),
                        Objects.requireNonNull(embeddingFunction.embed(entry.content()),
                                "EmbeddingFunction result"));
            }
        }
        if (reused > 0) {
            logger.info("Rebuilt binding for {}: reused {} of {} vectors from {}, embedded {}",
                    roleClass.getSimpleName(), reused, allEntries.size(),
                    prior.vectors() != null
                            ? "the binding it replaces" : "the role's carried-over vectors",
                    allEntries.size() - reused);
        }
        // The first entry's vector length describes the embedding, 128 with the hash embedding;
        // with no entries the length passed is 0.
        float[] firstEmbedding = allEntries.isEmpty() ? null : vectorsById.get(allEntries.getFirst().id());
        String embeddingCompatibility = embeddingCompatibility(embeddingFunction,
                firstEmbedding == null ? 0 : firstEmbedding.length);
        // The index is managed exactly when the owner is non-empty; from here on, any failure
        // rolls that owned index back before rethrowing.
        IndexBundle allSources = buildIndexes(indexScope(key.indexOwner(), roleClass,
                        List.of(), embeddingCompatibility, ""), allEntries, embeddingFunction,
                vectorBackendResolver, !key.indexOwner().isEmpty(), vectorsById);
        try {
            List<RetrievedDocument> indexedDocuments = buildRetrievedDocuments(allEntries,
                    documentOrigins, documentMetadata);
            // Both indexes are built from one document list that already carries the origins and
            // metadata.
            HierarchyIndex hierarchyIndex = new HierarchyIndex(indexedDocuments);
            TemporalIndex temporalIndex = new TemporalIndex(indexedDocuments);
            int ingested = allEntries.size();
            RoleRagBinding binding = new RoleRagBinding(roleClass, key.builderSources(), key.indexOwner(),
                    embeddingCompatibility,
                    vectorBackendResolver, allSources, vectorsById,
                    immutablePartitions(entriesBySource), Map.of(), documentOrigins,
                    documentMetadata, hierarchyIndex, temporalIndex, embeddingFunction,
                    new RetrievalResultCache(256, clock),
                    ingested);
            binding.sourceSnapshots = Map.copyOf(snapshots);
            binding.boundSources = List.copyOf(sources);
            binding.declaredEpoch = declaredEpoch;
            binding.failedSources = Collections.unmodifiableMap(failures);
            // A graph corpus exists only when at least one FILE source produced a snapshot.
            if (loadableFileSource) {
                if (graphMode != GraphMode.HANDOVER) {
                    binding.registerGraphCorpus(graphDocuments, graphMode == GraphMode.SUPERSEDING);
                } else {
                    // Held for whichever binding registers the corpus.
                    synchronized (binding.corpusLock) {
                        // HANDOVER keeps the documents instead of registering them, so that the
                        // deferred binding's registerCorpus can register them itself.
                        binding.pendingGraphDocuments = List.copyOf(graphDocuments);
                    }
                }
            }
            // The logged source count is the size of the whole source list, disabled sources
            // included, while the document count covers only ingested entries.
            if (logger.isInfoEnabled()) {
                logger.info("RoleRagBinding for {}: {} document(s) ingested from {} source(s)",
                        roleClass.getSimpleName(), ingested, sources.size());
            }
            return binding;
        } catch (RuntimeException failure) {
            // An owned index is rolled back before the failure reaches the caller.
            if (!key.indexOwner().isEmpty()) {
                rollback(allSources, failure);
            }
            throw failure;
        }
    }

    /**
     * Only IllegalArgumentException is translated, through invalidSourceConfiguration; any other
     * runtime exception from loading propagates unchanged.
     */
    private static List<ChunkingSourceLoader.LoadedChunk> loadChunks(
            SourceLoader loader, KnowledgeSourceConfig source) {
        try {
            return ChunkingSourceLoader.load(loader, source);
        } catch (IllegalArgumentException invalid) {
            throw invalidSourceConfiguration(invalid);
        }
    }
}
