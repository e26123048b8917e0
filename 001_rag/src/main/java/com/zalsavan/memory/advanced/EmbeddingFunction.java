package com.zalsavan.memory.advanced;

/**
 * Turns text into a dense vector; a service type, discovered with {@link java.util.ServiceLoader}.
 *
 * <p>An implementation returns vectors of one fixed dimension. Callers must tolerate the
 * all-zero vector, which the hash fallback returns for text without words.</p>
 */
public interface EmbeddingFunction {

    /** Returns the embedding of {@code text}; never null. */
    float[] embed(String text);
}
