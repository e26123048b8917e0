package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.rag.KnowledgeSourceConfig;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A loader that re-reads a source from a cursor it handed out before, returning only what changed.
 */
public interface RefreshableSourceLoader extends SourceLoader {

    /** Reads the source; a null cursor asks for a full read. */
    Refreshed refresh(KnowledgeSourceConfig source, String cursor);

    /**
     * One read. A complete read holds every document; a partial one holds the changed documents
     * and, in {@code currentIds}, the id of every document still present. The cursor may be null.
     */
    record Refreshed(List<SourceLoader.LoadedDocument> documents, Set<String> currentIds, boolean complete,
                     String cursor) {

        public Refreshed {
            documents = List.copyOf(documents);
            currentIds = Set.copyOf(currentIds);
        }

        public static Refreshed full(List<SourceLoader.LoadedDocument> documents, String cursor) {
            return new Refreshed(documents, documents.stream().map(SourceLoader.LoadedDocument::id)
                    .collect(Collectors.toSet()), true, cursor);
        }

        public static Refreshed changes(List<SourceLoader.LoadedDocument> documents, Set<String> currentIds,
                                        String cursor) {
            return new Refreshed(documents, currentIds, false, cursor);
        }
    }
}
