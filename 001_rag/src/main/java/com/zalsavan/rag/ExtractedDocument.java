package com.zalsavan.rag;

import java.net.URI;
import java.util.List;
import java.util.Map;

/** Normalized text of one document (its blocks joined by blank lines) with the blocks themselves. */
public record ExtractedDocument(String id, String content, DocumentFormat format, String mediaType, URI source,
                                Map<String, Object> metadata, List<DocumentBlock> blocks) {

    public ExtractedDocument {
        metadata = Map.copyOf(metadata);
        blocks = List.copyOf(blocks);
    }
}
