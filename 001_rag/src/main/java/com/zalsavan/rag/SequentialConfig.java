package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

/** Names the SEQUENTIAL source a unit reader walks, one unit per call. */
public record SequentialConfig(String source) {

    public SequentialConfig {
        if (source.isBlank()) {
            throw new IllegalArgumentException("A sequential source name must not be blank");
        }
    }

    /** The config of a SEQUENTIAL entry. */
    public static SequentialConfig from(KnowledgeEntry entry) {
        if (entry.use() != Knowledge.Use.SEQUENTIAL) {
            throw new IllegalArgumentException("Knowledge '" + entry.name() + "' is read " + entry.use()
                    + ", not SEQUENTIAL");
        }
        return new SequentialConfig(entry.name());
    }
}
