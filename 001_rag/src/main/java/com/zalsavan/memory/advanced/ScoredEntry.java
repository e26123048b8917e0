package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

/** A search hit and its relevance score; higher is more relevant. */
public record ScoredEntry(MemoryEntry entry, double score) {
}
