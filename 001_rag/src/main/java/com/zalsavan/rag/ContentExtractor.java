package com.zalsavan.rag;

import java.util.Set;

/**
 * Service provider that turns one document's bytes into an {@link ExtractedDocument}, found by
 * {@link ContentExtractorRegistry#discover()} through {@code META-INF/services}.
 */
public interface ContentExtractor {

    /** The formats this extractor claims. */
    Set<DocumentFormat> supportedFormats();

    /** Recorded with what it extracted, so a new version re-extracts. */
    String version();

    /** A framework default yields a format to any other provider claiming it. */
    default boolean frameworkDefault() {
        return false;
    }

    /** Throws IllegalArgumentException for an unclaimed format, a limit breach or unreadable content. */
    ExtractedDocument extract(DocumentInput input, ExtractionContext context);
}
