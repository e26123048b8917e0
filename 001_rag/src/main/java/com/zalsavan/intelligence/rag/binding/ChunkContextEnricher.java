/*
 * Rewrites chunks before indexing by putting a context prefix in front of each body, according to
 * the source's chunkContext mode. NONE returns the chunks unchanged. LLM resolves one generator
 * and requests a prefix per chunk, passing the neighbouring text. Any other mode builds a
 * structural prefix from origin, structural path and line range. apply then joins each capped
 * prefix to its body and keeps the plain body in metadata. templateIdentity reports which template
 * produced the prefixes.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.ChunkContextGenerator;
import com.zalsavan.rag.KnowledgeSourceConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Prefixes chunks with context before indexing and reports the template identity used. */
final class ChunkContextEnricher {
    static final String DISPLAY_BODY_METADATA_KEY = "zalsavan.chunk.displayBody";
    static final String STRUCTURAL_TEMPLATE_ID = "structural-v1";
    private final ChunkContextGeneratorRegistry generators;

    ChunkContextEnricher(ChunkContextGeneratorRegistry generators) {
        this.generators = Objects.requireNonNull(generators, "generators");
    }

    List<FileIngestionService.IngestedChunk> enrich(
            List<FileIngestionService.IngestedChunk> chunks, KnowledgeSourceConfig source) {
        Objects.requireNonNull(chunks, "chunks");
        Objects.requireNonNull(source, "source");
        ChunkContext mode = source.chunkContext();
        // Returns the same list instance, not a copy.
        if (mode == ChunkContext.NONE) return chunks;
        if (mode == ChunkContext.LLM) {
            // Resolved once before the loop, so every chunk of a source uses the same generator.
            ChunkContextGenerator provider = generators.resolve(source.chunkContextModel());
            List<String> prefixes = new ArrayList<>(chunks.size());
            for (int i = 0; i < chunks.size(); i++) prefixes.add(generators.generate(provider, request(chunks, i, source)));
            return apply(chunks, prefixes);
        }
        // Every mode other than NONE and LLM reaches this structural path.
        List<String> prefixes = new ArrayList<>(chunks.size());
        for (FileIngestionService.IngestedChunk chunk : chunks) prefixes.add(structuralPrefix(chunk));
        return apply(chunks, prefixes);
    }

    private static List<FileIngestionService.IngestedChunk> apply(
            List<FileIngestionService.IngestedChunk> chunks, List<String> prefixes) {
        List<FileIngestionService.IngestedChunk> enriched = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            FileIngestionService.IngestedChunk chunk = chunks.get(i);
            String body = chunk.document().content();
            Map<String, String> metadata = new LinkedHashMap<>(chunk.metadata());
            // The original body is kept for display; the indexed content carries the prefix.
            metadata.put(DISPLAY_BODY_METADATA_KEY, body);
            // LLM prefixes are capped only here. A 600-character prefix is cut to its first 512
            // characters and stripped, then followed by a blank line and the body.
            String indexed = cap(prefixes.get(i)) + "\n\n" + body;
            // Id, origin and contentHash are carried over from the unprefixed chunk.
            enriched.add(new FileIngestionService.IngestedChunk(
                    new SourceLoader.LoadedDocument(chunk.document().id(), indexed, chunk.document().origin()),
                    metadata, chunk.contentHash()));
        }
        return List.copyOf(enriched);
    }

    String templateIdentity(KnowledgeSourceConfig source) {
        ChunkContext mode = source.chunkContext();
        if (mode == ChunkContext.STRUCTURAL) return STRUCTURAL_TEMPLATE_ID;
        if (mode == ChunkContext.LLM) return generators.templateIdentity(generators.resolve(source.chunkContextModel()));
        // Modes other than STRUCTURAL and LLM report an empty identity.
        return "";
    }

    private static ChunkContextGenerator.Request request(
            List<FileIngestionService.IngestedChunk> chunks, int index, KnowledgeSourceConfig source) {
        FileIngestionService.IngestedChunk chunk = chunks.get(index);
        Map<String, String> metadata = chunk.metadata();
        // Missing line metadata is passed as 0, and a missing structural path as an empty string.
        return new ChunkContextGenerator.Request(source.chunkContextModel(), chunk.document().content(),
                origin(chunk), metadata.getOrDefault("structuralPath", ""), line(metadata, "startLine"),
                line(metadata, "endLine"), chunk.document().id(), surrounding(chunks, index), source.name());
    }

    static String surrounding(List<FileIngestionService.IngestedChunk> chunks, int index) {
        // The first chunk gets only its successor and the last only its predecessor. A lone chunk
        // gets an empty string.
        StringBuilder text = new StringBuilder();
        if (index > 0) text.append(chunks.get(index - 1).document().content());
        if (index + 1 < chunks.size()) {
            if (!text.isEmpty()) text.append('\n');
            text.append(chunks.get(index + 1).document().content());
        }
        String surrounding = text.toString();
        // The joined neighbour text is truncated to 1024 characters.
        return surrounding.length() <= 1024
                ? surrounding
                : surrounding.substring(0, 1024);
    }

    static String structuralPrefix(FileIngestionService.IngestedChunk chunk) {
        Map<String, String> metadata = chunk.metadata();
        String path = metadata.getOrDefault("structuralPath", "");
        String origin = origin(chunk);
        int start = line(metadata, "startLine");
        int end = line(metadata, "endLine");
        StringBuilder prefix = new StringBuilder("This chunk is from ").append(origin);
        if (!path.isBlank()) prefix.append(" at ").append(path);
        // The range is written only when both lines are positive, since 0 marks unknown.
        if (start > 0 && end > 0) prefix.append(", lines ").append(start).append('-').append(end);
        prefix.append('.');
        return cap(prefix.toString());
    }

    private static String cap(String prefix) {
        return prefix.length() <= 512
                ? prefix
                : prefix.substring(0, 512).strip();
    }

    private static String origin(FileIngestionService.IngestedChunk chunk) {
        String id = chunk.document().id();
        int fragment = id.indexOf('#');
        // Everything from the first '#' is removed; an id without one is used whole.
        return fragment < 0 ? id : id.substring(0, fragment);
    }

    private static int line(Map<String, String> metadata, String key) {
        String value = metadata.get(key);
        // Missing, blank or non-numeric values all become 0.
        if (value == null || value.isBlank()) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
