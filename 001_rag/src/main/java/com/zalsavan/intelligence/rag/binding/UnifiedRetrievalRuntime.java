/*
 * Runs retrieval requests for one agent runtime against a RoleRagBinding, either a fixed binding
 * (which it may own) or a leased view that it pins and narrows to the requested sources for each
 * search. A request takes the lifecycle read lock, is validated, resolves its declared reranker
 * and query expander, and is executed directly or through the binding's result cache, turning
 * ranked documents into evidence with provenance and diagnostics. Execution builds a strategy
 * chain, runs the pipeline, merges write-back entries, applies metadata filters and then reranks
 * or truncates. A failure is classified into a RetrievalException and handled by the configured
 * onFailure action. Closing marks the runtime closed, cancels in-flight cache loads and takes the
 * write lock within a bounded wait before releasing the store, the owned binding and the lease,
 * and hands that work to a background thread if the wait fails.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.cancellation.CancellationToken;
import com.zalsavan.intelligence.rag.MultiQueryRAGStrategy;
import com.zalsavan.intelligence.rag.QueryExpander;
import com.zalsavan.intelligence.rag.RAGContext;
import com.zalsavan.intelligence.rag.RAGPipeline;
import com.zalsavan.intelligence.rag.RAGStrategy;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.intelligence.rag.TreeNavigatorException;
import com.zalsavan.intelligence.rag.graph.GraphCapabilityException;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyException;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyMetadata;
import com.zalsavan.intelligence.rag.temporal.TemporalException;
import com.zalsavan.intelligence.rag.temporal.TemporalMetadata;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.rag.ChatRetrievalContext;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalConfig;
import com.zalsavan.rag.RetrievalDiagnostics;
import com.zalsavan.rag.RetrievalEngine;
import com.zalsavan.rag.RetrievalEvidence;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievalRequest;
import com.zalsavan.rag.RetrievalResult;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared retrieval execution for one scoped agent runtime.
 */
final class UnifiedRetrievalRuntime implements RetrievalEngine.Retriever, AutoCloseable {

    /**
     * Fixed owner name that is part of every result-cache key built here.
     */
    private static final String CACHE_OWNER = "agent-scoped-engine";
    /**
     * Sentinel maxStaleness value that means USE_CACHE may return cached evidence of any age;
     * stalenessCeiling maps it to a null ceiling.
     */
    private static final int UNBOUNDED_STALENESS = -1;
    /**
     * Package-visible ending of the warning that a CONTINUE fallback attaches to its empty result.
     */
    static final String CONTINUE_WARNING_SUFFIX = "CONTINUE returned no evidence";
    /**
     * Total time close spends acquiring the write lock and waiting for cache loads to finish
     * before it hands the rest to scheduleDeferredClose.
     */
    private static final Duration CLOSE_DRAIN_TIMEOUT = Duration.ofSeconds(5);

    /**
     * Set only when the runtime is not leasing; it is null in leasing mode, where pin is used
     * instead.
     */
    private final RoleRagBinding binding;
    /**
     * Set only in leasing mode; it holds the leased view from which each search derives its own
     * view through RoleRagBinding.forSearch.
     */
    private final AtomicReference<RoleRagBinding> pin;
    /**
     * Guards endLease so the pinned view is released at most once, even if both close and a
     * deferred close reach it.
     */
    private final AtomicBoolean leaseEnded = new AtomicBoolean();
    private final RerankerRegistry rerankers;
    private final QueryExpanderRegistry queryExpanders;
    private final Clock clock;
    /**
     * Immutable snapshot of the binding's source names taken at construction, used for source-name
     * resolution and the configuredSourceCount diagnostic.
     */
    private final Set<String> sourceNames;
    /**
     * Reports true because this retriever checks the request's deadline and cancellation itself,
     * through throwIfAborted between each stage of retrieveFrom and execute.
     */
    @Override public boolean ownsDeadlineEnforcement() { return true; }
    /**
     * True only for the constructors that build their own binding from source configs; close
     * closes the binding only in that case.
     */
    private final boolean ownsBinding;
    private final ControlledWriteBackStore writeBackStore;
    /**
     * Read by retrieve and writeBack while they hold the read lock; close sets it before acquiring
     * the write lock, so any call that gets the read lock afterwards is rejected.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * With writeBackClosed, keeps closeBinding idempotent when both close and a deferred close run
     * it.
     */
    private final AtomicBoolean bindingClosed = new AtomicBoolean();
    private final AtomicBoolean writeBackClosed = new AtomicBoolean();
    /**
     * Every retrieval and write-back admission holds the read lock for its whole duration, so
     * close's write lock waits until all in-flight calls have left.
     */
    private final ReentrantReadWriteLock lifecycle = new ReentrantReadWriteLock();

    UnifiedRetrievalRuntime(
            List<KnowledgeSourceConfig> sources,
            RerankerRegistry rerankers,
            QueryExpanderRegistry queryExpanders,
            Clock clock) {
        // Builds and owns a binding from a copy of the sources; write-back is disabled and there
        // is no lease.
        this(RoleRagBinding.forSources(List.copyOf(Objects.requireNonNull(sources, "sources")), clock),
                rerankers, queryExpanders, clock, true, ControlledWriteBackStore.disabled(),
                null);
    }

    UnifiedRetrievalRuntime(
            List<KnowledgeSourceConfig> sources,
            RerankerRegistry rerankers,
            QueryExpanderRegistry queryExpanders,
            Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver,
            Function<String, Optional<VectorIndex>> vectorBackendResolver) {
        // Same as the plain source-based constructor, but the binding also uses the given loader
        // and vector-backend resolvers.
        this(RoleRagBinding.forSources(List.copyOf(Objects.requireNonNull(sources, "sources")),
                clock, loaderResolver, vectorBackendResolver), rerankers, queryExpanders, clock,
                true, ControlledWriteBackStore.disabled(), null);
    }

    UnifiedRetrievalRuntime(
            List<KnowledgeSourceConfig> sources,
            RerankerRegistry rerankers,
            QueryExpanderRegistry queryExpanders,
            Clock clock,
            Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver) {
        // Owned binding built with a custom loader resolver only.
        this(RoleRagBinding.forSources(List.copyOf(Objects.requireNonNull(sources, "sources")),
                clock, loaderResolver), rerankers, queryExpanders, clock, true,
                ControlledWriteBackStore.disabled(), null);
    }

    UnifiedRetrievalRuntime(RoleRagBinding binding, RerankerRegistry rerankers,
                            QueryExpanderRegistry queryExpanders, Clock clock) {
        // The caller keeps ownership of this binding, so closing the runtime clears the write-back
        // store but leaves the binding open.
        this(binding, rerankers, queryExpanders, clock, false,
                ControlledWriteBackStore.disabled(), null);
    }

    UnifiedRetrievalRuntime(
            RoleRagBinding binding,
            RerankerRegistry rerankers,
            QueryExpanderRegistry queryExpanders,
            Clock clock,
            ControlledWriteBackStore writeBackStore) {
        // Binding stays owned by the caller; only the supplied write-back store is cleared on
        // close.
        this(binding, rerankers, queryExpanders, clock, false, writeBackStore, null);
    }

    /**
     * Creates a runtime that leases the current binding view only for each search.
     * Closing this facade never closes the leased view.
     */
    static UnifiedRetrievalRuntime leasing(
            RoleRagBinding leased,
            RerankerRegistry rerankers,
            QueryExpanderRegistry queryExpanders,
            Clock clock) {
        // Calls indexed() on the leased view before the runtime exists, then creates a runtime
        // with no binding of its own; close releases the pin through endLease.
        Objects.requireNonNull(leased, "leased");
        leased.indexed();
        return new UnifiedRetrievalRuntime(null, rerankers, queryExpanders, clock, false,
                ControlledWriteBackStore.disabled(), leased);
    }

    private UnifiedRetrievalRuntime(RoleRagBinding binding, RerankerRegistry rerankers,
                                    QueryExpanderRegistry queryExpanders, Clock clock,
                                    boolean ownsBinding,
                                    ControlledWriteBackStore writeBackStore,
                                    RoleRagBinding leased) {
        // Exactly one of binding and pin is non-null: leased chooses leasing mode, otherwise
        // binding is required.
        this.binding = leased == null ? Objects.requireNonNull(binding, "binding") : null;
        this.pin = leased == null ? null : new AtomicReference<>(leased);
        this.rerankers = Objects.requireNonNull(rerankers, "rerankers");
        this.queryExpanders = Objects.requireNonNull(queryExpanders, "queryExpanders");
        this.clock = Objects.requireNonNull(clock, "clock");
        // Source names come from whichever view this runtime uses, leased or fixed.
        this.sourceNames = Set.copyOf((leased == null ? binding : leased).sourceNames());
        this.ownsBinding = ownsBinding;
        this.writeBackStore = Objects.requireNonNull(writeBackStore, "writeBackStore");
    }

    /**
     * Admits a write-back candidate under the same read lock and closed check as retrieve, so an
     * admission cannot interleave with close clearing the store.
     */
    ControlledWriteBackStore.Admission writeBack(ControlledWriteBackStore.Candidate candidate) {
        lifecycle.readLock().lock();
        try {
            if (closed.get()) {
                throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED,
                        "Retrieval runtime is closed");
            }
            return writeBackStore.admit(candidate);
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    /**
     * Rejects calls after close with ENGINE_CLOSED; the read lock is held until retrieveOpen
     * returns so close cannot tear down the binding mid-search.
     */
    @Override
    public RetrievalResult retrieve(RetrievalRequest request) {
        lifecycle.readLock().lock();
        try {
            if (closed.get()) {
                throw new RetrievalException(RetrievalException.Reason.ENGINE_CLOSED,
                        "Retrieval runtime is closed");
            }
            return retrieveOpen(request);
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    /**
     * Checks loading on the pinned view when leasing, otherwise on the fixed binding, passing an
     * empty source list.
     */
    void requireAllLoaded() {
        (pin == null ? binding : pin.get()).requireLoaded(List.of());
    }

    private RetrievalResult retrieveOpen(RetrievalRequest request) {
        Objects.requireNonNull(request, "request");
        // Taken before validation, so the reported elapsed time includes validation, loading and
        // any fallback.
        long startedAt = System.nanoTime();
        validate(request.config());
        if (pin == null) {
            // Fixed-binding path: the binding must have loaded the requested sources before
            // retrieval runs.
            binding.requireLoaded(request.config().sources());
            return retrieveFrom(binding, request, startedAt);
        }
        // Leasing path: a per-search view for the requested sources is taken from the pin and
        // released in the finally block even when retrieval or fallback throws.
        RoleRagBinding loaded = RoleRagBinding.forSearch(pin, request.config().sources());
        try {
            return retrieveFrom(loaded.indexed(), request, startedAt);
        } finally {
            loaded.release();
        }
    }

    private RetrievalResult retrieveFrom(RoleRagBinding view, RetrievalRequest request,
                                         long startedAt) {
        // Built before the try block so the fallback's USE_CACHE lookup uses the same key as the
        // primary attempt.
        RetrievalResultCache.Key cacheKey =
                RetrievalResultCache.Key.from(CACHE_OWNER, request);
        try {
            request.throwIfAborted(clock);
            // Declared reranker and query expander are resolved before any work; an unresolved
            // provider fails here and goes through the failure policy like other errors.
            DeclaredRetrievalProviders.Resolution providers =
                    DeclaredRetrievalProviders.resolve(request.config(), rerankers, queryExpanders);
            request.throwIfAborted(clock);
            // Expired write-back entries for this scope are purged before any read, so they cannot
            // be merged into the results.
            if (usesWriteBack(request.config())) {
                writeBackStore.purgeExpired(request.scope());
            }
            RetrievalResultCache.Lookup lookup =
                    retrieve(view, request, cacheKey, providers);
            request.throwIfAborted(clock);
            return toResult(request, lookup, elapsedSince(startedAt), List.of());
        } catch (CancellationException | java.util.concurrent.CancellationException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            RetrievalException classified = classify(failure);
            // If the request was cancelled while failing, cancellation is raised in place of the
            // classified error.
            request.cancellationToken().throwIfCancelled();
            // Failure reasons flagged to surface above the policy are thrown without trying any
            // fallback.
            if (classified.reason().surfacesAboveFailurePolicy()) {
                throw classified;
            }
            try {
                RetrievalResult fallback =
                        fallback(view, request, cacheKey, classified, startedAt);
                // A null fallback means FAIL, or USE_CACHE with no usable cached entry; both end
                // by throwing the original classified failure.
                if (fallback != null) {
                    return fallback;
                }
            } catch (CancellationException | java.util.concurrent.CancellationException cancellation) {
                throw cancellation;
            } catch (RuntimeException fallbackFailure) {
                // When the fallback itself fails, its error is thrown with the primary failure
                // attached as suppressed.
                throw retainOriginalFailure(classify(fallbackFailure), classified);
            }
            throw classified;
        }
    }

    private RetrievalResultCache.Lookup retrieve(
            RoleRagBinding view,
            RetrievalRequest request,
            RetrievalResultCache.Key cacheKey,
            DeclaredRetrievalProviders.Resolution providers) {
        RetrievalConfig config = request.config();
        // Caching is bypassed when it is disabled or when write-back applies, so write-back
        // results are never stored in or served from the result cache; the direct path reports
        // MISS.
        if (!config.cache() || usesWriteBack(config)) {
            RetrievalResultCache.Payload payload =
                    execute(view, request, request.query(), config.strategy(), config.rerank(),
                    true, providers);
            return new RetrievalResultCache.Lookup(payload.documents(), payload.candidateCount(),
                    RetrievalResultCache.Status.MISS);
        }
        // The cache runs at most the shared loader per key and TTL, observing the caller's token
        // and deadline while waiting; the loader itself runs under the shared cancellation token
        // instead of the caller's.
        return view.resultCache().getOrLoadPayload(
                cacheKey,
                Duration.ofSeconds(config.cacheTTL()),
                request.cancellationToken(),
                request.deadline(),
                sharedCancellation -> execute(
                        view,
                        sharedLoadRequest(request, sharedCancellation),
                        request.query(),
                        config.strategy(),
                        config.rerank(),
                        true,
                        providers));
    }

    /**
     * Copies the request but swaps in the shared load's cancellation token and leaves the Optional
     * argument empty, so the shared load is not tied to the caller that started it.
     */
    static RetrievalRequest sharedLoadRequest(
            RetrievalRequest request,
            CancellationToken sharedCancellation) {
        return new RetrievalRequest(
                request.query(), request.config(), request.scope(), sharedCancellation,
                Optional.empty(), request.metadataFilters(), request.turnMessage(),
                request.conversationId(), request.sourcePaths());
    }

    private RetrievalResult fallback(
            RoleRagBinding view,
            RetrievalRequest request,
            RetrievalResultCache.Key cacheKey,
            RetrievalException failure,
            long startedAt) {
        RetrievalConfig config = request.config();
        // USE_CACHE returns stale cached evidence within the staleness ceiling, tagged with a
        // warning; with no eligible entry it yields null so the original failure is thrown.
        if (config.onFailure() == Search.FallbackAction.USE_CACHE) {
            return view.resultCache().failureFallback(
                            cacheKey, stalenessCeiling(config))
                    .map(stale -> toResult(request, stale, elapsedSince(startedAt),
                            List.of(staleWarning(failure))))
                    .orElse(null);
        }
        if (config.onFailure() == Search.FallbackAction.CONTINUE) {
            // CONTINUE returns no evidence and a zero candidate count, with a warning such as
            // "Retrieval failed with EXECUTION; CONTINUE returned no evidence".
            RetrievalResultCache.Lookup empty = new RetrievalResultCache.Lookup(
                    List.of(), 0, RetrievalResultCache.Status.MISS);
            return toResult(request, empty, elapsedSince(startedAt),
                    List.of("Retrieval failed with " + failure.reason()
                            + "; " + CONTINUE_WARNING_SUFFIX));
        }
        // FAIL produces no fallback result; retrieveFrom then throws the classified failure.
        if (config.onFailure() == Search.FallbackAction.FAIL) {
            return null;
        }
        // Any remaining action retries with only the letter and digit runs of the query, for
        // example "what's new?" becomes "what s new", using keyword retrieval with no reranking,
        // no expansion and no providers.
        String simplified = simplifyQuery(request.query());
        try {
            RetrievalResultCache.Payload payload =
                    execute(view, request, simplified, Search.Strategy.KEYWORD,
                            false, false, DeclaredRetrievalProviders.Resolution.none());
            // RETRY_SIMPLE runs plain keyword retrieval without reranking, so the declared
            // topN is enforced here instead.
            List<RetrievedDocument> documents = capRetryToTopN(config, payload.documents());
            RetrievalResultCache.Lookup lookup = new RetrievalResultCache.Lookup(
                    documents, payload.candidateCount(),
                    RetrievalResultCache.Status.MISS);
            return toResult(request, lookup, elapsedSince(startedAt),
                    List.of("Primary retrieval failed with " + failure.reason()
                            + "; RETRY_SIMPLE succeeded"));
        } catch (CancellationException | java.util.concurrent.CancellationException retryFailure) {
            throw retryFailure;
        } catch (RuntimeException retryFailure) {
            RetrievalException classified = classify(retryFailure);
            // Skips attaching when the retry raised the very same exception, since
            // Throwable.addSuppressed rejects self-suppression.
            if (classified != failure) {
                classified.addSuppressed(failure);
            }
            throw classified;
        }
    }

    /**
     * Applies topN only if the config asked for reranking; with topN 3 and ten keyword results the
     * first three are kept, otherwise the topK-limited list from execute is returned.
     */
    private static List<RetrievedDocument> capRetryToTopN(RetrievalConfig config,
                                                          List<RetrievedDocument> documents) {
        return config.rerank() && documents.size() > config.topN()
                ? List.copyOf(documents.subList(0, config.topN())) : documents;
    }

    /**
     * A configured value of 300 becomes a five-minute ceiling; -1 becomes null, meaning no
     * ceiling.
     */
    private static Duration stalenessCeiling(RetrievalConfig config) {
        return config.maxStaleness() == UNBOUNDED_STALENESS
                ? null : Duration.ofSeconds(config.maxStaleness());
    }

    private RetrievalResultCache.Payload execute(
            RoleRagBinding view,
            RetrievalRequest request,
            String query,
            Search.Strategy requestedStrategy,
            boolean rerank,
            boolean applyExpansion,
            DeclaredRetrievalProviders.Resolution providers) {
        request.throwIfAborted(clock);
        RetrievalConfig config = request.config();
        // Strategy composition can fail with configuration or provider errors, already mapped to
        // RetrievalException by composeStrategy.
        RAGStrategy strategy = composeStrategy(view, requestedStrategy, config, applyExpansion,
                request.cancellationToken(), providers);
        request.throwIfAborted(clock);
        Map<String, String> documentFilters =
                ChatRetrievalContext.documentFilters(request.metadataFilters());
        // With metadata filters, retrieve the full indexed corpus of this binding so a selective
        // filter cannot hide its only match behind unrelated topK documents.
        int candidateLimit = documentFilters.isEmpty()
                ? config.topK() : Math.max(config.topK(), view.documentCount());
        // The limit is kept at least 1 before building the context; scores below minScore are left
        // to the pipeline.
        RAGContext context = new RAGContext(Math.max(1, candidateLimit), config.minScore(), Map.of());
        List<RetrievedDocument> documents = RAGPipeline.builder(strategy).build()
                .retrieveDocuments(query, context);
        request.throwIfAborted(clock);
        // Write-back entries are merged before metadata filtering so the filters also apply to
        // them.
        if (usesWriteBack(config)) {
            documents = withWriteBack(
                    writeBackStore.retrieve(request.scope(), query, Math.max(1, candidateLimit),
                            config.minScore(), documentFilters),
                    documents);
            if (config.deduplicate()) {
                // The merged list is deduplicated again because the write-back entries did not
                // pass through the strategy's deduplicating wrapper.
                documents = new DocumentDeduplicator(view.indexed().embeddingFunction())
                        .deduplicate(documents, config.dedupeThreshold());
            }
        }
        List<RetrievedDocument> filtered =
                applyMetadataFilters(documents, documentFilters);
        // Counts candidates after filtering but before reranking or truncation; this is the
        // candidate count reported in diagnostics and cached.
        int candidateCount = filtered.size();
        List<RetrievedDocument> returned;
        // Reranking keeps topN using the resolved reranker and the stripped model name; without it
        // the filtered list is cut to topK.
        if (rerank) {
            request.throwIfAborted(clock);
            returned = rerankers.rerank(providers.reranker(), query, filtered,
                    config.rerankerModel().strip(), config.topN());
        } else {
            returned = limit(filtered, config.topK());
        }
        request.throwIfAborted(clock);
        return new RetrievalResultCache.Payload(returned, candidateCount);
    }

    private RAGStrategy composeStrategy(
            RoleRagBinding view,
            Search.Strategy requestedStrategy,
            RetrievalConfig config,
            boolean applyExpansion,
            CancellationToken cancellationToken,
            DeclaredRetrievalProviders.Resolution providers) {
        Search.QueryExpansion expansionMode = applyExpansion
                ? effectiveExpansionMode(requestedStrategy, config)
                : Search.QueryExpansion.NONE;
        // MULTI_QUERY is not a base strategy of its own: it runs semantic retrieval, and the
        // expansion wrapper below supplies the multiple queries.
        Search.Strategy baseStrategy = requestedStrategy == Search.Strategy.MULTI_QUERY
                ? Search.Strategy.SEMANTIC : requestedStrategy;
        RAGStrategy strategy;
        try {
            // Invalid arguments, hierarchy and temporal errors are reported as CONFIGURATION;
            // graph-capability and tree-navigator errors as PROVIDER_UNAVAILABLE.
            strategy = view.indexed().strategyFor(
                    baseStrategy, config.sources(), config.navigatorModel());
        } catch (IllegalArgumentException | HierarchyException | TemporalException rejected) {
            throw configuration(rejected.getMessage(), rejected);
        } catch (GraphCapabilityException | TreeNavigatorException unavailable) {
            throw unavailable(unavailable.getMessage(), unavailable);
        }
        if (expansionMode != Search.QueryExpansion.NONE) {
            // Active expansion requires that provider resolution produced an expander; if not, the
            // IllegalStateException is classified as EXECUTION.
            QueryExpander expander = providers.queryExpander()
                    .orElseThrow(() -> new IllegalStateException(
                            "Declared query expander was not resolved"));
            strategy = new MultiQueryRAGStrategy(
                    strategy, expander, expansionMode, config.queryExpansionModel().strip(),
                    config.expandedQueries(), cancellationToken);
        }
        if (config.deduplicate()) {
            // Deduplication wraps outermost, so it sees the combined output of all expanded
            // queries.
            strategy = new DeduplicatingRagStrategy(strategy,
                    new DocumentDeduplicator(view.indexed().embeddingFunction()),
                    config.dedupeThreshold());
        }
        return strategy;
    }

    private RetrievalResult toResult(RetrievalRequest request,
                                     RetrievalResultCache.Lookup lookup,
                                     Duration elapsed,
                                     List<String> warnings) {
        List<RetrievalEvidence> evidence = new ArrayList<>(lookup.documents().size());
        // Rank is 1-based in list order, so the first returned document has rank 1.
        for (int i = 0; i < lookup.documents().size(); i++) {
            var document = lookup.documents().get(i);
            int rank = i + 1;
            // Evidence id falls back in order from entryId to the hierarchy id to graphNodeId to
            // the document source.
            String documentId = document.metadata().getOrDefault(
                    "entryId", document.metadata().getOrDefault(HierarchyMetadata.ID,
                            document.metadata().getOrDefault("graphNodeId", document.source())));
            // Provenance records the configured strategy, even for a RETRY_SIMPLE result that
            // actually ran keyword retrieval; each evidence item gets its own mutable copy of the
            // metadata.
            evidence.add(new RetrievalEvidence(
                    document.content(),
                    new RetrievalEvidence.Provenance(
                            sourceName(document, request.config()), documentId,
                            document.source(), document.score(), rank, request.config().strategy()),
                    new LinkedHashMap<>(document.metadata())));
        }
        // Diagnostics carry the pre-truncation candidate count alongside the number of evidence
        // items actually returned.
        RetrievalDiagnostics diagnostics = new RetrievalDiagnostics(
                elapsed,
                lookup.candidateCount(),
                evidence.size(),
                cacheOutcome(request.config(), lookup.status()),
                warnings,
                Map.of("strategy", request.config().strategy().name(),
                        "configuredSourceCount", sourceNames.size()));
        return new RetrievalResult(evidence, diagnostics);
    }

    private String sourceName(RetrievedDocument document,
                              RetrievalConfig config) {
        // Resolution order: binding source key, hierarchy source, temporal source, a document
        // source that is itself a known source name, the document source under GRAPH, the single
        // requested source, then the single configured source; for example an untagged document in
        // a request for only "docs" resolves to "docs".
        String sourceName = document.metadata().get(RoleRagBinding.SOURCE_METADATA_KEY);
        if (sourceName == null) sourceName = document.metadata().get(HierarchyMetadata.SOURCE);
        if (sourceName == null) sourceName = document.metadata().get(TemporalMetadata.SOURCE);
        if (sourceName == null && sourceNames.contains(document.source())) {
            sourceName = document.source();
        }
        if (sourceName == null && config.strategy() == Search.Strategy.GRAPH) {
            sourceName = document.source();
        }
        if (sourceName == null && config.sources().size() == 1) {
            sourceName = config.sources().getFirst();
        }
        if (sourceName == null && sourceNames.size() == 1) {
            sourceName = sourceNames.iterator().next();
        }
        if (sourceName != null && !sourceName.isBlank()) return sourceName;
        // A missing or blank name fails as CONFIGURATION rather than producing evidence without
        // provenance.
        throw configuration(
                "Retrieved document does not preserve a canonical source name", null);
    }

    private static List<RetrievedDocument> applyMetadataFilters(
            List<RetrievedDocument> documents, Map<String, String> filters) {
        // With no filters the list is only copied.
        if (filters.isEmpty()) return List.copyOf(documents);
        // A document is kept only if every filter key is present with an exactly equal value; a
        // missing key compares as null and fails a non-null filter.
        return documents.stream()
                .filter(document -> filters.entrySet().stream().allMatch(filter ->
                        Objects.equals(document.metadata().get(filter.getKey()), filter.getValue())))
                .toList();
    }

    private static List<RetrievedDocument> withWriteBack(
            List<RetrievedDocument> writeBack, List<RetrievedDocument> corpus) {
        // Documents are keyed by entryId, else source; write-back entries go in first, so on a key
        // collision the write-back copy wins over the corpus copy.
        if (writeBack.isEmpty()) return List.copyOf(corpus);
        Map<String, RetrievedDocument> merged = new LinkedHashMap<>();
        for (RetrievedDocument document : writeBack) {
            merged.put(document.metadata().getOrDefault("entryId", document.source()), document);
        }
        for (RetrievedDocument document : corpus) {
            merged.putIfAbsent(
                    document.metadata().getOrDefault("entryId", document.source()), document);
        }
        List<RetrievedDocument> ranked = new ArrayList<>(merged.values());
        // Highest score first; the sort is stable, so documents with equal scores keep
        // write-back-before-corpus order.
        ranked.sort(Comparator.comparingDouble(RetrievedDocument::score).reversed());
        return List.copyOf(ranked);
    }

    private boolean usesWriteBack(RetrievalConfig config) {
        // Write-back applies only when the store is enabled and the request names no sources, uses
        // KEYWORD and has no query expansion.
        return writeBackStore.enabled() && config.sources().isEmpty()
                && config.strategy() == Search.Strategy.KEYWORD
                && config.queryExpansion() == Search.QueryExpansion.NONE;
    }

    private static List<RetrievedDocument> limit(
            List<RetrievedDocument> documents, int maximum) {
        // Returns at most maximum documents, fewer when the list is shorter.
        return List.copyOf(documents.subList(0, Math.min(maximum, documents.size())));
    }

    private static Search.QueryExpansion effectiveExpansionMode(
            Search.Strategy requestedStrategy, RetrievalConfig config) {
        // Expansion mode is derived from both strategy and configured expansion, so validate and
        // composeStrategy agree on when expansion is active.
        return QueryExpanderRegistry.effectiveMode(requestedStrategy, config.queryExpansion());
    }

    private static void validate(RetrievalConfig config) {
        Objects.requireNonNull(config, "config");
        // topK must be positive in every configuration; the other limits are checked only when
        // their feature is on.
        if (config.topK() <= 0) {
            throw configuration("Retrieval topK must be positive", null);
        }
        if (config.deduplicate()) {
            try {
                DocumentDeduplicator.validateThreshold(config.dedupeThreshold());
            } catch (IllegalArgumentException invalid) {
                throw configuration(invalid.getMessage(), invalid);
            }
        }
        if (config.rerank() && config.topN() <= 0) {
            throw configuration("Retrieval topN must be positive when rerank is enabled", null);
        }
        if (config.cache() && config.cacheTTL() <= 0) {
            throw configuration("Retrieval cacheTTL must be positive when cache is enabled", null);
        }
        if (config.onFailure() == Search.FallbackAction.USE_CACHE) {
            if (!config.cache()) {
                throw configuration(
                        "USE_CACHE requires retrieval caching to be enabled", null);
            }
            // For USE_CACHE, maxStaleness of 0 or any negative other than -1 is rejected; for
            // example 0 fails and -1 passes.
            if (config.maxStaleness() <= 0
                    && config.maxStaleness() != UNBOUNDED_STALENESS) {
                throw configuration("maxStaleness must be positive, or -1 for no ceiling, "
                        + "when onFailure=USE_CACHE: " + config.maxStaleness(), null);
            }
        }
        if (effectiveExpansionMode(config.strategy(), config)
                != Search.QueryExpansion.NONE && config.expandedQueries() <= 0) {
            throw configuration("expandedQueries must be positive when expansion is active", null);
        }
    }

    private RetrievalDiagnostics.CacheOutcome cacheOutcome(
            RetrievalConfig config, RetrievalResultCache.Status status) {
        // A stale fallback is reported as STALE even though the cache may otherwise count as
        // bypassed.
        if (status == RetrievalResultCache.Status.STALE_FALLBACK) {
            return RetrievalDiagnostics.CacheOutcome.STALE;
        }
        // Disabled caching or write-back always reports BYPASSED, matching the direct path in
        // retrieve.
        if (!config.cache() || usesWriteBack(config)) return RetrievalDiagnostics.CacheOutcome.BYPASSED;
        return switch (status) {
            case HIT -> RetrievalDiagnostics.CacheOutcome.HIT;
            // A coalesced miss, where this call waited on another caller's load, is reported as a
            // plain MISS.
            case MISS, COALESCED_MISS -> RetrievalDiagnostics.CacheOutcome.MISS;
            // Unreachable here because STALE_FALLBACK returns earlier, but the switch must cover
            // every status.
            case STALE_FALLBACK -> throw new IllegalStateException(
                    "stale fallback handled before cache bypass");
        };
    }

    private static String staleWarning(RetrievalException failure) {
        return "Retrieval failed with " + failure.reason() + "; stale cache evidence was returned";
    }

    /**
     * Matches maximal runs of Unicode letters and digits; everything else separates tokens.
     */
    private static final Pattern SIMPLE_QUERY_TOKEN = Pattern.compile("[\\p{L}\\p{N}]+");

    /**
     * Joins the token runs with single spaces; a query with no letters or digits becomes an empty
     * string.
     */
    private static String simplifyQuery(String query) {
        Matcher matcher = SIMPLE_QUERY_TOKEN.matcher(query);
        StringBuilder simplified = new StringBuilder();
        while (matcher.find()) {
            if (!simplified.isEmpty()) {
                simplified.append(' ');
            }
            simplified.append(matcher.group());
        }
        return simplified.toString();
    }

    private static Duration elapsedSince(long startedAt) {
        // Clamped to zero so the reported duration can never be negative.
        return Duration.ofNanos(Math.max(0, System.nanoTime() - startedAt));
    }

    private static RetrievalException classify(RuntimeException failure) {
        // Existing RetrievalExceptions pass through unchanged, which lets callers compare identity
        // with the original failure.
        if (failure instanceof RetrievalException typed) {
            return typed;
        }
        // Illegal arguments count as configuration errors; every other runtime failure becomes
        // EXECUTION with the original as cause.
        if (failure instanceof IllegalArgumentException) {
            return configuration(failure.getMessage(), failure);
        }
        return new RetrievalException(
                RetrievalException.Reason.EXECUTION, "Retrieval engine execution failed", failure);
    }

    private static RetrievalException retainOriginalFailure(
            RetrievalException fallbackFailure, RetrievalException originalFailure) {
        // Avoids suppressing an exception in itself and avoids attaching the same original twice.
        if (fallbackFailure == originalFailure) return fallbackFailure;
        for (Throwable suppressed : fallbackFailure.getSuppressed()) {
            if (suppressed == originalFailure) return fallbackFailure;
        }
        fallbackFailure.addSuppressed(originalFailure);
        return fallbackFailure;
    }

    private static RetrievalException configuration(String message, Throwable cause) {
        // Blank or null messages are replaced so the exception always carries readable detail.
        String detail = message == null || message.isBlank()
                ? "Invalid retrieval configuration" : message;
        return new RetrievalException(
                RetrievalException.Reason.CONFIGURATION, detail, cause);
    }
    private static RetrievalException unavailable(String message, Throwable cause) {
        // Same blank-message rule as configuration, with a provider-unavailable default.
        String detail = message == null || message.isBlank()
                ? "Retrieval provider is unavailable" : message;
        return new RetrievalException(
                RetrievalException.Reason.PROVIDER_UNAVAILABLE, detail, cause);
    }

    @Override
    public synchronized void close() {
        closed.set(true);
        long deadline = System.nanoTime() + CLOSE_DRAIN_TIMEOUT.toNanos();
        CompletableFuture<Void> quiescence = cancelActiveLoads();
        boolean writeLocked = false;
        try {
            // Polls the write lock in slices of at most 10 ms so newly registered loads keep being
            // cancelled while readers drain; past the deadline the remaining cleanup is deferred.
            while (!writeLocked) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    scheduleDeferredClose();
                    throw new IllegalStateException(
                            "Timed out acquiring the retrieval lifecycle lock");
                }
                writeLocked = lifecycle.writeLock().tryLock(
                        Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(10)),
                        TimeUnit.NANOSECONDS);
                // Keep cancelling loads registered while the lock is still contended.
                if (!writeLocked) {
                    quiescence = cancelActiveLoads();
                }
            }
            // One more cancellation after the lock is held covers loads registered just before
            // readers left.
            quiescence = cancelActiveLoads();
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                scheduleDeferredClose();
                throw new IllegalStateException(
                        "Timed out draining retrieval cache loads");
            }
            // Waits only for the time left on the same five-second budget used for the lock.
            quiescence.get(remaining, TimeUnit.NANOSECONDS);
            closeBinding();
        } catch (TimeoutException timeout) {
            scheduleDeferredClose();
            throw new IllegalStateException(
                    "Timed out draining retrieval cache loads", timeout);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            scheduleDeferredClose();
            throw new IllegalStateException(
                    "Interrupted while draining retrieval cache loads", interrupted);
        } catch (ExecutionException impossible) {
            scheduleDeferredClose();
            throw new IllegalStateException(
                    "Retrieval cache drain failed", impossible);
        } catch (RuntimeException failure) {
            // Any other failure during close still schedules the deferred close before
            // propagating.
            scheduleDeferredClose();
            throw failure;
        } finally {
            if (writeLocked) {
                lifecycle.writeLock().unlock();
            }
        }
    }

    private CompletableFuture<Void> cancelActiveLoads() {
        // Only a fixed binding's result cache has loads cancelled here; leasing mode returns an
        // already completed future.
        return pin == null ? binding.resultCache().cancelInFlightLoads(
                "retrieval engine closed") : CompletableFuture.completedFuture(null);
    }

    private void scheduleDeferredClose() {
        // The deferred close waits for the write lock without a time limit, then cancels loads and
        // closes; the closed flags keep this safe if close already finished part of the work.
        Thread.ofVirtual().name("zalsavan-retrieval-deferred-close").start(() -> {
            lifecycle.writeLock().lock();
            try {
                cancelActiveLoads().join();
                closeBinding();
            } finally {
                lifecycle.writeLock().unlock();
            }
        });
    }

    private void closeBinding() {
        // The write-back store is cleared whether or not the binding is owned; the flag stops a
        // second clear.
        if (!writeBackClosed.get()) {
            writeBackStore.clear();
            writeBackClosed.set(true);
        }
        // Only a binding this runtime created is closed; caller-supplied bindings stay open.
        if (ownsBinding && !bindingClosed.get()) {
            binding.close();
            bindingClosed.set(true);
        }
        endLease();
    }

    private void endLease() {
        // compareAndSet ensures the pinned view is released once, even if close and a deferred
        // close both reach here.
        if (pin != null && leaseEnded.compareAndSet(false, true)) pin.get().release();
    }
}
