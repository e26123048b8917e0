/*
 * Turns a retrieval configuration into a reranker and an optional query expander by consulting the
 * two registries. resolve returns both or throws. validate performs the same lookups only for
 * their errors and swallows ProviderSupportException. Registry failures are translated:
 * IllegalStateException becomes a PROVIDER_UNAVAILABLE RetrievalException and
 * IllegalArgumentException a CONFIGURATION one, while both cancellation types pass through
 * unchanged.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.intelligence.rag.QueryExpander;
import com.zalsavan.intelligence.rag.Reranker;
import com.zalsavan.rag.RetrievalConfig;
import com.zalsavan.rag.RetrievalException;

import java.util.Objects;
import java.util.Optional;

/**
 * Resolves the reranker and query expander declared by a retrieval
 * configuration. Cancellation is re-raised immediately.
 */
final class DeclaredRetrievalProviders {

    private DeclaredRetrievalProviders() {
    }

    static Resolution resolve(RetrievalConfig config,
                              RerankerRegistry rerankers,
                              QueryExpanderRegistry expanders) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(rerankers, "rerankers");
        Objects.requireNonNull(expanders, "expanders");
        // Defaults stand until each lookup succeeds. A ProviderSupportException is held back so
        // the expander lookup still runs and its other errors surface first; if both lookups throw
        // one, the reranker's is rethrown.
        Reranker reranker = Reranker.noOp();
        Optional<QueryExpander> expander = Optional.empty();
        ProviderSupportException deferredSupportFailure = null;
        try {
            reranker = resolveReranker(config, rerankers);
        } catch (ProviderSupportException failure) {
            deferredSupportFailure = failure;
        }
        try {
            expander = resolveQueryExpander(config, expanders);
        } catch (ProviderSupportException failure) {
            if (deferredSupportFailure == null) {
                deferredSupportFailure = failure;
            }
        }
        if (deferredSupportFailure != null) {
            throw deferredSupportFailure;
        }
        return new Resolution(reranker, expander);
    }

    /**
     * Only ProviderSupportException is swallowed, so configuration and availability
     * RetrievalExceptions and cancellation still escape.
     */
    static void validate(RetrievalConfig config,
            RerankerRegistry rerankers,
            QueryExpanderRegistry expanders) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(rerankers, "rerankers");
        Objects.requireNonNull(expanders, "expanders");
        try {
            resolveReranker(config, rerankers);
        } catch (ProviderSupportException ignored) {
            // Unsupported providers are tolerated during validation.
        }
        try {
            resolveQueryExpander(config, expanders);
        } catch (ProviderSupportException ignored) {
            // Unsupported providers are tolerated during validation.
        }
    }

    private static Reranker resolveReranker(RetrievalConfig config, RerankerRegistry rerankers) {
        // With reranking off the registry is never consulted and the model name is not read.
        if (!config.rerank()) {
            return Reranker.noOp();
        }
        try {
            return rerankers.resolve(config.rerankerModel().strip());
        } catch (CancellationException | java.util.concurrent.CancellationException cancellation) {
            throw cancellation;
        } catch (IllegalStateException failure) {
            throw unavailable(failure);
        } catch (IllegalArgumentException failure) {
            throw configuration(failure);
        }
    }

    private static Optional<QueryExpander> resolveQueryExpander(RetrievalConfig config,
                                                                QueryExpanderRegistry expanders) {
        // The effective mode combines the strategy with the declared expansion; NONE skips the
        // registry and yields no expander.
        Search.QueryExpansion mode =
                QueryExpanderRegistry.effectiveMode(config.strategy(), config.queryExpansion());
        if (mode == Search.QueryExpansion.NONE) {
            return Optional.empty();
        }
        try {
            return Optional.of(expanders.resolve(config.strategy(), config.queryExpansion(),
                    config.queryExpansionModel().strip()));
        } catch (CancellationException | java.util.concurrent.CancellationException cancellation) {
            throw cancellation;
        } catch (IllegalStateException failure) {
            throw unavailable(failure);
        } catch (IllegalArgumentException failure) {
            throw configuration(failure);
        }
    }

    /**
     * Keeps the registry's message and attaches the original exception as the cause.
     */
    private static RetrievalException unavailable(RuntimeException failure) {
        return new RetrievalException(RetrievalException.Reason.PROVIDER_UNAVAILABLE,
                failure.getMessage(), failure);
    }

    private static RetrievalException configuration(RuntimeException failure) {
        return new RetrievalException(RetrievalException.Reason.CONFIGURATION,
                failure.getMessage(), failure);
    }

    record Resolution(Reranker reranker, Optional<QueryExpander> queryExpander) {

        Resolution {
            Objects.requireNonNull(reranker, "reranker");
            Objects.requireNonNull(queryExpander, "queryExpander");
        }

        /**
         * A no-op reranker with no expander, built without any configuration.
         */
        static Resolution none() {
            return new Resolution(Reranker.noOp(), Optional.empty());
        }
    }
}
