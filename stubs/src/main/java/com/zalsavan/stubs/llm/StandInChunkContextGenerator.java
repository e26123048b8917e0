/*
 * Stand-in for a chunk-context model (an LLM a user installs as a ChunkContextGenerator provider for
 * chunkContext = LLM), for tests and the example. It serves only the model "stand-in-context" and
 * writes the context line from the request itself: the document, the chunk's structural path and
 * the chunk's first words.
 */
package com.zalsavan.stubs.llm;

import com.zalsavan.rag.ChunkContextGenerator;

import java.util.Arrays;

public final class StandInChunkContextGenerator implements ChunkContextGenerator {

    public static final String MODEL = "stand-in-context";

    @Override
    public boolean supports(String model) {
        return MODEL.equals(model);
    }

    @Override
    public String templateId() {
        return "stand-in-context";
    }

    @Override
    public String templateVersion() {
        return "1";
    }

    @Override
    public String generate(Request request) {
        String[] words = request.body().strip().split("\\s+");
        String document = request.documentId().replaceFirst("#\\d+$", "");
        String place = request.structuralPath().isBlank() ? document : document + ", " + request.structuralPath();
        return "From " + place + ": " + String.join(" ", Arrays.copyOf(words, Math.min(words.length, 6)));
    }
}
