/*
 * Scores stored memory entries against a keyword query with BM25. add tokenizes an entry, replaces
 * any entry under the same id, and updates the per-term entry counts and the total length. search
 * reads those shared counts for idf and length normalization. remove and clear keep the counts in
 * step, and one read-write lock guards all shared state.
 */
package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

/**
 * Okapi BM25 keyword index over {@link MemoryEntry#content()}, keyed by {@link MemoryEntry#id()}.
 *
 * <p>Terms are lowercased runs of letters and digits. Scoring uses k1 = 1.2, b = 0.75 and the
 * non-negative idf {@code ln(1 + (N - df + 0.5) / (df + 0.5))}; an entry sharing no term with the
 * query is not returned. Adding an id again replaces its entry. A read-write lock lets searches run
 * concurrently.</p>
 */
public final class BM25Index {

    private static final double K1 = 1.2D;
    private static final double B = 0.75D;
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{Nd}]+");

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Term counts per entry id. documentFrequency counts the entries that hold a term, not its
     * occurrences. totalLength sums every entry's term count and feeds the average length.
     */
    private final Map<String, Indexed> entries = new HashMap<>();
    private final Map<String, Integer> documentFrequency = new HashMap<>();
    private long totalLength;

    public void add(MemoryEntry entry) {
        Map<String, Integer> frequencies = new HashMap<>();
        List<String> terms = tokenize(entry.content());
        terms.forEach(term -> frequencies.merge(term, 1, Integer::sum));
        // Tokenizing runs before the lock so the write section stays short. Removing the old entry
        // first stops df and totalLength from counting a replaced id twice.
        lock.writeLock().lock();
        try {
            removeLocked(entry.id());
            entries.put(entry.id(), new Indexed(entry, frequencies, terms.size()));
            // Iterating keySet adds 1 per entry, however often the term repeats in it.
            frequencies.keySet().forEach(term -> documentFrequency.merge(term, 1, Integer::sum));
            totalLength += terms.size();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Returns at most {@code limit} matching entries, best first; ties are broken by id. */
    public List<ScoredEntry> search(String query, int limit) {
        // A set, so a repeated query term scores once.
        Set<String> queryTerms = new LinkedHashSet<>(tokenize(query));
        lock.readLock().lock();
        try {
            if (entries.isEmpty() || queryTerms.isEmpty()) {
                return List.of();
            }
            // The floor of 1 avoids dividing by zero when no entry has terms, e.g. totalLength 0
            // over 3 entries.
            double averageLength = Math.max(1.0D, (double) totalLength / entries.size());
            List<ScoredEntry> hits = new ArrayList<>();
            for (Indexed indexed : entries.values()) {
                double score = 0.0D;
                for (String term : queryTerms) {
                    Integer frequency = indexed.frequencies().get(term);
                    if (frequency == null) {
                        continue;
                    }
                    int df = documentFrequency.get(term);
                    // Example: N = 10 and df = 2 give ln(1 + 8.5 / 2.5) = ln(4.4), about 1.48.
                    // With df = N the ratio stays above 0, so idf is positive.
                    double idf = Math.log(1.0D + (entries.size() - df + 0.5D) / (df + 0.5D));
                    double norm = K1 * (1.0D - B + B * indexed.length() / averageLength);
                    // Example: frequency 2 in an entry of average length gives norm 1.2, and 2 *
                    // 2.2 / 3.2 = 1.375, times idf.
                    score += idf * frequency * (K1 + 1.0D) / (frequency + norm);
                }
                if (score > 0.0D) {
                    hits.add(new ScoredEntry(indexed.entry(), score));
                }
            }
            // A negative limit makes Stream.limit throw IllegalArgumentException.
            return hits.stream()
                    .sorted(Comparator.comparingDouble(ScoredEntry::score).reversed()
                            .thenComparing(hit -> hit.entry().id()))
                    .limit(limit)
                    .toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    public int size() {
        lock.readLock().lock();
        try {
            return entries.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Removes {@code id}; an unknown id is ignored. */
    public boolean remove(String id) {
        lock.writeLock().lock();
        try {
            return removeLocked(id);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            entries.clear();
            documentFrequency.clear();
            totalLength = 0;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private boolean removeLocked(String id) {
        Indexed removed = entries.remove(id);
        if (removed == null) {
            return false;
        }
        for (String term : removed.frequencies().keySet()) {
            // Returning null drops the key when the count is 1, so the map holds only indexed
            // terms; search unboxes df for each term it finds.
            documentFrequency.computeIfPresent(term, (ignored, count) -> count == 1 ? null : count - 1);
        }
        totalLength -= removed.length();
        return true;
    }

    private static List<String> tokenize(String text) {
        List<String> terms = new ArrayList<>();
        // Locale.ROOT keeps tokens independent of the default locale. split leaves a leading empty
        // string when the text starts with a separator, hence the filter.
        for (String term : NON_WORD.split(text.toLowerCase(Locale.ROOT))) {
            if (!term.isEmpty()) {
                terms.add(term);
            }
        }
        return terms;
    }

    /**
     * length counts repeated terms, matching totalLength.
     */
    private record Indexed(MemoryEntry entry, Map<String, Integer> frequencies, int length) {}
}
