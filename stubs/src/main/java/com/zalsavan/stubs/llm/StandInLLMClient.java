/*
 * Stand-in for a language-model client, for tests and the example: the retrieval module only reads
 * a client's capabilities (model id and input window), so that is all it answers.
 */
package com.zalsavan.stubs.llm;

import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.ModelCapabilities;

public final class StandInLLMClient implements LLMClient {

    private final ModelCapabilities capabilities;

    public StandInLLMClient(String modelId, int maxInputTokens) {
        this.capabilities = new ModelCapabilities(modelId, maxInputTokens);
    }

    @Override
    public LLMCapabilities getCapabilities() {
        return capabilities;
    }
}
