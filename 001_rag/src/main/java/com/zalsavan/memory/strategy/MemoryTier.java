package com.zalsavan.memory.strategy;

/** Tier of a memory entry; tiers are persisted by name. */
public enum MemoryTier {
    /** Knowledge: facts and document chunks. */
    SEMANTIC
}
