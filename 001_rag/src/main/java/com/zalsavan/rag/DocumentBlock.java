package com.zalsavan.rag;

import java.util.Map;

/** One normalized, non-blank fragment of an extracted document and where it sits in its structure. */
public record DocumentBlock(String text, String structuralPath, Map<String, Object> metadata) {

    public DocumentBlock {
        metadata = Map.copyOf(metadata);
    }
}
