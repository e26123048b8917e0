package com.zalsavan.rag;

import java.util.Map;

/** How a chunk is prefixed with context before it is indexed. */
public enum ChunkContext {
    /** No prefix. */
    NONE,
    /** A structural prefix: origin, structural path and line range. */
    STRUCTURAL,
    /** A prefix written by the {@link ChunkContextGenerator} that claims the model. */
    LLM;

    /** Metadata key under which an enriched chunk keeps its unprefixed body. */
    private static final String DISPLAY_BODY = "zalsavan.chunk.displayBody";

    /**
     * The content as the model sees it: an enriched chunk's unprefixed body, else the content.
     * The body counts only when the content ends with it, so a foreign key cannot swap the text.
     */
    public static String modelVisibleContent(String content, Map<String, String> metadata) {
        String body = metadata == null ? null : metadata.get(DISPLAY_BODY);
        return body != null && content != null && content.endsWith(body) ? body : content;
    }
}
