/*
 * Collects the text blocks an office extractor emits and assembles them into one
 * ExtractedDocument. An extractor creates one Blocks per document, calls add for each fragment in
 * reading order, then calls finish once; the static helpers supply shared structural paths and
 * page metadata. Limits come from the ExtractionContext and are enforced as each block arrives,
 * failing the extraction rather than truncating.
 */
package com.zalsavan.intelligence.rag.extract;

import com.zalsavan.rag.DocumentBlock;
import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Shared accumulation and structural-path contracts for office extractors. */
final class OfficeExtractionSupport {
    private OfficeExtractionSupport() {
    }

    static final class Blocks {
        private final ExtractionContext context;
        private final List<DocumentBlock> blocks = new ArrayList<>();
        private final StringBuilder content = new StringBuilder();
        /**
         * Running sums of accepted block and path lengths, checked against the context totals.
         */
        private long totalBlockChars;
        private long totalPathChars;

        Blocks(ExtractionContext context) {
            this.context = Objects.requireNonNull(context, "context");
        }

        /** Adds one normalized block within the context limits; blank fragments are skipped. */
        void add(String value, String structuralPath, Map<String, Object> metadata) {
            // Newlines are unified before stripping, so a fragment of only line breaks or spaces
            // is skipped without counting toward any limit.
            String normalized = normalizeNewlines(Objects.requireNonNull(value, "value")).strip();
            if (normalized.isEmpty()) {
                return;
            }
            if (normalized.length() > context.maxBlockChars()) {
                throw new IllegalArgumentException("Block character limit exceeded");
            }
            if (structuralPath.length() > context.maxStructuralPathChars()) {
                throw new IllegalArgumentException("Structural path limit exceeded");
            }
            if (blocks.size() >= context.maxBlocks()) {
                throw new IllegalArgumentException("Block count limit exceeded");
            }
            // Totals are raised before their checks, so when a total limit throws, the counters
            // already include the rejected block.
            totalBlockChars += normalized.length();
            totalPathChars += structuralPath.length();
            if (totalBlockChars > context.maxTotalBlockChars()) {
                throw new IllegalArgumentException("Total block character limit exceeded");
            }
            if (totalPathChars > context.maxTotalStructuralPathChars()) {
                throw new IllegalArgumentException("Total structural path limit exceeded");
            }
            // Blocks are joined by a blank line, counted as 2 chars except before the first block.
            // With 100 chars stored and a 50-char block, the check compares 152 with
            // maxContentChars, using long arithmetic.
            int separator = content.isEmpty() ? 0 : 2;
            if ((long) content.length() + separator + normalized.length()
                    > context.maxContentChars()) {
                throw new IllegalArgumentException("Normalized content limit exceeded");
            }
            if (separator > 0) {
                content.append("\n\n");
            }
            content.append(normalized);
            // Map.copyOf keeps an unmodifiable snapshot and throws on null keys or values, so
            // block metadata must hold no nulls.
            blocks.add(new DocumentBlock(normalized, structuralPath, Map.copyOf(metadata)));
        }

        /**
         * Later puts override earlier ones: the extractor's own metadata replaces same-named input
         * keys, and extractorVersion, format and mediaType replace both.
         */
        ExtractedDocument finish(DocumentInput input, Map<String, Object> extraMetadata) {
            Map<String, Object> metadata = new LinkedHashMap<>(input.metadata());
            metadata.putAll(extraMetadata);
            metadata.put("extractorVersion", OfficeDocumentContentExtractor.VERSION);
            metadata.put("format", input.format().name());
            metadata.put("mediaType", input.mediaType());
            return new ExtractedDocument(input.id(), content.toString(), input.format(),
                    input.mediaType(), input.source(), metadata, List.copyOf(blocks));
        }
    }

    static String normalizeNewlines(String value) {
        // \r\n is replaced first so it becomes one newline, not two; any remaining lone \r then
        // becomes \n.
        return value.replace("\r\n", "\n").replace('\r', '\n');
    }

    static String headingPath(int index) {
        // headingPath(3) gives $heading[3].
        return "$heading[" + index + "]";
    }

    static Map<String, Object> pageMeta(int page) {
        // Returns a new mutable map on each call, so callers can add keys before passing it to
        // add.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("page", page);
        return metadata;
    }
}
