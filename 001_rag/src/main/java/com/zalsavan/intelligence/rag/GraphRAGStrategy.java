package com.zalsavan.intelligence.rag;

import com.zalsavan.intelligence.rag.graph.GraphStore;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Graph retrieval: seeds from {@link GraphStore#findSeeds}, then outgoing neighbours up to
 * {@code maxHops} edges away.
 *
 * <p>A neighbour scores its parent's score times {@code hopDecay} times the edge weight, so scores
 * stay in [0, 1]. Nodes are settled best score first and each keeps its best score; cycles and
 * duplicate edges are harmless. At most {@code maxNodes} nodes are settled per call, and
 * {@link GraphStore#neighbors} is called at most once per settled node.</p>
 *
 * <p>Each document has the node's content and source, the node's metadata, the source again as
 * {@code zalsavan.source.name}, and {@code graphNodeId}, {@code graphProvider}, {@code graphHops},
 * {@code graphSeedId} and, past the seed, {@code graphEdgeType} of the last edge. The store is
 * already scoped to the requested source names by its provider, so nodes are not fenced again
 * here.</p>
 */
public final class GraphRAGStrategy implements RAGStrategy {

    /** Best score first, then fewer hops, then node id. */
    private static final Comparator<Candidate> ORDER =
            Comparator.comparingDouble(Candidate::score).reversed()
                    .thenComparingInt(Candidate::hops)
                    .thenComparing(candidate -> candidate.node().id());

    private final String providerName;
    private final GraphStore store;
    private final int maxHops;
    private final double hopDecay;
    private final int maxNodes;

    /** {@code sourceNames} is not read: the store is already scoped to them by its provider. */
    public GraphRAGStrategy(String providerName, GraphStore store, Set<String> sourceNames,
                            int maxHops, double hopDecay, int maxNodes) {
        this.providerName = providerName;
        this.store = store;
        this.maxHops = maxHops;
        this.hopDecay = hopDecay;
        this.maxNodes = maxNodes;
    }

    @Override
    public String name() {
        return "graph";
    }

    @Override
    public List<RetrievedDocument> retrieve(String query, RAGContext context) {
        checkInterrupted();
        // With filters every budgeted seed is fetched, so a filtered-out top seed cannot hide
        // lower-ranked matches.
        int seedLimit = context.metadataFilters().isEmpty()
                ? Math.min(context.maxResults(), maxNodes) : maxNodes;
        PriorityQueue<Candidate> queue = new PriorityQueue<>(ORDER);
        for (GraphStore.Seed seed : store.findSeeds(query, seedLimit)) {
            queue.add(new Candidate(seed.node(), seed.score(), 0, seed.node().id(), null));
        }
        // Settled in ORDER, so the map's order is the result order.
        Map<String, Candidate> settled = new LinkedHashMap<>();
        while (!queue.isEmpty() && settled.size() < maxNodes) {
            checkInterrupted();
            Candidate current = queue.poll();
            if (settled.putIfAbsent(current.node().id(), current) != null
                    || current.hops() >= maxHops) {
                continue;
            }
            for (GraphStore.Neighbor neighbor : store.neighbors(current.node().id())) {
                if (!settled.containsKey(neighbor.node().id())) {
                    queue.add(new Candidate(neighbor.node(),
                            current.score() * hopDecay * neighbor.edge().weight(),
                            current.hops() + 1, current.seedId(), neighbor.edge().type()));
                }
            }
        }
        return settled.values().stream()
                .filter(candidate -> candidate.score() >= context.minScore())
                .map(this::toDocument)
                .filter(document -> matches(document.metadata(), context.metadataFilters()))
                .limit(context.maxResults())
                .toList();
    }

    private RetrievedDocument toDocument(Candidate candidate) {
        GraphStore.Node node = candidate.node();
        Map<String, String> metadata = new LinkedHashMap<>(node.metadata());
        metadata.put("zalsavan.source.name", node.source());
        metadata.put("graphNodeId", node.id());
        metadata.put("graphProvider", providerName);
        metadata.put("graphHops", Integer.toString(candidate.hops()));
        metadata.put("graphSeedId", candidate.seedId());
        if (candidate.edgeType() != null) {
            metadata.put("graphEdgeType", candidate.edgeType());
        }
        return new RetrievedDocument(node.content(), node.source(), candidate.score(), metadata);
    }

    private static boolean matches(Map<String, String> metadata, Map<String, String> filters) {
        return filters.entrySet().stream().allMatch(filter ->
                Objects.equals(metadata.get(filter.getKey()), filter.getValue()));
    }

    private static void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Graph retrieval interrupted");
        }
    }

    private record Candidate(GraphStore.Node node, double score, int hops, String seedId, String edgeType) {}
}
