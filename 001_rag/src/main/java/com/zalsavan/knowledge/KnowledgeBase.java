package com.zalsavan.knowledge;

/** A body of documents given to an agent. */
public interface KnowledgeBase {
}
