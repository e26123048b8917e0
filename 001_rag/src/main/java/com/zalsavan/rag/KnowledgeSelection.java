package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The knowledge an action (or a type) reads, in declaration order, and the one search that serves
 * all its SEARCH entries, present when it searches.
 */
public record KnowledgeSelection(List<KnowledgeEntry> entries, Optional<RetrievalConfig> search) {

    public static final KnowledgeSelection EMPTY = new KnowledgeSelection(List.of(), Optional.empty());

    public KnowledgeSelection {
        entries = List.copyOf(entries);
    }

    /** The entries read with {@code use}, in declaration order. */
    public List<KnowledgeEntry> entries(Knowledge.Use use) {
        return entries.stream().filter(entry -> entry.use() == use).toList();
    }

    /** Whether a DIRECT entry has no budget of its own, so only the model's input window bounds it. */
    public boolean needsInputWindow() {
        return entries(Knowledge.Use.DIRECT).stream().anyMatch(entry -> entry.maxTokens().isEmpty());
    }

    /**
     * Checks the measured tokens of the DIRECT entries against their own budgets and, when
     * {@code inputWindow} is known (positive), their total against the window.
     *
     * @throws IllegalStateException naming the first source or total that does not fit
     */
    public void requireDirectBudget(Map<String, Integer> measuredTokensByName, int inputWindow) {
        int total = 0;
        for (KnowledgeEntry entry : entries(Knowledge.Use.DIRECT)) {
            int measured = measuredTokensByName.getOrDefault(entry.name(), 0);
            if (entry.maxTokens().isPresent() && measured > entry.maxTokens().getAsInt()) {
                throw new IllegalStateException("DIRECT knowledge '" + entry.name() + "' measures " + measured
                        + " tokens, over its maxTokens of " + entry.maxTokens().getAsInt());
            }
            total += measured;
        }
        if (inputWindow > 0 && total > inputWindow) {
            throw new IllegalStateException("DIRECT knowledge " + entries(Knowledge.Use.DIRECT).stream()
                    .map(KnowledgeEntry::name).toList() + " measures " + total
                    + " tokens, over the model's input window of " + inputWindow);
        }
    }
}
