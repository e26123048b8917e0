package com.zalsavan.rag;

/**
 * The limits of one extraction; an extractor throws IllegalArgumentException on any breach.
 * {@code source} names what is extracted, for messages.
 */
public record ExtractionContext(String source, int maxInputBytes, int maxBlocks, int maxBlockChars,
                                int maxStructuralPathChars, int maxTotalBlockChars,
                                int maxTotalStructuralPathChars, int maxContentChars) {

    /** The default limits: 16 MiB of input and 16 Mi characters of content. */
    public static ExtractionContext forSource(String source) {
        return new ExtractionContext(source, 16 * 1024 * 1024, 65_536, 1_048_576, 1024,
                16 * 1024 * 1024, 4 * 1024 * 1024, 16 * 1024 * 1024);
    }
}
