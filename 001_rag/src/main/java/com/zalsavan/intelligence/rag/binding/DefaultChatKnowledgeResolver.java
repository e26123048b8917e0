/*
 * Builds an in-memory knowledge base for one chat knowledge source. It picks a loader by the
 * source type, loads chunked documents through ChunkingSourceLoader, and turns each into a
 * Document carrying its chunk metadata. All documents are added in a single call at the end, and a
 * disabled source yields an empty base.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.knowledge.Document;
import com.zalsavan.knowledge.InMemoryKnowledgeBase;
import com.zalsavan.knowledge.KnowledgeBase;
import com.zalsavan.rag.ChatKnowledgeResolver;
import com.zalsavan.rag.KnowledgeSourceConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/** Builds in-memory chat knowledge bases from registered source loaders. */
public final class DefaultChatKnowledgeResolver implements ChatKnowledgeResolver {

    private final Function<Knowledge.Type, Optional<SourceLoader>> loaders;

    /**
     * Looks loaders up in SourceLoaderRegistry; the package-private constructor accepts any other
     * lookup.
     */
    public DefaultChatKnowledgeResolver() {
        this(SourceLoaderRegistry::find);
    }

    DefaultChatKnowledgeResolver(Function<Knowledge.Type, Optional<SourceLoader>> loaders) {
        this.loaders = Objects.requireNonNull(loaders, "loaders");
    }

    @Override
    public KnowledgeBase resolve(KnowledgeSourceConfig source) {
        // Checked before the loader lookup, so a disabled source needs no registered loader.
        if (!source.enabled()) {
            return new InMemoryKnowledgeBase();
        }
        SourceLoader loader = loaders.apply(source.type()).orElseThrow(() ->
                new IllegalArgumentException("No SourceLoader is registered for chat knowledge source '"
                        + source.name() + "' of type " + source.type()));
        InMemoryKnowledgeBase knowledgeBase = new InMemoryKnowledgeBase();
        List<Document> documents = new ArrayList<>();
        Set<String> documentIds = new HashSet<>();
        for (ChunkingSourceLoader.LoadedChunk loadedChunk : ChunkingSourceLoader.load(loader, source)) {
            SourceLoader.LoadedDocument loaded = loadedChunk.document();
            // Ids must be unique across all chunks. One duplicate fails the whole resolve, and
            // because documents are added only after the loop, nothing from this source has been
            // stored.
            if (!documentIds.add(loaded.id())) {
                throw new IllegalArgumentException("chat knowledge source '"
                        + source.name() + "' produced duplicate document id '" + loaded.id() + "'");
            }
            Document.Builder document = Document.builder().id(loaded.id()).content(loaded.content());
            // A null or blank origin adds no source entry; chunk metadata is applied after it.
            if (loaded.origin() != null && !loaded.origin().isBlank()) {
                document.metadata("source", loaded.origin());
            }
            loadedChunk.metadata().forEach(document::metadata);
            documents.add(document.build());
        }
        knowledgeBase.addDocuments(documents);
        return knowledgeBase;
    }
}
