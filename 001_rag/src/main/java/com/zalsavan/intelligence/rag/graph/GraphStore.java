/*
 * Defines graph reads as seed lookup by query and neighbor listing by node id, plus the value
 * records they exchange. Each record checks its fields in its compact constructor, so an invalid
 * node, seed, edge or neighbor cannot be built. Ids, sources and types must be non-blank, scores
 * and weights must lie between 0.0 and 1.0, and metadata is copied or replaced by an empty map.
 */
package com.zalsavan.intelligence.rag.graph;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Read contract for graphs used by retrieval graph capabilities. */
public interface GraphStore {
    record Node(String id, String content, String source, Map<String, String> metadata) {
        public Node {
            id = requireText(id, "id");
            content = Objects.requireNonNull(content, "content");
            source = requireText(source, "source");
            // Map.copyOf makes the metadata unmodifiable and rejects null keys or values.
            metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        }
    }

    record Seed(Node node, double score) {
        public Seed {
            Objects.requireNonNull(node, "node");
            requireUnitInterval(score, "score");
        }
    }

    record Edge(String id, String fromNodeId, String toNodeId,
                String type, double weight, Map<String, String> metadata) {
        public Edge {
            id = requireText(id, "id");
            fromNodeId = requireText(fromNodeId, "fromNodeId");
            toNodeId = requireText(toNodeId, "toNodeId");
            type = requireText(type, "type");
            requireUnitInterval(weight, "weight");
            metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        }
    }

    record Neighbor(Edge edge, Node node) {
        public Neighbor {
            Objects.requireNonNull(edge, "edge");
            Objects.requireNonNull(node, "node");
        }
    }

    /** Returns starting nodes for {@code query}. */
    List<Seed> findSeeds(String query, int limit);

    /** Returns the neighbors of the given node. */
    List<Neighbor> neighbors(String nodeId);

    /**
     * The value is returned unstripped, so an id such as " n1 " keeps its surrounding spaces.
     */
    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) throw new IllegalArgumentException(name + " must not be blank");
        return value;
    }

    private static void requireUnitInterval(double value, String name) {
        // NaN and infinities fail isFinite. 0.0 and 1.0 pass, while 1.5 and -0.1 are rejected.
        if (!Double.isFinite(value) || value < 0.0 || value > 1.0) {
            throw new IllegalArgumentException(name + " must be finite and between 0.0 and 1.0: " + value);
        }
    }
}
