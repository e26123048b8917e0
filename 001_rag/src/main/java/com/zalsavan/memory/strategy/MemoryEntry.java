package com.zalsavan.memory.strategy;

/**
 * A memory item: id, text and tier, with optional provenance, confidence and the id of the entry it
 * supersedes. The withers return copies; {@link #setSupersedes} changes this entry.
 */
public final class MemoryEntry {

    private final String id;
    private final String content;
    private final MemoryTier tier;
    private final String sessionId;
    private final String agentId;
    private final double confidence;
    private volatile String supersedes;

    public MemoryEntry(String id, String content, MemoryTier tier) {
        this(id, content, tier, null, null, 1.0D, null);
    }

    private MemoryEntry(String id, String content, MemoryTier tier, String sessionId,
                        String agentId, double confidence, String supersedes) {
        if (id.isBlank()) throw new IllegalArgumentException("id must not be blank");
        this.id = id;
        this.content = content;
        this.tier = tier;
        this.sessionId = sessionId;
        this.agentId = agentId;
        this.confidence = confidence;
        this.supersedes = supersedes;
    }

    public String id() {
        return id;
    }

    public String content() {
        return content;
    }

    public MemoryTier tier() {
        return tier;
    }

    /** Returns a copy recording the session (may be null) and agent that wrote the entry. */
    public MemoryEntry withProvenance(String sessionId, String agentId) {
        return new MemoryEntry(id, content, tier, sessionId, agentId, confidence, supersedes);
    }

    /** Returns a copy with the given confidence in [0, 1]. */
    public MemoryEntry withConfidence(double confidence) {
        return new MemoryEntry(id, content, tier, sessionId, agentId, confidence, supersedes);
    }

    /** Records the id of the entry this one replaces. */
    public void setSupersedes(String entryId) {
        this.supersedes = entryId;
    }
}
