/*
 * Builds graph nodes and relation edges from document text with fixed regular expressions, in two
 * passes over the same documents. The first pass collects entities from Markdown headings and runs
 * of capitalized words into one map keyed by InMemoryGraphStore.identityKey. A name seen in
 * several documents therefore becomes one node, and all these nodes are stored before any edge.
 * The second pass matches verb phrases, resolves or adds both endpoints through the same map, and
 * stores a weight-1.0 edge for each match.
 */
package com.zalsavan.intelligence.rag.graph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deterministically extracts conservative named-entity relations from loaded documents. */
public final class FileGraphIngestor {
    /**
     * Matches a line that starts with one to six '#' and whitespace, capturing the text without
     * trailing spaces: "## Payment Service  " yields "Payment Service".
     */
    private static final Pattern HEADING =
            Pattern.compile("(?m)^#{1,6}\\s+(.+?)\\s*$");
    /**
     * Needs two or more words, each a capital followed by lowercase letters, separated only by
     * spaces or tabs. "Order Queue Worker" matches; "API Gateway" does not, since "API" has no
     * lowercase run and "Gateway" stands alone.
     */
    private static final Pattern TITLE_CASE =
            Pattern.compile("\\b([A-Z][a-z]+(?:[ \\t]+[A-Z][a-z]+)+)\\b");
    /**
     * Matching is case-insensitive, and the lazy subject and object each span 2 to 80 characters.
     * Because '.' excludes line breaks, a relation stays on one line, and the object ends at the
     * first sentence punctuation, newline or end of input.
     */
    private static final Pattern RELATION = Pattern.compile(
            "(?i)\\b(.{2,80}?)\\s+(depends on|uses|stores|contains|extends|implements|related to)"
            + "\\s+(.{2,80}?)(?:[.!?;\\n]|$)");

    private FileGraphIngestor() { }

    public static void ingest(InMemoryGraphStore store, List<FileGraphCorpus.Document> documents) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(documents, "documents");
        Map<String, GraphStore.Node> nodes = new LinkedHashMap<>();
        for (FileGraphCorpus.Document document : documents) {
            extractEntities(document, nodes);
        }
        for (GraphStore.Node node : nodes.values()) {
            store.putNode(node);
        }
        for (FileGraphCorpus.Document document : documents) {
            extractRelations(store, document, nodes);
        }
    }

    private static void extractEntities(FileGraphCorpus.Document document, Map<String, GraphStore.Node> nodes) {
        Matcher headings = HEADING.matcher(document.content());
        while (headings.find()) remember(nodes, headings.group(1), document);
        Matcher titles = TITLE_CASE.matcher(document.content());
        while (titles.find()) remember(nodes, titles.group(1), document);
    }

    private static void extractRelations(InMemoryGraphStore store, FileGraphCorpus.Document document,
            Map<String, GraphStore.Node> nodes) {
        Matcher relations = RELATION.matcher(document.content());
        while (relations.find()) {
            GraphStore.Node from = remember(nodes, relations.group(1), document);
            GraphStore.Node to = remember(nodes, relations.group(3), document);
            if (from == null || to == null) continue;
            // Endpoints may be names first seen in this pass, so both are stored again before the
            // edge refers to them.
            store.putNode(from);
            store.putNode(to);
            // The verb becomes the edge type, lowercased with spaces turned to underscores:
            // "Depends On" gives "depends_on".
            String type = relations.group(2).toLowerCase(Locale.ROOT).replace(' ', '_');
            // Including the document id gives the same relation in different documents distinct
            // edge ids, while a repeat within one document yields the same id.
            String edgeId = from.id() + "|" + type + "|" + to.id() + "|" + document.documentId();
            store.putEdge(new GraphStore.Edge(edgeId, from.id(), to.id(), type, 1.0, provenance(
                    document)), to);
        }
    }

    private static GraphStore.Node remember(Map<String, GraphStore.Node> nodes, String rawName,
            FileGraphCorpus.Document document) {
        String name = entityName(rawName);
        // A null result makes extractRelations skip the match.
        if (name.isEmpty()) return null;
        String key = InMemoryGraphStore.identityKey(name);
        if (key.isEmpty()) return null;
        GraphStore.Node existing = nodes.get(key);
        // The first document to name an entity fixes its display name, source and provenance.
        if (existing != null) return existing;
        GraphStore.Node node = new GraphStore.Node(key, name, document.sourceName(),
                provenance(document));
        nodes.put(key, node);
        return node;
    }

    private static String entityName(String raw) {
        String stripped = raw.strip();
        // If the phrase contains a capitalized run, only the first run is kept; otherwise a
        // leading article is dropped, so "the billing service" becomes "billing service".
        Matcher titled = TITLE_CASE.matcher(stripped);
        if (titled.find()) return titled.group(1);
        return stripped.replaceFirst("(?i)^(the|an|a)\\s+", "").strip();
    }

    private static Map<String, String> provenance(FileGraphCorpus.Document document) {
        Map<String, String> metadata = new LinkedHashMap<>();
        // The document id is stored under "chunkId", next to the origin.
        metadata.put("chunkId", document.documentId());
        metadata.put("origin", document.origin());
        return metadata;
    }
}
