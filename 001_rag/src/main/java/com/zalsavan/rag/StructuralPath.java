package com.zalsavan.rag;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Structural paths name the parts of an extracted document ("page/3", "chapter/2", "$heading[4]",
 * "Guide/Setup"). A selector matches a block whose path equals it or lies under it ("Guide" matches
 * "Guide/Setup", "page/1" does not match "page/10").
 */
public final class StructuralPath {
    private StructuralPath() {
    }

    /** The document narrowed to the blocks {@code select} matches; a blank select keeps it whole. */
    public static ExtractedDocument select(ExtractedDocument document, String select) {
        String wanted = select.strip();
        if (wanted.isEmpty()) {
            return document;
        }
        List<DocumentBlock> kept = document.blocks().stream()
                .filter(block -> block.structuralPath().equals(wanted)
                        || block.structuralPath().startsWith(wanted + "/"))
                .toList();
        if (kept.isEmpty()) {
            throw new IllegalArgumentException("select '" + wanted + "' matches no part of '" + document.id() + "'");
        }
        return new ExtractedDocument(document.id(),
                kept.stream().map(DocumentBlock::text).collect(Collectors.joining("\n\n")), document.format(),
                document.mediaType(), document.source(), document.metadata(), kept);
    }

    /** Empty content has no parts, so only a blank select suits it. */
    public static void requireBlankForEmpty(String select, String sourceId) {
        if (!select.isBlank()) {
            throw new IllegalArgumentException("select '" + select.strip() + "' matches no part of '" + sourceId
                    + "', which is empty");
        }
    }
}
