package com.zalsavan.rag;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/** One document's raw bytes with their resolved format and media type. */
public record DocumentInput(String id, byte[] bytes, DocumentFormat format, String mediaType, URI source,
                            Map<String, Object> metadata) {

    public DocumentInput {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(bytes, "bytes");
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(mediaType, "mediaType");
        metadata = Map.copyOf(metadata);
    }

    public int byteLength() {
        return bytes.length;
    }
}
