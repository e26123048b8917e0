package com.zalsavan.rag;

/** Service provider that writes the context prefix of a chunk for {@link ChunkContext#LLM}. */
public interface ChunkContextGenerator {

    /** Whether this provider serves the (stripped) model name. */
    boolean supports(String model);

    String templateId();

    String templateVersion();

    /** Returns the context text for one chunk; it must not be blank. */
    String generate(Request request) throws Exception;

    /** One chunk to describe, with its neighbours; line numbers are 0 when unknown. */
    record Request(String model, String body, String origin, String structuralPath, int startLine,
                   int endLine, String documentId, String surrounding, String sourceName) {
    }
}
