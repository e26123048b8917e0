package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reciprocal-rank fusion of rankings keyed by {@code entry().id()}.
 *
 * <p>Rank r (0-based) in a ranking adds {@code 1 / (60 + r + 1)}; an id repeated within one
 * ranking counts once, at its best rank. The fused score is divided by its maximum, the score of
 * an id ranked first by every non-empty ranking, so it lies in [0, 1].</p>
 */
public final class ReciprocalRankFusion {

    private static final int RRF_OFFSET = 60;

    /**
     * Returns at most {@code limit} entries, one per id, by normalized fused score descending and
     * then by id. An id keeps the entry of the first ranking that holds it.
     */
    @SafeVarargs
    public final List<ScoredEntry> fuseNormalized(int limit, List<ScoredEntry>... rankings) {
        Map<String, MemoryEntry> entries = new LinkedHashMap<>();
        Map<String, Double> scores = new LinkedHashMap<>();
        int contributing = 0;
        for (List<ScoredEntry> ranking : rankings) {
            if (!ranking.isEmpty()) {
                contributing++;
            }
            Set<String> seen = new HashSet<>();
            for (int rank = 0; rank < ranking.size(); rank++) {
                MemoryEntry entry = ranking.get(rank).entry();
                if (seen.add(entry.id())) {
                    entries.putIfAbsent(entry.id(), entry);
                    scores.merge(entry.id(), 1.0D / (RRF_OFFSET + rank + 1), Double::sum);
                }
            }
        }
        double maximum = contributing / (RRF_OFFSET + 1.0D);
        return scores.entrySet().stream()
                .map(score -> new ScoredEntry(entries.get(score.getKey()), score.getValue() / maximum))
                .sorted(Comparator.comparingDouble(ScoredEntry::score).reversed()
                        .thenComparing(hit -> hit.entry().id()))
                .limit(limit)
                .toList();
    }
}
