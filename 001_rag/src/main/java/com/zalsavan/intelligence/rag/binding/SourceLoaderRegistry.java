/*
 * When the class is initialised, providers are loaded through SpiLoader and select reduces them to
 * an immutable map from type to loader; find and registeredTypes only read that map. Because the
 * map is built in a static initialiser, an IllegalStateException from select fails the
 * initialisation of this class.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.spi.SpiLoader;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the {@link SourceLoader} implementations once, when the class is initialised,
 * and keeps one loader per type.
 *
 */
final class SourceLoaderRegistry {

    private static final Logger logger = LoggerFactory.getLogger(SourceLoaderRegistry.class);

    /**
     * Built once during class initialisation and never rebuilt, so loaders added later are not
     * seen.
     */
    private static final Map<Knowledge.Type, SourceLoader> LOADERS = discover();

    private SourceLoaderRegistry() {}

    /**
     * Resolves the loader for a source's type; empty when no loader is registered for it.
     *
     */
    static Optional<SourceLoader> find(Knowledge.Type type) {
        // A type with no entry yields an empty Optional.
        return Optional.ofNullable(LOADERS.get(type));
    }

    /**
     * The types some loader is registered for.
     *
     */
    static Set<Knowledge.Type> registeredTypes() {
        // The key set of an immutable map, so callers cannot change it.
        return LOADERS.keySet();
    }

    private static Map<Knowledge.Type, SourceLoader> discover() {
        return select(SpiLoader.load(SourceLoader.class));
    }

    /**
     * Keeps one loader per type. A loader for MEMORY or GRAPH fails with an
     * {@link IllegalStateException}. A fallback loader is ignored when its type already
     * has a loader (logged at WARN when that loader is a fallback too), and any later
     * non-fallback loader replaces the one kept so far; replacing a non-fallback is logged
     * at WARN.
     *
     */
    static Map<Knowledge.Type, SourceLoader> select(List<SourceLoader> providers) {
        Map<Knowledge.Type, SourceLoader> loaders = new EnumMap<>(Knowledge.Type.class);
        // Providers are processed in list order, which decides ties. Example for one type:
        // fallback A is kept, non-fallback B replaces it without a warning, and fallback C is
        // ignored silently because B is not a fallback; the result is B.
        for (SourceLoader loader : providers) {
            Knowledge.Type handles = loader.handles();
            if (handles == Knowledge.Type.MEMORY || handles == Knowledge.Type.GRAPH) {
                throw new IllegalStateException("SourceLoader " + loader.getClass().getName()
                        + " handles " + handles + ", which loads nothing: a GRAPH source is "
                        + "a graph-store handle and a MEMORY source is supplied at runtime");
            }
            // A fallback never displaces a loader already kept; a warning is logged only when two
            // fallbacks collide.
            if (loader.fallback() && loaders.containsKey(loader.handles())) {
                SourceLoader kept = loaders.get(loader.handles());
                if (kept.fallback()) {
                    logger.warn("Two fallback SourceLoader implementations registered for "
                            + "type {}: {} kept, {} ignored", loader.handles(),
                            kept.getClass().getName(), loader.getClass().getName());
                }
                continue;
            }
            // Reached by every non-fallback loader and by a fallback whose type has no loader yet.
            SourceLoader previous = loaders.put(loader.handles(), loader);
            if (previous != null && !previous.fallback()) {
                logger.warn("Multiple SourceLoader implementations registered for type {}: "
                                + "{} replaced by {}", loader.handles(),
                        previous.getClass().getName(), loader.getClass().getName());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Discovered {} SourceLoader(s): {}", loaders.size(), loaders.keySet());
        }
        // Returns an immutable copy of the EnumMap.
        return Map.copyOf(loaders);
    }
}
