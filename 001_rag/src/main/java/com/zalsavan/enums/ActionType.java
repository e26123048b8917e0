package com.zalsavan.enums;

/** How an action runs; LLM and LOCAL actions hand knowledge to a model. */
public enum ActionType {
    LLM,
    LOCAL
}
