package com.zalsavan.llm;

/** Limits of one model. */
public interface LLMCapabilities {

    String getModelId();

    /** True when {@link #getMaxInputTokens()} is the model's real input window. */
    boolean knowsInputWindow();

    int getMaxInputTokens();
}
