package com.zalsavan.rag;

import com.zalsavan.knowledge.KnowledgeBase;

/** Service provider that turns one chat knowledge source into a knowledge base. */
public interface ChatKnowledgeResolver {

    KnowledgeBase resolve(KnowledgeSourceConfig source);
}
