/*
 * Keeps an in-process graph of nodes and directed edges, keyed by a normalized identity string,
 * and answers keyword seed searches and outgoing-neighbor lookups. Writers (putNode, putEdge) and
 * readers share two insertion-ordered maps guarded by one read-write lock, and every reader
 * returns an immutable copy, so callers never see later changes. Node ids and edge endpoints pass
 * through identityKey before they are used as keys, so differently spelled names such as "The
 * Apple" and "apple" meet at the same entry. Seeds are scored by substring matches of query tokens
 * against a node's id and content.
 */
package com.zalsavan.intelligence.rag.graph;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Deterministic, thread-safe in-process {@link GraphStore}.
 *
 * <p>Thread safety: a {@link ReentrantReadWriteLock} (many concurrent readers,
 * exclusive writers). {@link #putNode}/{@link #putEdge} mutate under the write
 * lock; readers scan under the read lock and return immutable copies.
 *
 * <p>Seed scoring (no embeddings): a node matching every query token in its id
 * or content scores 1.0, a partial match scores half the fraction of matched
 * tokens; matches sort by score descending with node id as a deterministic
 * tiebreak. Neighbors keep edge insertion order.
 */
public final class InMemoryGraphStore implements GraphStore {

    /**
     * One lock covers both maps, so a reader sees both the destination node and the edge that
     * putEdge adds, or neither.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Keyed by identityKey of the node id, while the stored Node keeps its original id;
     * LinkedHashMap keeps first-insertion order, and replacing a node under an existing key keeps
     * its position.
     */
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    /**
     * Edges are grouped by the identity key of their source node, each list in insertion order;
     * duplicate edges are kept, not merged.
     */
    private final Map<String, List<StoredEdge>> outgoing = new LinkedHashMap<>();

    public void putNode(Node node) {
        Objects.requireNonNull(node, "node");
        lock.writeLock().lock();
        try {
            // A later node with the same identity key replaces the earlier one, e.g. "Apple" then
            // "the apple".
            nodes.put(identityKey(node.id()), node);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void putEdge(Edge edge, Node destination) {
        Objects.requireNonNull(edge, "edge");
        Objects.requireNonNull(destination, "destination");
        lock.writeLock().lock();
        try {
            // putIfAbsent, so a node already stored under this key keeps its content rather than
            // being overwritten by the edge's destination.
            nodes.putIfAbsent(identityKey(destination.id()), destination);
            String from = identityKey(edge.fromNodeId());
            String to   = identityKey(edge.toNodeId());

            // The stored edge carries normalized endpoints, so edges() reports identity keys
            // rather than the caller's spelling.
            Edge normalized = new Edge(
                    edge.id(),
                    from,
                    to,
                    edge.type(),
                    edge.weight(),
                    edge.metadata()
            );
            outgoing.computeIfAbsent(from, ignored -> new ArrayList<>())
                    .add(new StoredEdge(normalized, to));
        } finally {
            lock.writeLock().unlock();
        }
    }

    public int nodeCount() {
        lock.readLock().lock();
        try {
            return nodes.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<Node> nodes() {
        lock.readLock().lock();
        try {
            return List.copyOf(nodes.values());
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<Edge> edges() {
        lock.readLock().lock();
        try {
            List<Edge> edges = new ArrayList<>();
            for (List<StoredEdge> stored : outgoing.values()) {
                for (StoredEdge edge : stored) {
                    edges.add(edge.edge());
                }
            }
            return List.copyOf(edges);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<Seed> findSeeds(String query, int limit) {
        Objects.requireNonNull(query, "query");
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive: " + limit);
        }
        // Tokenized before taking the lock, since it touches no shared state.
        List<String> queryTokens = tokenize(query);
        lock.readLock().lock();
        try {
            List<Seed> matches = new ArrayList<>();
            for (Node node : nodes.values()) {
                double score = score(node, queryTokens);
                if (score > 0) {
                    matches.add(new Seed(node, score));
                }
            }
            // Ties on score are broken by the raw node id, so equal-scoring nodes come back in the
            // same order on every call regardless of insertion order.
            matches.sort(Comparator.comparingDouble(Seed::score).reversed()
                    .thenComparing(seed -> seed.node().id()));
            return matches.size() <= limit
                    ? List.copyOf(matches)
                    : List.copyOf(matches.subList(0, limit));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<Neighbor> neighbors(String nodeId) {
        Objects.requireNonNull(nodeId, "nodeId");
        lock.readLock().lock();
        try {
            // The caller's id is normalized the same way as at insertion, so neighbors("The
            // Apple") finds edges stored from "apple"; an unknown id gives an empty list.
            List<StoredEdge> stored = outgoing.getOrDefault(
                    identityKey(nodeId), List.of());
            List<Neighbor> result = new ArrayList<>(stored.size());
            for (StoredEdge edge : stored) {
                Node destination = nodes.get(edge.toKey());
                if (destination != null) { // dangling edge (never expected) is skipped
                    result.add(new Neighbor(edge.edge(), destination));
                }
            }
            return List.copyOf(result);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Stable graph identity for a user-supplied node id or name. */
    public static String identityKey(String value) {
        // A null or all-whitespace input fails here. Example: "  The Big-Apple! " strips to "The
        // Big-Apple!", then becomes "the big-apple!", then "the big apple", and the article rule
        // leaves "big apple". Input made only of punctuation passes this check and yields an empty
        // key.
        String normalized = Objects.requireNonNull(value, "value").strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("value must not be blank");
        }
        // NFKC folds compatibility forms such as full-width letters before lowercasing, and each
        // run of characters that is neither a letter nor a decimal digit becomes one space.
        String identity = Normalizer.normalize(normalized, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{Nd}]+", " ")
                .strip();
        // Only one leading article is dropped, and only when a space follows it, so a bare "the"
        // stays "the".
        if (identity.startsWith("the ")) {
            identity = identity.substring(4).strip();
        } else if (identity.startsWith("an ")) {
            identity = identity.substring(3).strip();
        } else if (identity.startsWith("a ")) {
            identity = identity.substring(2).strip();
        }
        return identity;
    }

    /**
     * The haystack is lowercased but not NFKC-normalized, and tokens match as substrings, so "pie"
     * counts as a hit in "piece". Example: tokens [red, apple, pie] with two hits give 0.5 * 2/3 ≈
     * 0.33; all three give 1.0.
     */
    private static double score(Node node, List<String> queryTokens) {
        // A query with no letters or digits has no tokens and scores every node 0, so findSeeds
        // returns an empty list.
        if (queryTokens.isEmpty()) {
            return 0;
        }
        String haystack = (node.id() + " " + node.content()).toLowerCase(Locale.ROOT);
        int hits = 0;
        for (String token : queryTokens) {
            if (haystack.contains(token)) {
                hits++;
            }
        }
        if (hits == 0) {
            return 0;
        }
        if (hits == queryTokens.size()) {
            return 1.0;
        }
        // Partial matches still surface (retrieval should be generous), but can
        // never outrank a full match.
        return 0.5 * ((double) hits / queryTokens.size());
    }

    private static List<String> tokenize(String query) {
        // A leading separator makes split produce an empty first element, which the blank check
        // drops: ", hello" gives [hello].
        String[] split = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+");
        List<String> tokens = new ArrayList<>();
        for (String token : split) {
            if (!token.isBlank()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * toKey holds the edge's normalized destination so neighbors can look the node up directly.
     */
    private record StoredEdge(Edge edge, String toKey) {}
}
