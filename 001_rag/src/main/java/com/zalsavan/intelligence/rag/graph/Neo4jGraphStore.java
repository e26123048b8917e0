/*
 * Exposes a Neo4j database as a GraphStore by sending parameterised Cypher through a CypherSession
 * and turning the returned rows into Node, Seed, Neighbor and Edge values. Each node and REL
 * relationship carries a corpusScope property. A managed store requires an exact match on that
 * scope. An unscoped store also accepts items whose scope is null, and tags them with its own
 * scope when it ingests. Ingest builds the graph in an InMemoryGraphStore first, then MERGEs all
 * nodes before any edges, because edge writes MATCH both endpoints by id and scope.
 */
package com.zalsavan.intelligence.rag.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A {@link GraphStore} backed by a Neo4j database reached through a small {@link CypherSession}.
 *
 * <p>Nodes and edges carry a {@code corpusScope} property. A managed store only sees and writes data of
 * its own scope; an unscoped store also reads legacy data without a scope and tags it on ingest.</p>
 */
public final class Neo4jGraphStore implements GraphStore {

    /** Executes a Cypher statement with prepared-statement parameters. */
    @FunctionalInterface
    public interface CypherSession {
        List<Map<String, Object>> run(String cypher, Map<String, Object> parameters);
    }

    /**
     * Scope value that an unscoped store writes when it tags or creates data; its reads also
     * accept items with no scope at all.
     */
    private static final String UNSCOPED_SCOPE = "zalsavan-graph-unscoped-v1";

    private final CypherSession session;
    private final String defaultSource;
    private final String corpusScope;
    /**
     * True only when the package-private three-argument constructor is used; it decides between
     * strict and null-tolerant scope predicates, whether legacy tagging runs in ingest, and
     * whether clear is allowed.
     */
    private final boolean managedScope;

    /** Creates an unscoped graph-store view over a Neo4j session. */
    public Neo4jGraphStore(CypherSession session, String defaultSource) {
        this(session, defaultSource, UNSCOPED_SCOPE, false);
    }

    /** Creates a graph-store view restricted to the given corpus scope. */
    Neo4jGraphStore(CypherSession session, String defaultSource, String corpusScope) {
        this(session, defaultSource, corpusScope, true);
    }

    private Neo4jGraphStore(CypherSession session, String defaultSource, String corpusScope,
                            boolean managedScope) {
        this.session = Objects.requireNonNull(session, "session");
        // requireText strips, so a scope such as "  a " is stored and queried as "a", and a blank
        // value is rejected.
        this.defaultSource = requireText(defaultSource, "defaultSource");
        this.corpusScope = requireText(corpusScope, "corpusScope");
        this.managedScope = managedScope;
    }

    @Override
    public List<Seed> findSeeds(String query, int limit) {
        Objects.requireNonNull(query, "query");
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive: " + limit);
        }
        String scopePredicate = managedScope
                ? "n.corpusScope = $corpusScope AND "
                : "(n.corpusScope IS NULL OR n.corpusScope = $corpusScope) AND ";
        Map<String, Object> parameters = new LinkedHashMap<>();
        // The needle is lower-cased and stripped, and the WHERE clause lower-cases id and content,
        // so matching ignores case; a blank query becomes the empty string, which every non-null
        // id CONTAINS, so it returns up to limit arbitrary nodes.
        parameters.put("q", query.toLowerCase(Locale.ROOT).strip());
        parameters.put("limit", limit);
        addScope(parameters);
        List<Map<String, Object>> rows = session.run(
                "MATCH (n:Entity) WHERE " + scopePredicate
                        + "(toLower(n.id) CONTAINS $q    OR toLower(n.content) CONTAINS $q ) "
                        + "RETURN n.id AS id, n.content AS content, n.source AS source, "
                        + "n.chunkId AS chunkId, n.origin AS origin LIMIT $limit",
                Map.copyOf(parameters));
        // Every seed gets the flat score 1.0, so order is whatever Neo4j returns; rows whose id is
        // null or blank are dropped, which can leave fewer seeds than limit.
        List<Seed> seeds = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Node node = nodeFrom(row);
            if (node != null) {
                seeds.add(new Seed(node, 1.0));
            }
        }
        return List.copyOf(seeds);
    }

    @Override
    public List<Neighbor> neighbors(String nodeId) {
        Objects.requireNonNull(nodeId, "nodeId");
        Map<String, Object> parameters = new LinkedHashMap<>();
        // The same identityKey value is used both as the lookup id and as the returned edge's
        // from-id, so each edge's source matches the node that was queried.
        parameters.put("id", InMemoryGraphStore.identityKey(nodeId));
        addScope(parameters);
        // The managed form puts the scope in property maps, so the start node, the relationship
        // and the end node must all carry it exactly; the unscoped form lets each of the three be
        // unscoped independently.
        String match = managedScope
                ? "MATCH (a:Entity {id: $id, corpusScope: $corpusScope})-[r:REL {corpusScope: $corpusScope}]->"
                        + "(b:Entity {corpusScope: $corpusScope}) "
                : "MATCH (a:Entity {id: $id})-[r:REL]->(b:Entity) "
                        + "WHERE (a.corpusScope IS NULL OR a.corpusScope = $corpusScope) "
                        + "AND (r.corpusScope IS NULL OR r.corpusScope = $corpusScope) "
                        + "AND (b.corpusScope IS NULL OR b.corpusScope = $corpusScope) ";
        List<Map<String, Object>> rows = session.run(
                match
                        + "RETURN r.id AS edgeId, r.type AS type, r.weight AS weight, "
                        + "r.chunkId AS edgeChunkId, b.id AS id, b.content AS content, "
                        + "b.source AS source, b.chunkId AS chunkId, b.origin AS origin",
                Map.copyOf(parameters));
        List<Neighbor> neighbors = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Node destination = nodeFrom(row);
            if (destination == null) {
                continue;
            }
            String type = string(row.get("type"));
            String edgeId = string(row.get("edgeId"));
            if (type == null || edgeId == null) {
                continue;
            }
            // A missing or non-numeric weight falls back to 1.0; for example, a null r.weight
            // gives weight 1.0.
            double weight = 1.0;
            Object rawWeight = row.get("weight");
            if (rawWeight instanceof Number number) {
                weight = number.doubleValue();
            }
            Map<String, String> metadata = new LinkedHashMap<>();
            if (row.get("edgeChunkId") != null) {
                metadata.put("chunkId", String.valueOf(row.get("edgeChunkId")));
            }
            neighbors.add(new Neighbor(
                    new Edge(edgeId, InMemoryGraphStore.identityKey(nodeId),
                            destination.id(), type, weight, metadata),
                    destination));
        }
        return List.copyOf(neighbors);
    }

    /** Loads corpus documents into the Neo4j graph store under this store's corpus scope. */
    public void ingest(List<FileGraphCorpus.Document> documents) {
        // FileGraphIngestor builds the nodes and edges in memory, and this method only copies the
        // result into Neo4j with one Cypher call per node or edge.
        InMemoryGraphStore buffer = new InMemoryGraphStore();
        FileGraphIngestor.ingest(buffer, documents);
        for (Node node : buffer.nodes()) {
            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("id", node.id());
            parameters.put("content", node.content());
            parameters.put("source", node.source());
            parameters.put("chunkId", node.metadata().getOrDefault("chunkId", ""));
            parameters.put("origin", node.metadata().getOrDefault("origin", ""));
            addScope(parameters);
            // Without this step, the MERGE below, whose pattern includes corpusScope, would not
            // match an existing unscoped node and would create a second node with the same id.
            if (!managedScope) {
                // Tag legacy nodes without a scope so the MERGE below reuses them.
                session.run("MATCH (n:Entity {id: $id}) WHERE n.corpusScope IS NULL "
                                + "SET n.corpusScope = $corpusScope",
                        Map.copyOf(parameters));
            }
            // MERGE on id and scope makes re-ingesting the same documents update the existing
            // nodes instead of duplicating them.
            session.run("MERGE (n:Entity {id: $id, corpusScope: $corpusScope}) "
                            + "SET n.content = $content, n.source = $source, "
                            + "n.chunkId = $chunkId, n.origin = $origin",
                    Map.copyOf(parameters));
        }
        // Edges are written after all nodes because this MATCH needs both endpoints with this
        // scope; if either is missing, MATCH yields no row and the edge is not written.
        for (Edge edge : buffer.edges()) {
            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("from", edge.fromNodeId());
            parameters.put("to", edge.toNodeId());
            parameters.put("edgeId", edge.id());
            parameters.put("type", edge.type());
            parameters.put("weight", edge.weight());
            parameters.put("chunkId", edge.metadata().getOrDefault("chunkId", ""));
            addScope(parameters);
            String match = "MATCH (a:Entity {id: $from, corpusScope: $corpusScope}), "
                    + "(b:Entity {id: $to, corpusScope: $corpusScope}) ";
            if (!managedScope) {
                // Tag legacy edges without a scope so the MERGE below reuses them.
                session.run(match
                                + "MATCH (a)-[legacy:REL {id: $edgeId}]->(b) WHERE legacy.corpusScope IS NULL "
                                + "SET legacy.corpusScope = $corpusScope",
                        Map.copyOf(parameters));
            }
            session.run(match
                            + "MERGE (a)-[r:REL {id: $edgeId, corpusScope: $corpusScope}]->(b) "
                            + "SET r.type = $type, r.weight = $weight, r.chunkId = $chunkId",
                    Map.copyOf(parameters));
        }
    }

    /** Deletes every node (and its relationships) of this store's corpus scope. */
    void clear() {
        // Only a managed store may be cleared, so an unscoped store never deletes data.
        if (!managedScope) {
            throw new IllegalStateException("Unscoped Neo4jGraphStore cannot be lifecycle-cleared");
        }
        // DETACH DELETE also removes every relationship attached to the deleted nodes.
        session.run("MATCH (n:Entity {corpusScope: $corpusScope}) DETACH DELETE n",
                Map.of("corpusScope", corpusScope));
    }

    private void addScope(Map<String, Object> parameters) {
        parameters.put("corpusScope", corpusScope);
    }

    private Node nodeFrom(Map<String, Object> row) {
        String id = string(row.get("id"));
        if (id == null) {
            return null;
        }
        // Content falls back to the node id; for example, a row with id " X " and null content
        // gives a node with id "X" and content "X". A missing source becomes defaultSource.
        String content = row.get("content") == null ? id : String.valueOf(row.get("content"));
        String source = string(row.get("source"));
        if (source == null) {
            source = defaultSource;
        }
        Map<String, String> metadata = new LinkedHashMap<>();
        if (row.get("chunkId") != null) {
            metadata.put("chunkId", String.valueOf(row.get("chunkId")));
        }
        if (row.get("origin") != null) {
            metadata.put("origin", String.valueOf(row.get("origin")));
        }
        return new Node(id, content, source, metadata);
    }

    /**
     * Strips the value and maps both null and blank to null, so callers treat an empty property
     * the same as an absent one.
     */
    private static String string(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value).strip();
        return text.isEmpty() ? null : text;
    }

    private static String requireText(String value, String name) {
        String checked = Objects.requireNonNull(value, name).strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return checked;
    }
}
