package com.zalsavan.intelligence.rag;

import com.zalsavan.memory.advanced.ScoredEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntFunction;

/** Applies RAG score and metadata controls to ranked memory hits. */
final class MemoryRAGStrategySupport {

    private MemoryRAGStrategySupport() {
    }

    /**
     * Searches for enough candidates to satisfy {@code maxResults} after metadata filtering.
     *
     * <p>When filters are present, the maximum available candidate count is requested so a
     * highly ranked mismatch cannot hide a valid lower-ranked match. When no filters
     * are present there is no additional information in over-fetching, so this method requests
     * at most {@code maxResults} candidates.</p>
     */
    static List<RetrievedDocument> retrieve(
            RAGContext context,
            int availableCandidates,
            IntFunction<List<ScoredEntry>> search) {
        // A negative count is rejected as a caller error instead of being treated as empty.
        if (availableCandidates < 0) {
            throw new IllegalArgumentException(
                    "availableCandidates must not be negative: " + availableCandidates);
        }
        // Returning early means search is never called with a limit of zero.
        if (availableCandidates == 0) {
            return List.of();
        }
        int candidateLimit = context.metadataFilters().isEmpty()
                ? Math.min(context.maxResults(), availableCandidates)
                : availableCandidates;
        List<ScoredEntry> candidates = Objects.requireNonNull(
                search.apply(candidateLimit),
                "Memory search returned null");
        // maxResults still caps the output when filters enlarged the request.
        return toDocuments(candidates, context, context.maxResults());
    }

    private static List<RetrievedDocument> toDocuments(
            List<ScoredEntry> entries, RAGContext context, int maximum) {
        List<RetrievedDocument> documents = new ArrayList<>(
                Math.min(entries.size(), maximum));
        for (ScoredEntry scored : entries) {
            // Only tier and entryId exist as metadata here, so metadata filters can select on
            // those two keys alone.
            if (scored.score() < context.minScore()) {
                continue;
            }
            Map<String, String> metadata = new LinkedHashMap<>();
            metadata.put("tier", scored.entry().tier().name());
            metadata.put("entryId", scored.entry().id());
            if (!matches(metadata, context.metadataFilters())) {
                continue;
            }
            documents.add(new RetrievedDocument(
                    scored.entry().content(),
                    scored.entry().id(),
                    scored.score(),
                    metadata));
            // Stops once maximum documents pass, keeping search order.
            if (documents.size() == maximum) {
                break;
            }
        }
        return List.copyOf(documents);
    }

    private static boolean matches(
            Map<String, String> metadata,
            Map<String, String> filters) {
        // Requires the key to be present, so a null filter value cannot match an absent key.
        return filters.entrySet().stream().allMatch(filter ->
                metadata.containsKey(filter.getKey())
                        && Objects.equals(metadata.get(filter.getKey()), filter.getValue()));
    }
}
