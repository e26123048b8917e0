package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.ConfigReset;

/**
 * {@link ConfigReset} for the RAG module: clears role bindings and the unused-knowledge
 * checks.
 */
public final class RagConfigReset implements ConfigReset {

    @Override
    public void reset() {
        // Clears role bindings first, then the unused-knowledge checks.
        RoleRagBinding.resetAll();
        DefaultRetrievalSpi.resetUnusedKnowledgeChecks();
    }
}
