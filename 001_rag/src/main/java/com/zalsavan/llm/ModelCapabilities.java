package com.zalsavan.llm;

/** Capabilities given by a model id and input window; a window of 0 or less is unknown. */
public final class ModelCapabilities implements LLMCapabilities {

    /** Capabilities of no particular model. */
    public static final ModelCapabilities UNKNOWN = new ModelCapabilities("unknown", 0);

    private final String modelId;
    private final int maxInputTokens;

    public ModelCapabilities(String modelId, int maxInputTokens) {
        this.modelId = modelId;
        this.maxInputTokens = maxInputTokens;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public boolean knowsInputWindow() {
        return maxInputTokens > 0;
    }

    @Override
    public int getMaxInputTokens() {
        return maxInputTokens;
    }
}
