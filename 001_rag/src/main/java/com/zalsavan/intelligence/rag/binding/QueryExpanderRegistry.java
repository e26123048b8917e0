/*
 * Finds the single QueryExpander that supports a search strategy's effective expansion mode and a
 * model name. The provider list is either fixed at construction or loaded through SpiLoader on
 * first use and cached in a volatile field with double-checked locking. resolve works out the
 * effective mode, rejects NONE and a blank model, asks every provider whether it supports the
 * pair, and fails unless exactly one says yes. A provider whose supports call throws is wrapped in
 * ProviderSupportException, but cancellations pass through unchanged.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.intelligence.rag.QueryExpander;
import com.zalsavan.spi.SpiLoader;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/** Provider discovery and exact support lookup for retrieval query expansion. */
final class QueryExpanderRegistry {

    /**
     * Null for the list constructor; it is read only while expanders is still null, which never
     * happens for that constructor.
     */
    private final Supplier<List<QueryExpander>> providerLoader;
    /**
     * Volatile so that a list published by one thread is seen by the next thread without taking
     * the lock.
     */
    private volatile List<QueryExpander> expanders;

    QueryExpanderRegistry(List<QueryExpander> expanders) {
        this.providerLoader = null;
        // List.copyOf gives an immutable copy and throws on null elements.
        this.expanders = List.copyOf(Objects.requireNonNull(expanders, "providers"));
    }

    private QueryExpanderRegistry(Supplier<List<QueryExpander>> providerLoader) {
        this.providerLoader = Objects.requireNonNull(providerLoader, "providerLoader");
    }

    static QueryExpanderRegistry discover() {
        // Creating the registry does not load providers; the first call to providers() does.
        return new QueryExpanderRegistry(() -> SpiLoader.load(QueryExpander.class));
    }

    List<String> installedProviderNames() {
        return providers().stream().map(provider -> provider.getClass().getName()).toList();
    }

    QueryExpander resolve(Search.Strategy strategy, Search.QueryExpansion declaredMode,
            String model) {
        Objects.requireNonNull(strategy, "strategy");
        Objects.requireNonNull(declaredMode, "declaredMode");
        // MULTI_QUERY with NONE declared gives MULTI_QUERY, while any other strategy with NONE
        // stays NONE and is rejected just below.
        Search.QueryExpansion effectiveMode = effectiveMode(strategy, declaredMode);
        if (effectiveMode == Search.QueryExpansion.NONE) {
            throw new IllegalArgumentException(
                    "QueryExpander cannot resolve NONE mode");
        }
        // Checked only after the mode check, so a blank model fails only when expansion is active;
        // " m1 " becomes "m1".
        String normalizedModel = normalizeModel(model);
        List<QueryExpander> available = providers();
        // Every provider is asked, so a provider that throws aborts the lookup even when another
        // provider would match.
        List<QueryExpander> matches = available.stream()
                .filter(expander -> supports(expander, effectiveMode, normalizedModel))
                .toList();
        if (matches.isEmpty()) {
            throw new IllegalStateException(AbsentBundledProviderMessage.noneMatching(
                    "QueryExpander",
                    "mode " + effectiveMode + " and model '" + normalizedModel + "'",
                    available, "query expander", remedyFor(strategy, declaredMode)));
        }
        if (matches.size() > 1) {
            throw new IllegalStateException("Multiple QueryExpander providers support mode "
                    + effectiveMode + " and model '" + normalizedModel + "': "
                    + matches.stream().map(expander -> expander.getClass().getName()).toList());
        }
        return matches.getFirst();
    }

    private List<QueryExpander> providers() {
        List<QueryExpander> available = expanders;
        if (available != null) {
            return available;
        }
        // A second check under the lock stops two threads from both running the loader; if the
        // loader throws, expanders stays null and the next call tries again.
        synchronized (this) {
            available = expanders;
            if (available == null) {
                available = List.copyOf(providerLoader.get());
                expanders = available;
            }
        }
        return available;
    }

    /**
     * {@code @Search.strategy=MULTI_QUERY} carries no algorithm, so an unchosen mode
     * inherits the strategy's implied mode instead of falling through to NONE.
     */
    static Search.QueryExpansion effectiveMode(Search.Strategy strategy,
            Search.QueryExpansion declaredMode) {
        Objects.requireNonNull(strategy, "strategy");
        Objects.requireNonNull(declaredMode, "declaredMode");
        // Any explicit mode other than NONE wins over the strategy.
        if (declaredMode != Search.QueryExpansion.NONE) {
            return declaredMode;
        }
        return strategy == Search.Strategy.MULTI_QUERY
                ? Search.QueryExpansion.MULTI_QUERY : Search.QueryExpansion.NONE;
    }

    /** The setting change that would turn query expansion off for this strategy and mode. */
    private static String remedyFor(Search.Strategy strategy,
            Search.QueryExpansion declaredMode) {
        // For example, SEMANTIC-like strategies need only queryExpansion = NONE; MULTI_QUERY with
        // an explicit mode needs both changes.
        if (strategy != Search.Strategy.MULTI_QUERY) {
            return "queryExpansion = NONE";
        }
        if (declaredMode == Search.QueryExpansion.NONE) {
            return "strategy to something other than MULTI_QUERY";
        }
        return "queryExpansion = NONE and strategy to something other than MULTI_QUERY";
    }

    private static boolean supports(QueryExpander expander, Search.QueryExpansion mode,
            String model) {
        try {
            return expander.supports(mode, model);
        } catch (CancellationException
                | java.util.concurrent.CancellationException cancellation) {
            throw cancellation;
        } catch (RuntimeException failure) {
            throw new ProviderSupportException(expander, failure);
        }
    }

    private static String normalizeModel(String model) {
        // Null and whitespace-only names are both rejected.
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException(
                    "@Search.queryExpansionModel must not be blank when query expansion is active");
        }
        return model.strip();
    }
}
