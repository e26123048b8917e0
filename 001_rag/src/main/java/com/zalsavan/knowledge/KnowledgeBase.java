package com.zalsavan.knowledge;

import java.util.List;

/** A body of documents given to an agent. */
public interface KnowledgeBase {

    /** The documents, in the order they were added. */
    List<Document> getDocuments();
}
