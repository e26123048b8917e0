/*
 * Holds a knowledge document that cannot be changed once built. Callers set the id, the content
 * and metadata pairs on the nested builder, and build copies them into the document's final
 * fields.
 */
package com.zalsavan.knowledge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A knowledge document: id, content and string metadata. */
public final class Document {

    private final String id;
    private final String content;
    private final Map<String, String> metadata;

    private Document(Builder builder) {
        this.id = builder.id;
        this.content = builder.content;
        // Map.copyOf takes an unmodifiable snapshot, so builder calls made after build do not
        // reach this document. It throws NullPointerException on a null key or value, and it does
        // not keep the builder's insertion order.
        this.metadata = Map.copyOf(builder.metadata);
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds a {@link Document}; a later metadata value replaces an earlier one for the same key. */
    public static final class Builder {

        private String id;
        private String content;
        private final Map<String, String> metadata = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder metadata(String key, String value) {
            metadata.put(key, value);
            return this;
        }

        public Document build() {
            return new Document(this);
        }
    }
}
