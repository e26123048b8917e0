/*
 * Turns an extracted document into ordered chunks in two passes. First each block becomes parts:
 * AUTO cuts long blocks at line ends into pieces of at most MAX_CHUNK_CHARS, while the other units
 * keep each block whole with its line range. Then consecutive parts are grouped under the unit's
 * rule, and each group is joined into one chunk with an id, metadata and line range.
 */
package com.zalsavan.rag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits an extracted document into the units of a {@link KnowledgeUnit}. A chunk's id is the
 * document id, '#', and its index; its metadata is the document's, then its first block's, then
 * {@code structuralPath} and, when known, {@code startLine} and {@code endLine}.
 */
public final class NormalizedDocumentChunker {
    /** The largest AUTO chunk, in characters. */
    static final int MAX_CHUNK_CHARS = 2000;
    /** The largest DOCUMENT or SECTION unit, in characters. */
    static final int MAX_UNIT_CHARS = 1_048_576;

    private NormalizedDocumentChunker() {
    }

    /** One unit of a document. */
    public record Chunk(String id, String content, Map<String, Object> metadata) {
    }

    /** Throws when the unit does not suit the format; AUTO, the format not known yet, suits every unit. */
    public static void validateUnit(KnowledgeUnit unit, DocumentFormat format) {
        // Only SECTION with TEXT is rejected; every other pair passes.
        if (unit == KnowledgeUnit.SECTION && format == DocumentFormat.TEXT) {
            throw new IllegalArgumentException("unit SECTION needs a format with structure; TEXT has none");
        }
    }

    public static List<Chunk> chunk(ExtractedDocument document, KnowledgeUnit unit) {
        List<Part> parts = new ArrayList<>();
        for (DocumentBlock block : document.blocks()) {
            if (unit == KnowledgeUnit.AUTO) {
                split(block, parts);
            } else {
                parts.add(new Part(block.text(), block, line(block, "startLine"), line(block, "endLine")));
            }
        }
        List<Chunk> chunks = new ArrayList<>();
        List<Part> group = new ArrayList<>();
        int size = 0;
        for (Part part : parts) {
            boolean sameSection = !group.isEmpty()
                    && group.getFirst().block().structuralPath().equals(part.block().structuralPath());
            // The size counts the two-character separator that join adds. With 1,500 characters
            // grouped, a 500-character part gives 1,500 + 2 + 500 = 2,002, so under AUTO it starts
            // a new chunk.
            boolean fits = size + 2 + part.text().length() <= MAX_CHUNK_CHARS;
            // DOCUMENT never closes a group. SECTION closes it when the structural path differs
            // from the group's first part, and AUTO also closes it when the part would not fit.
            if (!group.isEmpty() && !(unit == KnowledgeUnit.DOCUMENT || sameSection
                    && (unit == KnowledgeUnit.SECTION || fits))) {
                chunks.add(chunk(document, unit, chunks.size(), group));
                group = new ArrayList<>();
                size = 0;
            }
            group.add(part);
            size += (size == 0 ? 0 : 2) + part.text().length();
        }
        if (!group.isEmpty()) {
            chunks.add(chunk(document, unit, chunks.size(), group));
        }
        return chunks;
    }

    private static Chunk chunk(ExtractedDocument document, KnowledgeUnit unit, int index, List<Part> group) {
        String content = String.join("\n\n", group.stream().map(Part::text).toList());
        // Only DOCUMENT and SECTION groups can reach this limit, since AUTO parts and groups stay
        // within MAX_CHUNK_CHARS.
        if (content.length() > MAX_UNIT_CHARS) {
            throw new KnowledgeUnitLimitException("A " + unit + " unit of '" + document.id() + "' has "
                    + content.length() + " characters; at most " + MAX_UNIT_CHARS + " are allowed");
        }
        String path = group.getFirst().block().structuralPath();
        // A DOCUMENT group that spans several paths gets only the document metadata and an empty
        // structuralPath.
        boolean onePart = group.stream().allMatch(part -> part.block().structuralPath().equals(path));
        Map<String, Object> metadata = new LinkedHashMap<>(document.metadata());
        if (onePart) {
            metadata.putAll(group.getFirst().block().metadata());
        }
        // Block line keys are dropped, so only the group's range from the first part's start to
        // the last part's end is reported, and only when the start is known (positive) and not
        // past the end.
        metadata.remove("startLine");
        metadata.remove("endLine");
        metadata.put("structuralPath", onePart ? path : "");
        int start = group.getFirst().startLine();
        int end = group.getLast().endLine();
        if (start > 0 && end >= start) {
            metadata.put("startLine", start);
            metadata.put("endLine", end);
        }
        return new Chunk(document.id() + "#" + index, content, metadata);
    }

    /** Cuts a block longer than a chunk at line ends, or inside a line longer than a chunk. */
    private static void split(DocumentBlock block, List<Part> parts) {
        int line = line(block, "startLine");
        StringBuilder piece = new StringBuilder();
        int pieceStart = line;
        // The -1 limit keeps trailing empty lines, so the counter stays aligned with the source
        // lines. A counter of 0 means unknown and never advances.
        for (String text : block.text().split("\n", -1)) {
            int previous = line > 0 ? line - 1 : 0;
            // The pending piece is flushed first to keep order. The line is then cut into parts of
            // exactly MAX_CHUNK_CHARS characters, each tagged with that line's number, and the
            // remainder continues as a normal line.
            while (text.length() > MAX_CHUNK_CHARS) {
                flush(block, parts, piece, pieceStart, previous);
                parts.add(new Part(text.substring(0, MAX_CHUNK_CHARS), block, line, line));
                text = text.substring(MAX_CHUNK_CHARS);
            }
            if (piece.length() + 1 + text.length() > MAX_CHUNK_CHARS) {
                flush(block, parts, piece, pieceStart, previous);
            }
            if (piece.isEmpty()) {
                pieceStart = line;
            }
            piece.append(piece.isEmpty() ? "" : "\n").append(text);
            line += line > 0 ? 1 : 0;
        }
        flush(block, parts, piece, pieceStart, line > 0 ? line - 1 : 0);
    }

    private static void flush(DocumentBlock block, List<Part> parts, StringBuilder piece, int start, int end) {
        // A blank piece yields no part, and a kept piece is stripped. The builder is always
        // cleared for reuse.
        if (!piece.toString().isBlank()) {
            parts.add(new Part(piece.toString().strip(), block, start, end));
        }
        piece.setLength(0);
    }

    private static int line(DocumentBlock block, String key) {
        // A non-Integer value or a missing key gives 0, which the callers treat as an unknown
        // line.
        return block.metadata().get(key) instanceof Integer value ? value : 0;
    }

    private record Part(String text, DocumentBlock block, int startLine, int endLine) {
    }
}
