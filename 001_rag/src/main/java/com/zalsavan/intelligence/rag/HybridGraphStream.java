package com.zalsavan.intelligence.rag;

/** Reports whether the three-stream hybrid path included the graph stream. */
public enum HybridGraphStream {
    /** The graph stream contributed to reciprocal-rank fusion. */
    FUSED("fused"),
    /** No graph store was supplied, so the BM25 + vector path used the skip sentinel. */
    SKIPPED_NO_GRAPH_STORE("skipped");

    /**
     * Lowercase value written under the graphStream metadata key; metadata filters must use this
     * string, not the constant name.
     */
    private final String metadataValue;

    HybridGraphStream(String metadataValue) {
        this.metadataValue = metadataValue;
    }

    /** Returns the metadata value emitted by {@link HybridRAGStrategy}. */
    public String metadataValue() {
        return metadataValue;
    }
}
