/*
 * Groups retrieved documents whose pairwise similarity reaches a threshold, using union–find over
 * every pair, so matches chain: if A matches B and B matches C, all three merge even when A and C
 * do not. Each cluster collapses to its lowest-index member, which carries combined metadata:
 * member count, distinct sources, entry ids and query indexes. Similarity is cosine over
 * embeddings when both are usable, and token Jaccard otherwise. When nothing merges, the input
 * list itself is returned.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.intelligence.rag.MultiQueryRAGStrategy;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.memory.advanced.EmbeddingFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Collapses highly similar retrieval candidates onto the first document that earned the
/// result slot. The original content, source and score remain that representative's.
///
/// Embeddings are preferred; token overlap is the fallback when either embedding is
/// missing or unusable.
final class DocumentDeduplicator {

    /**
     * Keys written only on a merged representative: the cluster size, then newline-joined distinct
     * sources and entryId values.
     */
    static final String MERGED_DOCUMENT_COUNT_METADATA = "retrieval.deduplicatedDocumentCount";
    static final String MERGED_SOURCES_METADATA = "retrieval.deduplicatedSources";
    static final String MERGED_ENTRY_IDS_METADATA = "retrieval.deduplicatedEntryIds";

    /**
     * A token is a maximal run of Unicode letters or digits; punctuation and whitespace only
     * separate tokens.
     */
    private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}]+");
    /// Cosine values this close to an endpoint snap to exactly 1.0 or -1.0.
    private static final double ENDPOINT_TOLERANCE = 1.0e-9d;

    /**
     * May be null, in which case every pair is compared by token overlap.
     */
    private final EmbeddingFunction embeddingFunction;

    DocumentDeduplicator(EmbeddingFunction embeddingFunction) {
        this.embeddingFunction = embeddingFunction;
    }

    static DocumentDeduplicator lexicalFallback() {
        return new DocumentDeduplicator(null);
    }

    /// @param threshold inclusive cosine (or lexical fallback) similarity in [0.0, 1.0]
    List<RetrievedDocument> deduplicate(List<RetrievedDocument> documents, double threshold) {
        Objects.requireNonNull(documents, "documents");
        validateThreshold(threshold);
        // Empty and single-element lists come back as the same instance without any embedding
        // call.
        if (documents.size() < 2) return documents;

        // Each document is embedded once, so there are n embedding calls but n·(n−1)/2
        // comparisons.
        final List<float[]> embeddings = embed(documents);
        final int[] parent = new int[documents.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;

        for (int leftIndex = 0; leftIndex < documents.size(); leftIndex++) {
            for (int rightIndex = leftIndex + 1; rightIndex < documents.size(); rightIndex++) {
                final double score = similarity(documents.get(leftIndex),
                        documents.get(rightIndex),
                        embeddings.get(leftIndex), embeddings.get(rightIndex));
                // The threshold is inclusive. At 0.0 every lexically compared pair merges, because
                // Jaccard is never negative.
                if (score >= threshold) union(parent, leftIndex, rightIndex);
            }
        }

        // union always keeps the smaller index as root, so each cluster is first met at its lowest
        // member. The output therefore follows the order in which clusters first appear, and
        // member lists are ascending.
        final Map<Integer, List<Integer>> clusters = new LinkedHashMap<>();
        for (int i = 0; i < parent.length; i++) {
            clusters.computeIfAbsent(find(parent, i), ignored -> new ArrayList<>()).add(i);
        }
        if (clusters.size() == documents.size()) {
            return documents;
        }

        final List<RetrievedDocument> deduplicated = new ArrayList<>(clusters.size());
        for (List<Integer> cluster : clusters.values()) {
            if (cluster.size() == 1) {
                deduplicated.add(documents.get(cluster.getFirst()));
            } else {
                deduplicated.add(merge(documents, cluster));
            }
        }
        // The merged result is an unmodifiable copy.
        return List.copyOf(deduplicated);
    }

    private List<float[]> embed(List<RetrievedDocument> documents) {
        // A null embedding is never usable, so every pair falls back to lexical comparison.
        if (embeddingFunction == null) return Collections.nCopies(documents.size(), null);
        final List<float[]> embeddings = new ArrayList<>(documents.size());
        for (final RetrievedDocument document : documents) {
            embeddings.add(embeddingFunction.embed(document.content()));
        }
        return embeddings;
    }

    private static double similarity(RetrievedDocument left,
                                     RetrievedDocument right,
                                     float[] leftEmbedding,
                                     float[] rightEmbedding) {
        // Both embeddings must be usable. Otherwise only this pair falls back to Jaccard, so one
        // run can mix both measures.
        if (usable(leftEmbedding) && usable(rightEmbedding)) {
            // Mismatched dimensions abort the whole deduplication rather than just this pair.
            if (leftEmbedding.length != rightEmbedding.length) {
                throw new IllegalStateException("Embedding dimensions must match for deduplication: "
                        + leftEmbedding.length + " vs " + rightEmbedding.length);
            }
            return cosineSimilarity(leftEmbedding, rightEmbedding);
        }
        return tokenJaccard(left.content(), right.content());
    }

    /**
     * A usable embedding needs a nonzero norm, which guarantees that the cosine denominator is
     * never zero.
     */
    private static boolean usable(float[] embedding) {
        if (embedding == null || embedding.length == 0) return false;
        double squaredNorm = 0.0d;
        for (final float component : embedding) {
            if (!Float.isFinite(component)) return false;
            squaredNorm += (double) component * component;
        }
        return squaredNorm > 0.0d;
    }

    private static double cosineSimilarity(float[] left, float[] right) {
        double dot = 0.0d;
        double leftNorm = 0.0d;
        double rightNorm = 0.0d;
        for (int i = 0; i < left.length; i++) {
            dot += (double) left[i] * right[i];
            leftNorm += (double) left[i] * left[i];
            rightNorm += (double) right[i] * right[i];
        }
        // For example, [1,0] and [1,1] give 1 / (1·√2) ≈ 0.707.
        final double similarity = dot / (Math.sqrt(leftNorm) * Math.sqrt(rightNorm));
        // Rounding can push identical vectors to values like 0.9999999999. Snapping to 1.0 lets
        // them still meet a threshold of 1.0 and keeps the result within [-1, 1].
        if (similarity >= 1.0d - ENDPOINT_TOLERANCE) return 1.0d;
        if (similarity <= -1.0d + ENDPOINT_TOLERANCE) return -1.0d;
        return similarity;
    }

    private static double tokenJaccard(String leftContent, String rightContent) {
        final Set<String> left = tokens(leftContent);
        final Set<String> right = tokens(rightContent);
        // Two token-free contents count as identical. If only one is empty, the intersection is
        // empty and the score is 0.
        if (left.isEmpty() && right.isEmpty()) return 1.0d;

        final Set<String> intersection = new LinkedHashSet<>(left);
        intersection.retainAll(right);
        final Set<String> union = new LinkedHashSet<>(left);
        union.addAll(right);
        // For example, "Cat sat" against "the cat sat down" gives {cat,sat} ∩ {the,cat,sat,down} =
        // 2 over a union of 4, so 0.5.
        return (double) intersection.size() / union.size();
    }

    private static Set<String> tokens(String content) {
        final Set<String> tokens = new LinkedHashSet<>();
        // Lowercasing with Locale.ROOT makes matching case-insensitive regardless of the default
        // locale.
        final Matcher matcher = TOKEN.matcher(content.toLowerCase(Locale.ROOT));
        while (matcher.find()) tokens.add(matcher.group());
        return tokens;
    }

    private static RetrievedDocument merge(List<RetrievedDocument> documents, List<Integer> cluster) {
        final RetrievedDocument representative = documents.get(cluster.getFirst());
        // The map starts from the representative's own metadata, so its keys survive unless
        // overwritten below.
        final Map<String, String> metadata = new LinkedHashMap<>(representative.metadata());
        final Set<String> sources = new LinkedHashSet<>();
        final Set<String> entryIds = new LinkedHashSet<>();
        // The TreeSet sorts numeric indexes ascending and drops duplicates.
        final Set<Integer> queryIndexes = new TreeSet<>();
        final Set<String> nonNumericQueryIndexes = new LinkedHashSet<>();

        for (int index : cluster) {
            final RetrievedDocument document = documents.get(index);
            addIfPresent(sources, document.source());
            addIfPresent(entryIds, document.metadata().get("entryId"));
            collectQueryIndexes(document.metadata().get(MultiQueryRAGStrategy.QUERY_PROVENANCE_METADATA),
                    queryIndexes, nonNumericQueryIndexes);
        }

        metadata.put(MERGED_DOCUMENT_COUNT_METADATA, Integer.toString(cluster.size()));
        putJoined(metadata, MERGED_SOURCES_METADATA, sources, "\n");
        putJoined(metadata, MERGED_ENTRY_IDS_METADATA, entryIds, "\n");
        // For example, members with "2,0" and "0,x" yield "0,2,x": sorted numbers first, then
        // non-numeric tokens in order of first appearance. This replaces the representative's own
        // value.
        if (!queryIndexes.isEmpty() || !nonNumericQueryIndexes.isEmpty()) {
            final List<String> provenance = new ArrayList<>(
                    queryIndexes.stream().map(String::valueOf).toList());
            provenance.addAll(nonNumericQueryIndexes);
            metadata.put(MultiQueryRAGStrategy.QUERY_PROVENANCE_METADATA, String.join(",", provenance));
        }
        // Content, source and score stay the representative's; only the metadata changes.
        return new RetrievedDocument(representative.content(), representative.source(),
                representative.score(), metadata);
    }

    private static void collectQueryIndexes(String value,
                                            Set<Integer> queryIndexes,
                                            Set<String> nonNumericQueryIndexes) {
        if (value == null || value.isBlank()) return;
        // Tokens are stripped and blanks skipped. A token that does not parse as an int, including
        // one that overflows, is kept as raw text.
        for (String token : value.split(",")) {
            final String index = token.strip();
            if (index.isEmpty()) continue;
            try {
                queryIndexes.add(Integer.parseInt(index));
            } catch (NumberFormatException ignored) {
                nonNumericQueryIndexes.add(index);
            }
        }
    }

    private static void putJoined(Map<String, String> metadata,
                                  String key,
                                  Set<String> values,
                                  String delimiter) {
        // With no values, the key is left untouched, so any value already in the representative's
        // metadata remains.
        if (!values.isEmpty()) metadata.put(key, String.join(delimiter, values));
    }

    private static void addIfPresent(Set<String> values, String candidate) {
        if (candidate != null && !candidate.isBlank()) values.add(candidate);
    }

    private static int find(int[] parent, int index) {
        // Path compression: each node visited on the way is pointed straight at the root.
        if (parent[index] != index) parent[index] = find(parent, parent[index]);
        return parent[index];
    }

    private static void union(int[] parent, int left, int right) {
        final int leftRoot = find(parent, left);
        final int rightRoot = find(parent, right);
        if (leftRoot == rightRoot) return;
        // The earliest hit remains the representative and therefore retains its first source.
        if (leftRoot < rightRoot) parent[rightRoot] = leftRoot;
        else parent[leftRoot] = rightRoot;
    }

    static void validateThreshold(double threshold) {
        // NaN, infinities and values outside [0.0, 1.0] are rejected before any embedding work
        // begins.
        if (!Double.isFinite(threshold) || threshold < 0.0d || threshold > 1.0d) {
            throw new IllegalArgumentException(
                    "@Search.dedupeThreshold must be between 0.0 and 1.0: " + threshold);
        }
    }
}
