package com.zalsavan.intelligence.rag.graph;

import java.util.Optional;

/**
 * The {@value #NAME} graph backend: a read-through {@link GraphStore} over
 * {@code KnowledgeTools}'s live triple set.
 *
 * <p>{@code KnowledgeTools} is reached by reflection: when it is on the
 * classpath, {@link #open} binds to its {@code liveTriples()} and re-pulls it
 * on every call; when absent, {@link #open} returns empty.
 */
public final class KnowledgeToolsGraphStoreProvider implements GraphStoreProvider {

    /** Provider name. */
    public static final String NAME = "knowledge-tools";

    /**
     * Same string as the node source tag, so a requested source name and the nodes' source agree.
     */
    public static final String SOURCE = KnowledgeToolsGraphStore.SOURCE;

    @Override
    public String name() {
        return NAME;
    }

    /**
     * Reported as a framework default; {@link #open} declines
     * ({@link Optional#empty}) when the KnowledgeTools binding is not on the
     * classpath.
     */
    @Override
    public boolean frameworkDefault() {
        return true;
    }

    @Override
    public Optional<GraphStore> open(Request request) {
        // For a role with file sources, this backend opens only when "knowledge-tools" is named
        // explicitly.
        if (InMemoryGraphStoreProvider.hasFileSources(request.roleClass())
                && !request.sourceNames().contains(SOURCE)) {
            return Optional.empty();
        }
        // When specific sources are named, they must include this one.
        if (!request.sourceNames().isEmpty() && !request.sourceNames().contains(SOURCE)) {
            return Optional.empty();
        }
        // Null means the class is absent; a present but unusable class throws
        // GraphCapabilityException out of open.
        KnowledgeToolsTripleSource source = KnowledgeToolsTripleSource.tryLoad();
        if (source == null) {
            return Optional.empty();
        }
        return Optional.of(new KnowledgeToolsGraphStore(source));
    }
}
