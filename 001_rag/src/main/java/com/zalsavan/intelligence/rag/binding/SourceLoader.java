/*
 * Service contract for document loaders. handles names the loader's type, and fallback decides
 * which of several providers for a type SourceLoaderRegistry.select keeps. load reads a source
 * into LoadedDocument values, while optionKeys and metadata are optional extensions that default
 * to empty results.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.rag.KnowledgeSourceConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The loading machinery behind one {@link Knowledge.Type}, discovered as a service.
 *
 * <p>
 * A loader may not handle {@link Knowledge.Type#MEMORY} or {@link Knowledge.Type#GRAPH};
 * registering one for either type fails discovery.
 *
 */
public interface SourceLoader {

    /**
     * The source type this loader owns.
     *
     */
    Knowledge.Type handles();

    /**
     * Whether this loader is a fallback for its type: a non-fallback loader registered
     * for the same type takes precedence over it.
     *
     */
    default boolean fallback() {
        // False by default, so a loader takes precedence unless it opts in, and a later
        // non-fallback replaces any loader kept before it.
        return false;
    }

    /**
     * Option keys of a source that this loader claims. The default claims nothing.
     *
     */
    default Set<String> optionKeys() {
        // An immutable empty set: no option keys are claimed.
        return Set.of();
    }

    /**
     * Reads the source's documents.
     *
     */
    List<LoadedDocument> load(KnowledgeSourceConfig source);

    /**
     * Additional metadata for one of this source's documents. The default adds none.
     *
     */
    default Map<String, String> metadata(KnowledgeSourceConfig source, LoadedDocument document) {
        // Called per loaded document; the default contributes an immutable empty map.
        return Map.of();
    }

    /**
     * One document as a loader delivers it, with its id, content and origin.
     *
     */
    record LoadedDocument(String id, String content, String origin) {}
}
