package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.List;

/** Storage for entry vectors with nearest-neighbour search; backs a {@link VectorMemoryStore}. */
public interface VectorIndex {

    /** Stores {@code vector} and {@code entry} under {@code id}, replacing what the id held. */
    void upsert(String id, MemoryEntry entry, float[] vector);

    /** Removes {@code id}; returns whether it was present. */
    boolean remove(String id);

    /** Drops every point of this index. */
    void clear();

    /**
     * Returns at most {@code topK} hits, most similar first, never null; {@code topK <= 0} gives an
     * empty list.
     */
    List<ScoredEntry> searchByVector(float[] queryVector, int topK);
}
