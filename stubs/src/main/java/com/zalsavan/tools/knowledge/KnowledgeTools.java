/*
 * Stand-in for the host framework's KnowledgeTools, for tests and the example: the real class is not
 * part of this module. It holds the triples a caller adds and answers liveTriples() in the shape
 * graph/KnowledgeToolsTripleSource reads reflectively (a static method returning a list of objects
 * with public subject(), predicate() and object() accessors).
 */
package com.zalsavan.tools.knowledge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KnowledgeTools {

    /** One subject-predicate-object fact. */
    public record Triple(String subject, String predicate, String object) { }

    private static final List<Triple> TRIPLES = new CopyOnWriteArrayList<>();

    private KnowledgeTools() { }

    public static void add(String subject, String predicate, String object) {
        TRIPLES.add(new Triple(subject, predicate, object));
    }

    public static void clear() {
        TRIPLES.clear();
    }

    /** The current triples, as a snapshot. */
    public static List<Triple> liveTriples() {
        return List.copyOf(TRIPLES);
    }
}
