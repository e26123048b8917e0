/*
 * Builds a registry from GraphStoreProvider instances, rejecting null, blank or duplicate names
 * and sorting the providers by name, then resolves a graph search strategy for a role by asking
 * every provider to open a store for that role and its source names. Each provider that returns a
 * store becomes a candidate. When several match, framework-default ones are dropped in favour of
 * the rest, and any ambiguity still left is an error. resolve turns an empty result into a
 * GraphCapabilityException that lists the discovered provider names.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.intelligence.rag.GraphRAGStrategy;
import com.zalsavan.intelligence.rag.graph.GraphCapabilityException;
import com.zalsavan.intelligence.rag.graph.GraphStore;
import com.zalsavan.intelligence.rag.graph.GraphStoreProvider;
import com.zalsavan.spi.SpiLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Resolves {@link GraphRAGStrategy} from SPI-discovered
 * {@link GraphStoreProvider} implementations without importing any provider SDK.
 *
 * <p>Providers flagged as framework defaults are used only when no other
 * matching provider is present.
 */
final class GraphStoreProviderRegistry {

    private final List<GraphStoreProvider> providers;

    private GraphStoreProviderRegistry(List<GraphStoreProvider> providers) {
        // The copy is immutable, so the order fixed by the sort in of cannot change later.
        this.providers = List.copyOf(providers);
    }

    /** Discovers, rather than merely constructs, the named store SPI. */
    static GraphStoreProviderRegistry discover() {
        return of(SpiLoader.load(GraphStoreProvider.class));
    }

    /** Installed provider names: proof that service discovery actually ran. */
    List<String> installedProviderNames() {
        return providers.stream().map(GraphStoreProvider::name).toList();
    }

    static GraphStoreProviderRegistry of(List<GraphStoreProvider> providers) {
        List<GraphStoreProvider> discovered = new ArrayList<>(providers);
        Set<String> names = new LinkedHashSet<>();
        for (GraphStoreProvider provider : discovered) {
            String name = requireProviderName(provider);
            // Set.add returns false for a name already seen, so a second provider with the same
            // name fails the whole registry rather than being silently dropped.
            if (!names.add(name)) {
                throw new GraphCapabilityException(
                        "Multiple GraphStoreProvider implementations use name '" + name + "'");
            }
        }
        // Sorting by name makes the order in which providers are asked, and the order of names in
        // error messages, deterministic regardless of the discovery order.
        discovered.sort(Comparator
                .comparing(GraphStoreProvider::name)
                .thenComparing(provider -> provider.getClass().getName()));
        return new GraphStoreProviderRegistry(discovered);
    }

    GraphRAGStrategy resolve(Class<?> roleClass, Set<String> sourceNames) {
        return tryResolve(roleClass, sourceNames)
                .orElseThrow(() -> new GraphCapabilityException(
                        "@Search(strategy=GRAPH) on " + roleClass.getSimpleName()
                                + " requires a configured GraphStoreProvider; discovered providers: "
                                + providers.stream()
                                        .map(GraphStoreProvider::name)
                                        .toList()));
    }

    Optional<GraphRAGStrategy> tryResolve(Class<?> roleClass, Set<String> sourceNames) {
        GraphStoreProvider.Request request = new GraphStoreProvider.Request(roleClass, sourceNames);
        List<ResolvedProvider> supported = new ArrayList<>();
        for (GraphStoreProvider provider : providers) {
            Optional<GraphStore> store;
            try {
                // A null Optional counts as a provider failure: the NullPointerException is a
                // RuntimeException, so the catch below wraps it with this message as the cause.
                store = Objects.requireNonNull(provider.open(request),
                        () -> "GraphStoreProvider '" + provider.name() + "' returned null from open");
            } catch (GraphCapabilityException error) {
                // Capability errors raised by the provider itself pass through unwrapped instead
                // of being nested inside the generic opening-failure message.
                throw error;
            } catch (RuntimeException error) {
                throw new GraphCapabilityException("GraphStoreProvider '" + provider.name()
                        + "' failed while opening Role " + roleClass.getSimpleName(), error);
            }
            // An empty Optional means the provider does not serve this role, so it is simply not a
            // candidate.
            store.ifPresent(value -> supported.add(new ResolvedProvider(provider, value)));
        }
        // With no candidates, tryResolve reports absence and leaves it to resolve to turn that
        // into an error.
        if (supported.isEmpty()) {
            return Optional.empty();
        }
        List<ResolvedProvider> selected = select(supported);
        // For example, two non-default matches, or two framework defaults with no other match,
        // both end here.
        if (selected.size() > 1) {
            throw new GraphCapabilityException(
                    "@Search(strategy=GRAPH) on " + roleClass.getSimpleName()
                            + " is ambiguous; matching providers: "
                            + selected.stream().map(ResolvedProvider::name).toList());
        }
        ResolvedProvider resolved = selected.getFirst();
        return Optional.of(new GraphRAGStrategy(
                resolved.name(), resolved.store(), sourceNames, 2, 0.85, 1024));
    }

    /**
     * Framework-default stores are the fallback. Non-default providers replace
     * those defaults; ambiguity remains purely among non-default providers.
     */
    private static List<ResolvedProvider> select(List<ResolvedProvider> supported) {
        // A single match is used even when it is a framework default.
        if (supported.size() == 1) {
            return supported;
        }
        List<ResolvedProvider> explicit = new ArrayList<>();
        for (ResolvedProvider resolved : supported) {
            if (!resolved.provider().frameworkDefault()) {
                explicit.add(resolved);
            }
        }
        // For example, a default A plus an explicit B yields [B]. Defaults A and C with nothing
        // explicit keep both, which then fails the ambiguity check.
        return explicit.isEmpty() ? supported : explicit;
    }

    private static String requireProviderName(GraphStoreProvider provider) {
        Objects.requireNonNull(provider, "provider");
        String name = Objects.requireNonNull(provider.name(),
                () -> provider.getClass().getName() + " returned a null name");
        // A name made only of whitespace is rejected here, because names identify providers in
        // duplicate checks and messages.
        if (name.isBlank()) {
            throw new GraphCapabilityException(
                    provider.getClass().getName() + " returned a blank provider name");
        }
        return name;
    }

    private record ResolvedProvider(GraphStoreProvider provider, GraphStore store) {

        String name() {
            return provider.name();
        }
    }
}
