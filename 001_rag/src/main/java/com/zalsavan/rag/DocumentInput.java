package com.zalsavan.rag;

import java.net.URI;
import java.util.Map;

/** One document's raw bytes with their resolved format and media type. */
public record DocumentInput(String id, byte[] bytes, DocumentFormat format, String mediaType, URI source,
                            Map<String, Object> metadata) {

    public DocumentInput {
        metadata = Map.copyOf(metadata);
    }

    public int byteLength() {
        return bytes.length;
    }
}
