package com.zalsavan.intelligence.rag.graph;

import java.util.Optional;
import java.util.Set;

/** Factory for a graph capability implementation. */
public interface GraphStoreProvider {
    String name();
    /** Opens a graph store for the request, if one is available. */
    Optional<GraphStore> open(Request request);

    /** Whether this provider acts as the framework default; false unless overridden. */
    default boolean frameworkDefault() { return false; }

    /** Role class plus the source names requested for one graph call. */
    record Request(Class<?> roleClass, Set<String> sourceNames) {
        public Request {
            if (roleClass == null) throw new NullPointerException("roleClass");
            // Null becomes empty, which a corpus snapshot reads as all documents; the copy rejects
            // null names.
            sourceNames = sourceNames == null ? Set.of() : Set.copyOf(sourceNames);
        }
    }
}
