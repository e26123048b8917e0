/*
 * Opens a fresh InMemoryGraphStore for each request, filled by FileGraphIngestor from the
 * documents FileGraphCorpus returns, or declines with an empty Optional when the request has no
 * file material to build from.
 */
package com.zalsavan.intelligence.rag.graph;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The in-memory graph backend ({@value #NAME}), built from the role's file
 * knowledge sources.
 */
public final class InMemoryGraphStoreProvider implements GraphStoreProvider {

    /** Provider name. */
    public static final String NAME = "in-memory";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public boolean frameworkDefault() {
        return true;
    }

    @Override
    public Optional<GraphStore> open(Request request) {
        List<FileGraphCorpus.Document> documents = FileGraphCorpus.documents(request);
        // Declines when no documents were found and the role declares no file sources; a role with
        // file sources but no documents, and no named sources in the request, still gets an empty
        // graph.
        if (documents.isEmpty() && !hasFileSources(request.roleClass())) {
            return Optional.empty();
        }
        // When specific sources were named but none produced documents, this provider declines
        // too.
        if (!request.sourceNames().isEmpty() && documents.isEmpty()) {
            return Optional.empty();
        }
        InMemoryGraphStore graph = new InMemoryGraphStore();
        FileGraphIngestor.ingest(graph, documents);
        return Optional.of(graph);
    }

    static boolean hasFileSources(Class<?> roleClass) {
        return !fileSourceNames(roleClass).isEmpty()
                || !FileGraphCorpus.documents(roleClass).isEmpty();
    }

    /**
     * Collects the names of enabled FILE declarations; the LinkedHashSet drops repeated names and
     * keeps declaration order.
     */
    static Set<String> fileSourceNames(Class<?> roleClass) {
        Set<String> names = new LinkedHashSet<>();
        KnowledgeDeclarations.declared(roleClass).stream()
                .map(KnowledgeEntry::source)
                .filter(source -> source.enabled() && source.type() == Knowledge.Type.FILE)
                .forEach(source -> names.add(source.name()));
        return names;
    }
}
