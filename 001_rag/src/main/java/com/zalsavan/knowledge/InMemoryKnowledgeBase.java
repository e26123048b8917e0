package com.zalsavan.knowledge;

import java.util.ArrayList;
import java.util.List;

/** A knowledge base held in memory, in the order documents were added. */
public final class InMemoryKnowledgeBase implements KnowledgeBase {

    private final List<Document> documents = new ArrayList<>();

    public synchronized void addDocuments(List<Document> added) {
        documents.addAll(added);
    }

    @Override
    public synchronized List<Document> getDocuments() {
        return List.copyOf(documents);
    }
}
