package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.intelligence.rag.Reranker;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.spi.SpiLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Maps a model name to the single registered reranker provider that serves it.
///
/// The registry does not choose a default. A missing model, an absent provider, or
/// more than one provider supporting the same model is reported as a configuration
/// error.
final class RerankerRegistry {

    private static final Logger logger = LoggerFactory.getLogger(RerankerRegistry.class);

    private final Supplier<List<Reranker>> providerLoader;
    /**
     * volatile so the double-checked read in providers() sees a fully built list published by
     * another thread.
     */
    private volatile List<Reranker> providers;

    RerankerRegistry(List<Reranker> providers) {
        // Explicit-list registries define their complete provider list up front;
        // discovery registries load their providers lazily on first use.
        this.providerLoader = null;
        // With the loader null, providers() must never reach the loader; that holds only because
        // providers is already non-null here.
        this.providers = List.copyOf(Objects.requireNonNull(providers, "providers"));
    }

    private RerankerRegistry(Supplier<List<Reranker>> providerLoader) {
        this.providerLoader = Objects.requireNonNull(providerLoader, "providerLoader");
    }

    /// Creates a registry that loads the installed reranker providers through the
    /// SPI loader on first use.
    static RerankerRegistry discover() {
        // Nothing is loaded until installedProviderNames, resolve or another providers() caller
        // first needs the list.
        return new RerankerRegistry(() -> SpiLoader.load(Reranker.class));
    }

    /// Returns the implementation names currently installed, making absence visible
    /// in responses, logs, and diagnostics.
    List<String> installedProviderNames() {
        return providers().stream().map(provider -> provider.getClass().getName()).toList();
    }

    /// Resolves the provider that serves {@code model}.
    Reranker resolve(String model) {
        // A null or blank model fails with IllegalArgumentException before any provider is asked.
        String normalized = normalizeModel(model);
        List<Reranker> available = providers();
        List<Reranker> matches = available.stream()
                .filter(provider -> supports(provider, normalized))
                .toList();
        // No default is chosen: zero matches and more than one match are both configuration
        // errors.
        if (matches.isEmpty()) {
            throw new IllegalStateException(AbsentBundledProviderMessage.noneMatching("Reranker",
                    "model '" + normalized + "'", available, "cross-encoder", "rerank = false"));
        }
        if (matches.size() > 1) {
            throw new IllegalStateException("Multiple Reranker providers support model '" + normalized + "': "
                    + matches.stream().map(provider -> provider.getClass().getName()).toList());
        }
        return matches.getFirst();
    }

    private List<Reranker> providers() {
        // Fast path reads the volatile field once; the re-check under the lock makes concurrent
        // first callers share one load. If the loader throws, providers stays null and the next
        // call tries again.
        List<Reranker> available = providers;
        if (available != null) {
            return available;
        }
        synchronized (this) {
            available = providers;
            if (available == null) {
                available = List.copyOf(providerLoader.get());
                providers = available;
            }
        }
        return available;
    }

    /**
     * Any other runtime failure from supports() is wrapped so the failing provider is identified
     * in the error.
     */
    private static boolean supports(Reranker provider, String model) {
        try {
            return provider.supports(model);
        } catch (CancellationException | java.util.concurrent.CancellationException cancellation) {
            // Cancellation is lifecycle control and is passed through unchanged.
            throw cancellation;
        } catch (RuntimeException failure) {
            throw new ProviderSupportException(provider, failure);
        }
    }

    /// Validates the provider result before it is allowed to reach context assembly.
    List<RetrievedDocument> rerank(Reranker provider,
                                   String query,
                                   List<RetrievedDocument> candidates,
                                   String model,
                                   int topN) {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(candidates, "candidates");
        // Returns before normalizing the model, so a blank model is not rejected when there are no
        // candidates, and the provider is not called.
        if (candidates.isEmpty()) {
            return List.of();
        }
        Reranker.Request request = new Reranker.Request(query, candidates, normalizeModel(model), topN);
        List<RetrievedDocument> ranked = provider.rerank(request);
        if (ranked == null) {
            throw new IllegalStateException("Reranker " + provider.getClass().getName() + " returned null");
        }
        // A total rejection is distinct from a provider failure: the provider
        // judged every candidate irrelevant. Preserve that "no context" result,
        // and log the implementation name so a faulty provider is diagnosable.
        if (ranked.isEmpty()) {
            logger.warn("Reranker {} dropped all {} candidate(s) for model '{}' — no context will be injected. "
                            + "If this is not a relevance threshold rejecting every candidate, the provider is faulty.",
                    provider.getClass().getName(), candidates.size(), request.model());
            return List.of();
        }
        // Removing each returned document from a working copy rejects foreign documents and
        // repeats: with candidates [A, B], a result [A, A] fails on the second A.
        List<RetrievedDocument> remaining = new ArrayList<>(candidates);
        for (RetrievedDocument document : ranked) {
            if (document == null || !remaining.remove(document)) {
                throw new IllegalStateException(
                        "Reranker " + provider.getClass().getName() + " returned a document outside the candidate set");
            }
        }
        // topN limits the result after validation; a topN of zero gives an empty list without the
        // empty-result warning.
        int resultCount = Math.min(topN, ranked.size());
        return List.copyOf(ranked.subList(0, resultCount));
    }

    private static String normalizeModel(String model) {
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException("@Search.rerankerModel must not be blank when rerank=true");
        }
        return model.strip();
    }
}
