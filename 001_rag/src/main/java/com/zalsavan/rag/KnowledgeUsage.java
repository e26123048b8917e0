package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

/**
 * What one knowledge source gave an action or chat turn: how many documents (or units) were
 * injected and their estimated tokens; zero when it contributed nothing.
 */
public record KnowledgeUsage(String source, Knowledge.Use use, int documents, int tokens) {
}
