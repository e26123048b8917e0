/*
 * Presents a live list of subject-predicate-object triples as a graph, rebuilding a GraphSnapshot
 * from TripleSource.snapshot() on each findSeeds or neighbors call, so results follow the source
 * and no state is kept between calls. GraphSnapshot turns every subject and object into an
 * EntityNode whose content is the text lines of the triples it takes part in, and indexes triples
 * by subject for outgoing edges. Seeds are ranked by score, then node id, except that a full match
 * on the entity id outranks a match found only in its facts. Node ids are the raw triple strings,
 * with no identity normalization.
 */
package com.zalsavan.intelligence.rag.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A read-through {@link GraphStore} over {@code KnowledgeTools}'s live triple
 * set. Nodes are derived from the triples themselves: each triple's subject
 * and object are nodes, each triple is a directed edge whose {@link Edge#id}
 * is {@code subject|predicate|object}.
 *
 * <p>This store does no caching of its own: every call re-pulls
 * {@link TripleSource#snapshot()}, rebuilding the node/edge view from the
 * source's current state.
 */
final class KnowledgeToolsGraphStore implements GraphStore {

    /**
     * Set as the source of every node this store builds.
     */
    static final String SOURCE = "knowledge-tools";

    private final TripleSource triples;

    KnowledgeToolsGraphStore(TripleSource triples) {
        this.triples = Objects.requireNonNull(triples, "triples");
    }

    @Override
    public List<Seed> findSeeds(String query, int limit) {
        Objects.requireNonNull(query, "query");
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive: " + limit);
        }
        // Each call takes its own snapshot, so two calls may see different triples if the source
        // changes between them.
        GraphSnapshot graph = GraphSnapshot.from(triples.snapshot());
        List<String> queryTokens = tokenize(query);
        List<Seed> matches = new ArrayList<>();
        for (EntityNode entity : graph.nodes.values()) {
            double score = score(entity, queryTokens);
            if (score > 0) {
                matches.add(new Seed(entity.toNode(), score));
            }
        }
        // Score descending, then node id, so ties come back in a fixed order.
        matches.sort(Comparator.comparingDouble(Seed::score).reversed()
                .thenComparing(seed -> seed.node().id()));
        return matches.size() <= limit
                ? List.copyOf(matches)
                : List.copyOf(matches.subList(0, limit));
    }

    @Override
    public List<Neighbor> neighbors(String nodeId) {
        Objects.requireNonNull(nodeId, "nodeId");
        GraphSnapshot graph = GraphSnapshot.from(triples.snapshot());
        // The id must equal a triple subject exactly; no case folding or trimming is applied, so
        // "Alice" and "alice" are different nodes.
        List<SpoTriple> outgoingTriples = graph.outgoing.getOrDefault(nodeId, List.of());
        List<Neighbor> result = new ArrayList<>(outgoingTriples.size());
        for (SpoTriple triple : outgoingTriples) {
            EntityNode destination = graph.nodes.get(triple.object());
            // from adds the object of each triple as a node, so this lookup finds one for every
            // outgoing triple. Duplicate triples in the source give duplicate neighbors, since
            // outgoing lists keep every triple.
            if (destination != null) { // every object is a mirrored node in practice
                result.add(new Neighbor(triple.toEdge(), destination.toNode()));
            }
        }
        return List.copyOf(result);
    }

    private static double score(EntityNode entity, List<String> queryTokens) {
        if (queryTokens.isEmpty()) {
            return 0;
        }
        // A full entity-id match outranks any match on the entity's facts.
        double idHits = overlap(entity.id, queryTokens);
        if (idHits == queryTokens.size()) {
            return 1.0;
        }
        // Example: entity "alice" with fact "alice lives_in paris" and tokens [alice, paris]:
        // idHits is 1 and lineHits is 2, so the score is 0.5 * 2/2 = 0.5, below the 1.0 a full id
        // match earns.
        double lineHits = overlap(entity.lineText(), queryTokens);
        double hits = Math.max(idHits, lineHits);
        if (hits == 0) {
            return 0;
        }
        return 0.5 * (hits / queryTokens.size());
    }

    /**
     * Counts how many tokens occur as substrings of the lowercased text; the count is returned as
     * a double so score divides without integer truncation.
     */
    private static double overlap(String haystack, List<String> queryTokens) {
        String folded = haystack.toLowerCase(Locale.ROOT);
        int hits = 0;
        for (String token : queryTokens) {
            if (folded.contains(token)) {
                hits++;
            }
        }
        return hits;
    }

    private static List<String> tokenize(String query) {
        // Only ASCII letters and digits survive the split, so "café" yields the token "caf", and a
        // query in another script may yield no tokens and therefore no seeds.
        String[] split = query.toLowerCase(Locale.ROOT).split("[^a-z0-9]+");
        List<String> tokens = new ArrayList<>();
        for (String token : split) {
            if (!token.isBlank()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /** The minimal {@code (subject, predicate, object)} view of a live triple. */
    record SpoTriple(String subject, String predicate, String object) {
        /**
         * Rejects null or blank parts; values are kept as given, not trimmed.
         */
        SpoTriple {
            subject = requireText(subject, "subject");
            predicate = requireText(predicate, "predicate");
            object = requireText(object, "object");
        }

        /**
         * Identical triples map to the same edge id; the predicate becomes the edge type and every
         * edge has weight 1.0.
         */
        Edge toEdge() {
            return new Edge(
                    subject + "|" + predicate + "|" + object,
                    subject,
                    object,
                    predicate,
                    1.0,
                    Map.of());
        }

        String line() {
            return subject + " " + predicate + " " + object;
        }
    }

    /** Supplies the live triples; keeps KnowledgeTools off compile-time coupling. */
    interface TripleSource {
        List<SpoTriple> snapshot();
    }

    /**
     * A mirrored entity: the subject or object of one or more triples, with every
     * fact it participates in concatenated as its mirrored content.
     */
    private static final class EntityNode {
        private final String id;
        /**
         * A set, so a repeated triple, or a triple whose subject equals its object, adds its line
         * only once.
         */
        private final Set<String> lines = new LinkedHashSet<>();

        private EntityNode(String id) {
            this.id = id;
        }

        private void add(SpoTriple triple) {
            lines.add(triple.line());
        }

        private Node toNode() {
            return new Node(
                    id,
                    String.join("\n", lines),
                    SOURCE,
                    Map.of());
        }

        private String lineText() {
            return String.join("\n", lines);
        }
    }

    private static final class GraphSnapshot {
        private final Map<String, EntityNode> nodes;
        private final Map<String, List<SpoTriple>> outgoing;

        private GraphSnapshot(
                Map<String, EntityNode> nodes,
                Map<String, List<SpoTriple>> outgoing) {
            this.nodes = nodes;
            this.outgoing = outgoing;
        }

        private static GraphSnapshot from(List<SpoTriple> triples) {
            Objects.requireNonNull(triples, "triples");
            Map<String, EntityNode> nodes = new LinkedHashMap<>();
            Map<String, List<SpoTriple>> outgoing = new LinkedHashMap<>();
            for (SpoTriple triple : triples) {
                Objects.requireNonNull(triple, "triples contained null");
                // Both endpoints receive the triple's line, so an entity's content lists facts
                // where it is subject or object; map order follows first appearance.
                nodes.computeIfAbsent(triple.subject(), EntityNode::new).add(triple);
                nodes.computeIfAbsent(triple.object(), EntityNode::new).add(triple);
                outgoing.computeIfAbsent(triple.subject(), ignored -> new ArrayList<>())
                        .add(triple);
            }
            // Makes each outgoing list unmodifiable once all triples are grouped.
            outgoing.replaceAll((key, value) -> List.copyOf(value));
            return new GraphSnapshot(nodes, outgoing);
        }
    }

    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }
}
