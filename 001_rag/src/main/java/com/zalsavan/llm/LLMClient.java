package com.zalsavan.llm;

/** A language-model client. */
public interface LLMClient {

    /** What the model can take, or null when the client cannot tell. */
    LLMCapabilities getCapabilities();
}
