package com.zalsavan.intelligence.rag;

import com.zalsavan.intelligence.rag.hierarchy.HierarchyException;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyIndex;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyMetadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Expands child retrieval hits into parent-aware context documents.
 *
 * <p>The strategy is deliberately a post-retrieval expansion layer. It delegates the
 * initial search to another {@link RAGStrategy}, then walks ancestors through
 * {@link HierarchyIndex}. No broad similarity search is run at higher levels.</p>
 *
 * <p>A source fence is applied to hits and to parent targets discovered during expansion: a hit
 * outside {@code allowedSources} is dropped, and control never moves into a parent outside
 * {@code allowedSources}. If {@code allowedSources} is empty, no fence is applied. Traversal
 * stops at the configured depth limit or before the first disallowed parent. Cycles and
 * broken parent links are reported as {@link HierarchyException}s describing the replayed path.</p>
 *
 * <p>All returned documents carry {@code hierarchyId}, {@code hierarchyHitId},
 * {@code hierarchyDepth}, {@code hierarchyPath}, {@code hierarchyFlat} and
 * {@code hierarchyTruncated}. Flat fallback chunks do not enter the hierarchy and have a depth
 * of zero with a path consisting only of the hit identity.</p>
 */
public final class HierarchicalRAGStrategy implements RAGStrategy {

    public static final int DEFAULT_MAX_DEPTH = 3;
    public static final double DEFAULT_PARENT_SCORE_DECAY = 0.85D;

    private final RAGStrategy childStrategy;
    private final HierarchyIndex index;
    private final Set<String> allowedSources;
    private final int maxDepth;
    private final double parentScoreDecay;

    public HierarchicalRAGStrategy(
            RAGStrategy childStrategy,
            HierarchyIndex index,
            Set<String> allowedSources,
            int maxDepth,
            double parentScoreDecay
    ) {
        this.childStrategy = Objects.requireNonNull(childStrategy, "childStrategy");
        this.index = Objects.requireNonNull(index, "index");
        this.allowedSources = allowedSources == null ? Set.of() : Set.copyOf(allowedSources);
        if (maxDepth < 0) {
            throw new IllegalArgumentException("maxDepth must not be negative: " + maxDepth);
        }
        if (!Double.isFinite(parentScoreDecay) || parentScoreDecay < 0.0D || parentScoreDecay > 1.0D) {
            throw new IllegalArgumentException(
                    "parentScoreDecay must be finite and between 0.0 and 1.0: " + parentScoreDecay
            );
        }
        this.maxDepth = maxDepth;
        this.parentScoreDecay = parentScoreDecay;
    }

    @Override
    public String name() {
        return "hierarchical";
    }

    @Override
    public List<RetrievedDocument> retrieve(String query, RAGContext context) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(context, "context");
        checkInterrupted();

        List<RetrievedDocument> hits = Objects.requireNonNull(
                childStrategy.retrieve(query, context),
                "Child RAG strategy returned null"
        );
        Map<String, Candidate> bestByDocument = new LinkedHashMap<>();
        for (RetrievedDocument hit : hits) {
            checkInterrupted();
            expandHit(Objects.requireNonNull(hit, "Child RAG strategy returned a null document"), bestByDocument);
        }
        return bestByDocument.values().stream()
                .filter(candidate -> candidate.score() >= context.minScore())
                .filter(candidate -> matchesMetadata(candidate.document(), context.metadataFilters()))
                .sorted(RESULT_ORDER)
                .limit(context.maxResults())
                .map(Candidate::toDocument)
                .toList();
    }

    private void expandHit(RetrievedDocument hit, Map<String, Candidate> bestByDocument) {
        String hitId = index.identifier(hit);
        RetrievedDocument current = index.find(hitId).orElseThrow(() -> new HierarchyException(
                "Hierarchy child hit '"
                        + hitId
                        + "' is not present in the hierarchy index"
        ));
        if (!isAllowed(current)) {
            return;
        }

        List<String> path = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        String currentId = hitId;
        double score = hit.score();
        int depth = 0;

        while (true) {
            checkInterrupted();
            if (!visited.add(currentId)) {
                throw new HierarchyException("Hierarchy cycle detected on path "
                        + String.join(" -> ", path) + " -> " + currentId);
            }
            path.add(currentId);

            Optional<String> parentId = index.parentId(currentId);
            boolean isFlat = depth == 0 && parentId.isEmpty();
            String stopReason = null;
            boolean truncated = false;
            RetrievedDocument parent = null;
            if (parentId.isPresent()) {
                String nextId = parentId.get();
                parent = index.find(nextId).orElse(null);
                if (parent == null) {
                    throw new HierarchyException("Hierarchy document '" + currentId
                            + "' references missing parent '" + nextId + "'");
                }
                if (visited.contains(nextId)) {
                    throw new HierarchyException("Hierarchy cycle detected on path "
                            + String.join(" -> ", path) + " -> " + nextId);
                }
                if (depth >= maxDepth) {
                    stopReason = "MAX_DEPTH";
                    truncated = true;
                } else if (!isAllowed(parent)) {
                    stopReason = "SOURCE_FENCE";
                    truncated = true;
                }
            }
            Candidate candidate = new Candidate(
                    currentId,
                    current,
                    score,
                    hitId,
                    depth,
                    String.join(" -> ", path),
                    isFlat,
                    truncated,
                    stopReason);
            bestByDocument.merge(
                    currentId,
                    candidate,
                    HierarchicalRAGStrategy::betterCandidate);

            if (parentId.isEmpty() || stopReason != null) {
                return;
            }
            currentId = parentId.get();
            current = parent;
            score *= parentScoreDecay;
            depth++;
        }
    }

    private boolean isAllowed(RetrievedDocument document) {
        return allowedSources.isEmpty() || allowedSources.contains(index.sourceGroup(document));
    }

    private static Candidate betterCandidate(Candidate existing, Candidate candidate) {
        int scoreComparison = Double.compare(candidate.score(), existing.score());
        if (scoreComparison > 0) {
            return candidate;
        }
        if (scoreComparison < 0) {
            return existing;
        }
        return candidate.stableKey().compareTo(existing.stableKey()) < 0 ? candidate : existing;
    }

    private static boolean matchesMetadata(
            RetrievedDocument document,
            Map<String, String> filters
    ) {
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            if (!Objects.equals(document.metadata().get(filter.getKey()), filter.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Hierarchical retrieval interrupted");
        }
    }

    private record Candidate(
            String id,
            RetrievedDocument document,
            double score,
            String hitId,
            int depth,
            String path,
            boolean flat,
            boolean truncated,
            String stopReason
    ) {

        String stableKey() {
            return hitId + "\u0000" + path;
        }

        RetrievedDocument toDocument() {
            Map<String, String> metadata = new LinkedHashMap<>(document.metadata());
            metadata.put(HierarchyMetadata.ID, id);
            metadata.put(HierarchyMetadata.HIT_ID, hitId);
            metadata.put(HierarchyMetadata.DEPTH, Integer.toString(depth));
            metadata.put(HierarchyMetadata.PATH, path);
            metadata.put(HierarchyMetadata.FLAT, Boolean.toString(flat));
            metadata.put(HierarchyMetadata.TRUNCATED, Boolean.toString(truncated));
            if (stopReason != null) {
                metadata.put(HierarchyMetadata.STOP_REASON, stopReason);
            }
            return new RetrievedDocument(document.content(), document.source(), score, metadata);
        }
    }
    private static final Comparator<Candidate> RESULT_ORDER =
            Comparator.comparingDouble(Candidate::score).reversed()
                    .thenComparing(Candidate::id)
                    .thenComparing(Candidate::path);
}
