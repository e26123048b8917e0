package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.Objects;

/**
 * A search hit and its relevance score; higher is more relevant.
 */
public record ScoredEntry(MemoryEntry entry, double score) {
    public ScoredEntry {
        Objects.requireNonNull(entry, "entry");
    }
}
