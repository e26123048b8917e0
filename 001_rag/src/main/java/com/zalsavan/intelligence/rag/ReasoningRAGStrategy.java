/*
 * For each root in the in-scope hierarchy, walks down one child at a time as chosen by the
 * navigator. Each root yields exactly one document: the node where its walk stopped, tagged with
 * depth, path and stop reason, at a fixed score. Scope is the index's documents, limited to
 * allowedSources when that set is non-empty. One visit budget is shared by all roots in a call, so
 * early roots can use it up and leave later roots at their starting node. The landed nodes are
 * filtered by the context, ordered and truncated. Thread interruption is checked before each root
 * and each step.
 */
package com.zalsavan.intelligence.rag;

import com.zalsavan.cancellation.CancellationToken;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyIndex;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyMetadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Greedily descends the shared {@link HierarchyIndex} from each root, asking the
 * navigator which child to enter. All descents share one node-visit budget and
 * never backtrack.
 */
public final class ReasoningRAGStrategy implements RAGStrategy {

    public static final int DEFAULT_MAX_NODES_VISITED = 15;
    public static final int DEFAULT_MAX_DEPTH = 6;
    /**
     * Every landed node gets this score, so a minScore above 1.0 removes all results and any lower
     * minScore keeps them all.
     */
    public static final double SELECTED_SCORE = 1.0d;

    /** Optional metadata: node title shown to the navigator; the node id is used if absent. */
    public static final String NODE_TITLE_METADATA = "reasoningTitle";
    /** Optional metadata: concise navigation summary; an empty summary is used if absent. */
    public static final String NODE_SUMMARY_METADATA = "reasoningSummary";

    /**
     * Output order depends on source and content, not on root order or traversal.
     */
    private static final Comparator<RetrievedDocument> RESULT_ORDER =
        Comparator.comparing(RetrievedDocument::source)
            .thenComparing(RetrievedDocument::content);

    private final HierarchyIndex index;
    private final TreeNavigator navigator;
    private final String model;
    private final Set<String> allowedSources;
    private final int maxNodesVisited;
    private final int maxDepth;

    public ReasoningRAGStrategy(
        HierarchyIndex index,
        TreeNavigator navigator,
        String model,
        Set<String> allowedSources,
        int maxNodesVisited,
        int maxDepth
    ) {
        this.index = Objects.requireNonNull(index, "index");
        this.navigator = Objects.requireNonNull(navigator, "navigator");
        this.model = Objects.requireNonNull(model, "model").strip();
        // An empty set means no source filtering in inScope.
        this.allowedSources = Set.copyOf(Objects.requireNonNull(allowedSources, "allowedSources"));
        if (this.model.isEmpty()) {
            throw new IllegalArgumentException("model must not be blank");
        }
        if (maxNodesVisited <= 0) {
            throw new IllegalArgumentException("maxNodesVisited must be positive: " + maxNodesVisited);
        }
        if (maxDepth <= 0) {
            throw new IllegalArgumentException("maxDepth must be positive: " + maxDepth);
        }
        this.maxNodesVisited = maxNodesVisited;
        this.maxDepth = maxDepth;
    }

    public ReasoningRAGStrategy(HierarchyIndex index, TreeNavigator navigator, String model) {
        this(index, navigator, model, Set.of(), DEFAULT_MAX_NODES_VISITED, DEFAULT_MAX_DEPTH);
    }

    @Override
    public String name() {
        return "reasoning";
    }

    @Override
    public List<RetrievedDocument> retrieve(String query, RAGContext context) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(context, "context");
        checkInterrupted();
        var childrenByParent = childrenByParent();
        var landedNodes = new ArrayList<RetrievedDocument>();
        // A one-element array, so each descend call can decrement the budget and the next root
        // sees what is left.
        var visitBudget = new int[]{maxNodesVisited};
        // Roots are sorted by identifier, so the order in which they use the shared budget is the
        // same on every call.
        for (var root : roots()) {
            checkInterrupted();
            landedNodes.add(descend(query, root, childrenByParent, visitBudget));
        }
        return landedNodes.stream()
            .filter(document -> document.score() >= context.minScore())
            .filter(document -> matchesMetadata(document, context.metadataFilters()))
            .sorted(RESULT_ORDER)
            .limit(context.maxResults())
            .toList();
    }

    private RetrievedDocument descend(
        String query,
        RetrievedDocument root,
        Map<String, List<RetrievedDocument>> childrenByParent,
        int[] visitBudget
    ) {
        var current = root;
        var path = new ArrayList<String>();
        path.add(index.identifier(root));
        var stopReason = "LEAF";
        while (true) {
            checkInterrupted();
            // Path holds the root plus each entered node. With maxDepth 6 the walk enters at most
            // 6 children, and this check comes first, so a leaf at that depth reports MAX_DEPTH.
            if (path.size() > maxDepth) {
                stopReason = "MAX_DEPTH";
                break;
            }
            var candidates = childrenByParent.getOrDefault(index.identifier(current), List.of());
            if (candidates.isEmpty()) {
                stopReason = "LEAF";
                break;
            }
            // The budget is checked only after leaves, so a leaf reached with zero budget still
            // reports LEAF.
            if (visitBudget[0] <= 0) {
                stopReason = "BUDGET_EXHAUSTED";
                break;
            }
            // The navigator gets CancellationToken.none(), so a walk here can only be stopped by
            // thread interruption.
            var decision = navigator.navigate(new TreeNavigator.Request(
                query,
                model,
                asNode(current),
                candidates.stream().map(this::asNode).toList(),
                visitBudget[0],
                CancellationToken.none()
            ));
            // A null decision is treated like a decision to stop at the current node.
            if (decision == null || !decision.descend()) {
                stopReason = "NAVIGATOR_STOP";
                break;
            }
            // The chosen id must match a child of the current node. Any other id ends the walk at
            // the current node with UNKNOWN_NODE.
            var selected = candidates.stream()
                .filter(candidate -> index.identifier(candidate).equals(decision.nextNodeId()))
                .findFirst()
                .orElse(null);
            if (selected == null) {
                stopReason = "UNKNOWN_NODE";
                break;
            }
            // The budget is spent only on a successful descent, not on a stop or an unknown id.
            visitBudget[0] = visitBudget[0] - 1;
            current = selected;
            path.add(decision.nextNodeId());
        }
        return withTraversalMetadata(current, path, stopReason);
    }

    private static RetrievedDocument withTraversalMetadata(
        RetrievedDocument finalNode,
        List<String> path,
        String stopReason
    ) {
        var metadata = new LinkedHashMap<>(finalNode.metadata());
        // Depth counts descents: a walk root to a to b gives depth "2" and path "root/a/b" (the
        // identifiers joined by "/").
        metadata.put(HierarchyMetadata.DEPTH, Integer.toString(path.size() - 1));
        metadata.put(HierarchyMetadata.PATH, String.join("/", path));
        metadata.put(HierarchyMetadata.STOP_REASON, stopReason);
        // Content, source and the node's own metadata are kept, and the score is replaced with
        // SELECTED_SCORE.
        return new RetrievedDocument(
            finalNode.content(),
            finalNode.source(),
            SELECTED_SCORE,
            metadata
        );
    }

    private TreeNavigator.Node asNode(RetrievedDocument document) {
        var metadata = document.metadata();
        var id = index.identifier(document);
        return new TreeNavigator.Node(
            id,
            metadata.getOrDefault(NODE_TITLE_METADATA, id),
            metadata.getOrDefault(NODE_SUMMARY_METADATA, ""));
    }

    /**
     * A root is an in-scope document whose parent id is absent or does not resolve through
     * index.find.
     */
    private List<RetrievedDocument> roots() {
        return inScope().stream()
            .filter(document -> index.parentId(index.identifier(document))
                .flatMap(index::find)
                .isEmpty())
            .sorted(Comparator.comparing(index::identifier))
            .toList();
    }

    /**
     * Groups in-scope documents under their parent id and sorts each list by identifier, so the
     * navigator sees candidates in a stable order. This is rebuilt on every retrieve call.
     */
    private Map<String, List<RetrievedDocument>> childrenByParent() {
        var result = new LinkedHashMap<String, List<RetrievedDocument>>();
        for (var document : inScope()) {
            index.parentId(index.identifier(document))
                .ifPresent(parent -> result.computeIfAbsent(parent, ignored -> new ArrayList<>())
                    .add(document));
        }
        result.values().forEach(children -> children.sort(Comparator.comparing(index::identifier)));
        return result;
    }

    private List<RetrievedDocument> inScope() {
        return index.documents().stream()
            .filter(document -> allowedSources.isEmpty()
                || allowedSources.contains(index.sourceGroup(document)))
            .toList();
    }

    private static boolean matchesMetadata(
        RetrievedDocument document,
        Map<String, String> filters
    ) {
        for (var filter : filters.entrySet()) {
            // Matching uses exact equality. Since RAGContext allows no blank filter values, a
            // document missing a filtered key fails. Empty filters match everything.
            if (!Objects.equals(document.metadata().get(filter.getKey()), filter.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static void checkInterrupted() {
        // isInterrupted leaves the thread's interrupt flag set while this throws.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException(
                "Reasoning retrieval interrupted");
        }
    }
}
