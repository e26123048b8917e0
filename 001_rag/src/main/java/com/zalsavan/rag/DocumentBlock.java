package com.zalsavan.rag;

import java.util.Map;
import java.util.Objects;

/** One normalized, non-blank fragment of an extracted document and where it sits in its structure. */
public record DocumentBlock(String text, String structuralPath, Map<String, Object> metadata) {

    public DocumentBlock {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(structuralPath, "structuralPath");
        metadata = Map.copyOf(metadata);
    }
}
