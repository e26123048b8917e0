package com.zalsavan.rag;

import java.util.List;

/** Service provider that builds a {@link RetrievalEngine} over a list of knowledge sources. */
public interface RetrievalEngineProvider {

    /** Loads every source before returning; closing the engine releases what it built. */
    RetrievalEngine create(List<KnowledgeSourceConfig> sources);
}
